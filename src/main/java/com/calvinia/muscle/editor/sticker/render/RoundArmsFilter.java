/*
 * Applies a round's arm slimming to a texture as a chain of offscreen passes: first automatic arm
 * warps placed from per-person contour points, then manual rectangle warps. setRoundIndex queues a
 * task that builds the warps and takes the renderer before it sets roundIndex. Until that task has
 * run, roundIndex is -1 and process hands back its input untouched. Settings come from RoundPool
 * and contours from FaceInfoCache, both looked up by the same index. release destroys the warps
 * and resets roundIndex, so process never reaches the nulled fields.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.bean.RoundArmsInfo;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.bodyshape.ArmWarp;
import com.calvinia.muscle.editor.bodyshape.ManualSlimWarp;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;

import java.util.List;

public class RoundArmsFilter extends FboAdapter {

    private ArmWarp armWarp;
    protected ManualSlimWarp manualWarp;
    private RenderPipeline renderer;
    private int roundIndex = -1;

    public RoundArmsFilter(PipelineContext context) {
        super(context);
    }

    @Override
    public GLTexture process(GLTexture input, int inWidth, int inHeight) {
        // The extra reference gives the caller exactly one owned reference on every path. Early
        // returns hand back the retained input, and each pass below releases the texture it
        // consumed and keeps the newly rendered one.
        input.retain();

        if (roundIndex < 0) {
            return input;
        }

        RoundArmsInfo roundInfo = RoundPool.getInstance().getRoundArmsInfo(roundIndex);
        if (roundInfo == null || roundInfo.isEmpty()) {
            return input;
        }
        List<RoundArmsInfo.ManualInfo> manualInfos = roundInfo.getManualInfos();
        List<RoundArmsInfo.AutoInfo> autoInfos = roundInfo.getAutoInfos();

        GLTexture currentTexture = input;
        float[] personFlex = FaceInfoCache.getInstance().getContours(roundIndex);
        // personFlex[0] is positive when contours exist, and after it come blocks of 34 floats per
        // person. For targetIndex 2 the copy reads indices 69 through 102.
        if (personFlex != null && personFlex[0] > 0f) {
            float[] dest = new float[34];
            for (RoundArmsInfo.AutoInfo item : autoInfos) {
                // Entries whose isAdjusted is false add no pass.
                if (!item.isAdjusted()) {
                    continue;
                }
                System.arraycopy(personFlex, 1 + item.targetIndex * dest.length, dest, 0, dest.length);
                // One ArmWarp serves every person, so it is reset and fully reconfigured with this
                // person's size, radii, intensities and landmarks before each render.
                armWarp.reset();
                armWarp.setSize(inWidth, inHeight);
                armWarp.setLeftArmRadius(item.targetIndex, item.leftArmRadius);
                armWarp.setRightArmRadius(item.targetIndex, item.rightArmRadius);
                armWarp.setLeftForearmIntensity(item.leftForearmIntensity);
                armWarp.setLeftUpperarmIntensity(item.leftUpperarmIntensity);
                armWarp.setRightForearmIntensity(item.rightForearmIntensity);
                armWarp.setRightUpperarmIntensity(item.rightUpperarmIntensity);
                armWarp.setLandmarks(dest);
                // render returns a new output texture; the consumed one is released right after,
                // so only the latest result stays referenced.
                GLTexture output = armWarp.render(currentTexture.getTextureId(), inWidth, inHeight, renderer);
                currentTexture.release();
                currentTexture = output;
            }
        }

        // 手动调整
        for (int i = 0; i < manualInfos.size(); i++) {
            // Manual passes run even when no contours were found, and an intensity within 1e-5 of
            // zero adds no pass.
            RoundArmsInfo.ManualInfo info = manualInfos.get(i);
            if (Math.abs(info.intensity - 0f) < 1e-5f) {
                continue;
            }
            manualWarp.setParams(inWidth, inHeight, info.slimRect, info.radian, info.intensity);
            // The current texture is drawn through manualWarp into a fresh texture bound as the
            // render target, which is unbound before the old texture is released.
            GLTexture output = renderer.createTexture(inWidth, inHeight);
            renderer.bindTarget(output);
            manualWarp.draw(currentTexture.getTextureId());
            renderer.unbindFramebuffer();
            currentTexture.release();
            currentTexture = output;
        }

        return currentTexture;
    }

    @Override
    public void release() {
        super.release();
        roundIndex = -1;
        if (armWarp != null) {
            armWarp.destroy();
            armWarp = null;
        }
        if (manualWarp != null) {
            manualWarp.destroy();
            manualWarp = null;
        }
        if (renderer != null) {
            renderer.releaseAll();
            renderer = null;
        }
    }

    protected void initFilters() {
        // Each piece is created only when missing, so repeated setRoundIndex calls reuse the
        // existing warps and renderer.
        if (armWarp == null) {
            armWarp = new ArmWarp();
        }
        if (manualWarp == null) {
            manualWarp = new ManualSlimWarp();
        }
        if(renderer == null) {
            renderer = pipelineContext.getFboManager();
        }
    }

    public void setRoundIndex(int roundIndex) {
        // roundIndex is assigned after initFilters inside the same task, so process never sees a
        // valid index while the warps are missing.
        queueTaskFirst(() -> {
            initFilters();
            this.roundIndex = roundIndex;
        });
    }
}
