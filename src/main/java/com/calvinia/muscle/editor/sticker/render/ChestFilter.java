/*
 * Applies chest reshaping to a frame. It first draws automatic breast-scale warps driven by the
 * detected body contours, then manual circular warps, each pass rendering into a new texture that
 * becomes the next input. Settings come from RoundPool and contours from FaceInfoCache, both keyed
 * by chestIndex, which setChestIndex sets in the same queued task that creates the warps. Entries
 * with a zero intensity are skipped in both lists.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.model.image.RoundChestInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.bodyshape.BodyShapeFilter;
import com.calvinia.muscle.editor.render.program.body.ChestManualFilter;

import java.util.List;

public class ChestFilter extends WarpFilterBase {
    protected BodyShapeFilter warp;
    private int chestIndex;
    private ChestManualFilter manualWarp;
    private RenderPipeline frameBuffers;

    public ChestFilter(PipelineContext effectContext) {
        super(effectContext);
        this.chestIndex = -1;
    }

    /**
     * Each resource is created only when absent, so repeated setChestIndex calls reuse them.
     */
    private void initWarps() {
        if (warp == null) {
            this.warp = new BodyShapeFilter(this.strength);
        }
        if (manualWarp == null) {
            this.manualWarp = new ChestManualFilter();
        }
        if (frameBuffers == null) {
            this.frameBuffers = pipelineContext.getFboManager();
        }
    }

    @Override
    public GLTexture process(final GLTexture input, final int width , final int height) {
        GLTexture currentInput = input;
        // Retained up front, so even the early returns hand the caller its own reference.
        currentInput.retain();
        if (chestIndex < 0) {
            return currentInput;
        }
        final RoundChestInfo chestInfo = RoundPool.getInstance().getRoundChestInfo(chestIndex);
        if (chestInfo == null) {
            return currentInput;
        }
        boolean hasContours = false;
        final FaceInfoCache faceInfoCache = FaceInfoCache.getInstance();
        final float[] contours = faceInfoCache.getContours(chestIndex);
        int contourPeople = 0;
        float[] contourData = null;
        if (contours != null && contours[0] > 0) {
            contourPeople = (int) contours[0];
            contourData = new float[contours.length - 1];
            System.arraycopy(contours, 1, contourData, 0, contourData.length);
            hasContours = true;
        }
        // Without contours the automatic list is skipped and only the manual warps apply.
        if (hasContours) {
            final List<RoundChestInfo.AutoInfo> autoList = chestInfo.getAutoInfos();
            for (int index = 0; index < autoList.size(); ++index) {
                final RoundChestInfo.AutoInfo autoInfo = autoList.get(index);
                if (autoInfo.targetIndex >= contourPeople) {
                    continue;
                }
                // Intensities within 1e-5 of zero are skipped, so an all-zero setting costs no
                // pass.
                if (Math.abs(autoInfo.intensity - 0.0f) < 1e-5f) {
                    continue;
                }
                warp.clearValues();
                warp.setViewSize(width, height);
                warp.setBreastScale(autoInfo.targetIndex, autoInfo.intensity);
                warp.updateFromLandmarks(contourData, autoInfo.targetIndex);
                final GLTexture output = frameBuffers.createTexture(width, height);
                frameBuffers.bindTarget(output);
                warp.draw(currentInput.getTextureId());
                frameBuffers.unbindFramebuffer();
                // The previous texture's reference is dropped once the new output holds the drawn
                // result.
                currentInput.release();
                currentInput = output;
            }
        }
        // Manual entries are read straight from the manualInfos field and applied in list order
        // after all automatic ones.
        for (final RoundChestInfo.ManualInfo manualInfo : chestInfo.manualInfos) {
            if (Math.abs(manualInfo.intensity - 0.0f) < 1e-5f) {
                continue;
            }
            manualWarp.setIntensity(manualInfo.intensity);
            // The circle center's y is flipped, e.g. 0.25 becomes 0.75.
            manualWarp.setCircle(manualInfo.centerX, 1.0f - manualInfo.centerY, manualInfo.radius);
            manualWarp.setSize(width, height);
            final GLTexture output = frameBuffers.createTexture(width, height);
            frameBuffers.bindTarget(output);
            manualWarp.draw(currentInput.getTextureId(), null, null);
            frameBuffers.unbindFramebuffer();
            currentInput.release();
            currentInput = output;
        }
        return currentInput;
    }

    @Override
    public void release() {
        super.release();
        // With chestIndex back at -1, process returns the input before it would reach the now-null
        // warps.
        this.chestIndex = -1;
        if (warp != null) {
            warp.releaseProgram();
            warp = null;
        }
        if (manualWarp != null) {
            manualWarp.release();
            manualWarp = null;
        }
        if (frameBuffers != null) {
            frameBuffers.releaseAll();
            frameBuffers = null;
        }
    }

    public void setChestIndex(final int personIndex) {
        // Queued at the front; the index is stored only after the warps exist.
        queueTaskFirst(() -> {
            initWarps();
            chestIndex = personIndex;
        });
    }
}
