/*
 * Applies belly reshaping to a frame. It first draws automatic warps driven by the detected body
 * contours, one pass per person in range, and then manual circular warps, each pass rendering into
 * a new texture that becomes the input of the next. Settings come from RoundPool and contours from
 * FaceInfoCache, both keyed by bellyIndex. setBellyIndex creates the warps and sets that index in
 * one queued task, and release returns the index to -1, after which process passes frames through
 * untouched.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.model.image.RoundBellyInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.bodyshape.BellyManualFilter;
import com.calvinia.muscle.editor.bodyshape.BodyShapeFilter;

import java.util.List;

public class BellyFilter extends WarpFilterBase {
    private int bellyIndex;
    private BodyShapeFilter warp;
    private BellyManualFilter manualWarp;
    private RenderPipeline frameBuffers;

    public BellyFilter(PipelineContext effectContext) {
        super(effectContext);
        this.bellyIndex = -1;
    }

    @Override
    public GLTexture process(final GLTexture input, final int width , final int height) {
        GLTexture currentInput = input;
        // Retained up front, so every return path, including the early ones, hands the caller its
        // own reference.
        currentInput.retain();
        if (bellyIndex < 0) {
            return currentInput;
        }
        final RoundPool pool = RoundPool.getInstance();
        final RoundBellyInfo bellyInfo = pool.getRoundBellyInfo(bellyIndex);
        if (bellyInfo == null || bellyInfo.isEmpty()) {
            return currentInput;
        }
        final List<RoundBellyInfo.AutoInfo> autoInfos = bellyInfo.getAutoInfos();
        final List<RoundBellyInfo.ManualInfo> manualInfos = bellyInfo.getManualInfos();
        final FaceInfoCache faceInfoCache = FaceInfoCache.getInstance();
        final float[] contours = faceInfoCache.getContours(bellyIndex);
        float[] contourData = null;
        int contourPeople = 0;
        if (contours != null && contours[0] > 0) {
            contourPeople = (int) contours[0];
            contourData = new float[contours.length - 1];
            System.arraycopy(contours, 1, contourData, 0, contourData.length);
        }
        // Automatic passes need contours; the manual passes below run even when no body was found.
        if (contourData != null) {
            for (final RoundBellyInfo.AutoInfo autoInfo : autoInfos) {
                int targetIndex = autoInfo.targetIndex;
                if (targetIndex >= contourPeople) {
                    continue;
                }
                warp.clearValues();
                warp.setViewSize(width, height);
                warp.setBellyScale(targetIndex, autoInfo.intensity);
                warp.updateFromLandmarks(contourData, targetIndex);
                final GLTexture output = frameBuffers.createTexture(width, height);
                frameBuffers.bindTarget(output);
                warp.draw(currentInput.getTextureId());
                frameBuffers.unbindFramebuffer();
                // The reference held on the previous texture is dropped once it has been drawn
                // into the new output.
                currentInput.release();
                currentInput = output;
            }
        }
        for (final RoundBellyInfo.ManualInfo manualInfo : manualInfos) {
            if (!manualInfo.adjusted()) {
                continue;
            }
            manualWarp.setIntensity(manualInfo.intensity);
            final BellyManualFilter bellyManualFilter = manualWarp;
            final float centerX = manualInfo.centerX;
            // Flips the vertical coordinate, e.g. a center y of 0.3 becomes 0.7.
            final float centerY = 1.0f - manualInfo.centerY;
            final float radiusX = manualInfo.radius;
            // The fourth value is 0.196 times the radius, e.g. a radius of 0.2 gives 0.0392.
            bellyManualFilter.setCircle(centerX, centerY, radiusX, radiusX * 0.196f);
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
        bellyIndex = -1;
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

    /**
     * Builds the contour warp with the inherited strength value. Unlike the other filters here, it
     * fetches the frame buffer manager again on every call.
     */
    protected void initWarps() {
        if (warp == null) {
            warp = new BodyShapeFilter(strength);
        }
        if (manualWarp == null) {
            manualWarp = new BellyManualFilter();
        }
        frameBuffers = pipelineContext.getFboManager();
    }

    public void setBellyIndex(final int personIndex) {
        // Because the warps are created in the same task that sets the index, a non-negative index
        // is never seen without them.
        queueTaskFirst(() -> {
            initWarps();
            bellyIndex = personIndex;
        });
    }
}
