/*
 * Applies a round's waist slimming to a texture: automatic warps placed from detected body
 * contours, followed by manual rectangle warps. setRoundIndex queues a task that builds the
 * BodyShapeRenderer, ManualSlimWarp, BodyShaper and renderer before it sets roundIndex. process
 * then chains one offscreen pass per active entry and releases each texture it consumed. Settings
 * come from RoundPool by roundIndex, and contours come from FaceInfoCache by the settings'
 * roundId.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundWaistInfo;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.bodyshape.BodyShapeRenderer;
import com.calvinia.muscle.editor.bodyshape.ManualSlimWarp;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.PipelineContext;

import java.util.List;

/**
 * 回合腰部瘦身
 */
public class RoundWaistSlimFilter extends WarpFilterBase {

    protected BodyShapeRenderer waistWarp;
    protected ManualSlimWarp manualWarp;
    protected BodyShaper bodyShaper;
    private RenderPipeline renderer;
    private int roundIndex = -1;

    public RoundWaistSlimFilter(PipelineContext context) {
        super(context);
    }

    private void initFilters() {
        if (waistWarp == null) {
            // strength is inherited from WarpFilterBase and is read only when the renderer is
            // first created.
            waistWarp = new BodyShapeRenderer(strength);
        }

        if (bodyShaper == null) {
            bodyShaper = new BodyShaper();
        }

        if (manualWarp == null) {
            manualWarp = new ManualSlimWarp();
        }
        if(renderer == null) {
            renderer = pipelineContext.getFboManager();
        }
    }

    @Override
    public GLTexture process(GLTexture textureInfo, int inWidth, int inHeight) {
        // The input is retained on every path, so the caller receives exactly one owned reference,
        // whether that is the input or the last pass's output.
        if (roundIndex < 0) {
            textureInfo.retain();
            return textureInfo;
        }

        textureInfo.retain();
        RoundWaistInfo waistInfo = RoundPool.getInstance().getRoundWaistInfo(roundIndex);

        // Missing or empty settings return the retained input unchanged.
        if (waistInfo != null && !waistInfo.isInfosEmpty()) {
            List<RoundWaistInfo.AutoSlim> autoSlims = waistInfo.getAutoInfos();
            List<RoundWaistInfo.ManualSlim> manualSlims = waistInfo.getManualInfos();
            float[] personFlex = FaceInfoCache.getInstance().getContours(waistInfo.roundId);
            // personFlex[0] is the detected person count, and the remaining floats are landmarks,
            // copied whole and passed to updateShape together with the target index.
            boolean correct = personFlex != null && personFlex[0] > 0f;
            if(correct){
                int faceCount = (int) personFlex[0];
                int landmarkCount = personFlex.length - 1;
                float[] landmarks = new float[landmarkCount];
                System.arraycopy(personFlex, 1, landmarks, 0, landmarkCount);
                for (int i = 0; i < autoSlims.size(); i++) {
                    RoundWaistInfo.AutoSlim slim = autoSlims.get(i);
                    int faceIndex = slim.targetIndex;
                    // A slim is applied only when its person was detected and the intensity for
                    // its selected mode is nonzero. A targetIndex of 2 with a faceCount of 2 is
                    // skipped, and so is autoMode 1 with intensities {0.3, 0}.
                    if (faceIndex < faceCount && !(Math.abs(slim.getAutoIntensity()[slim.getAutoMode()]) < 1e-6f)) {
                        // One renderer serves every slim, so it is reset and resized before this
                        // slim's mode, scale and shape are set.
                        waistWarp.reset();
                        waistWarp.setSize(inWidth, inHeight);
                        waistWarp.setWaistMode(slim.getAutoMode());
                        waistWarp.setWaistCenterScale(slim.targetIndex, slim.getAutoIntensity()[slim.getAutoMode()]);
                        waistWarp.updateShape(landmarks, slim.targetIndex, 0);
                        GLTexture output = renderer.createTexture(inWidth, inHeight);
                        renderer.bindTarget(output);
                        waistWarp.draw(textureInfo.getTextureId());
                        renderer.unbindFramebuffer();
                        textureInfo.release();
                        textureInfo = output;
                    }
                }
            }

            // 手动调整
            for (int i = 0; i < manualSlims.size(); i++) {
                // Manual slims run even when no contours were found, and an intensity within 1e-5
                // of zero adds no pass.
                RoundWaistInfo.ManualSlim slim = manualSlims.get(i);
                if (!(Math.abs(slim.intensity - 0f) > 1e-5f)) {
                    continue;
                }
                manualWarp.setParams(inWidth, inHeight, slim.slimRect, slim.radian, slim.intensity);
                GLTexture output = renderer.createTexture(inWidth, inHeight);
                renderer.bindTarget(output);
                manualWarp.draw(textureInfo.getTextureId());
                renderer.unbindFramebuffer();
                textureInfo.release();
                textureInfo = output;
            }
        }

        return textureInfo;
    }

    @Override
    public void release() {
        super.release();
        // With roundIndex back at -1, process returns early instead of touching the nulled fields
        // until setRoundIndex rebuilds them.
        roundIndex = -1;
        if (waistWarp != null) {
            waistWarp.release();
            waistWarp = null;
        }
        if (manualWarp != null) {
            manualWarp.destroy();
            manualWarp = null;
        }
        if (bodyShaper != null) {
            bodyShaper.destroy();
            bodyShaper = null;
        }
        if (renderer != null) {
            renderer.releaseAll();
            renderer = null;
        }
    }

    public void setRoundIndex(int roundIndex) {
        queueTaskFirst(() -> {
            // The index is set after initFilters in the same task, so process never sees a valid
            // index without its filters.
            initFilters();
            this.roundIndex = roundIndex;
        });
    }

}
