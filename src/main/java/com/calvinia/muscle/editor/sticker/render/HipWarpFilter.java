/*
 * Reshapes the hips in a frame: an automatic pass driven by stored body contours, then one pass
 * per manual edit, each drawn into a fresh texture that replaces the previous one. setHipIndex
 * queues a task that creates the warpers and framebuffer source before storing the index, so
 * process only reaches the drawing code after that setup. With no index or empty hip info, the
 * input passes through unchanged.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.gl.shader.bodyshape.HipWarper;
import com.calvinia.muscle.editor.gl.shader.bodyshape.ManualWarper;
import com.calvinia.muscle.editor.model.image.RoundHipInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;

import java.util.List;

public class HipWarpFilter extends WarpFilterBase {

    /**
     * Negative means no hip data is selected, so process returns its input untouched.
     */
    private int hipIndex = -1;

    private RenderPipeline frameBuffer;
    private HipWarper autoWarper;
    private ManualWarper manualWarper;

    public HipWarpFilter(PipelineContext pipelineContext) {
        super(pipelineContext);
    }

    /**
     * Created lazily and rebuilt after release, since release nulls all three helpers.
     */
    private void ensureHelpers() {
        if (autoWarper == null) {
            autoWarper = new HipWarper();
        }
        if (manualWarper == null) {
            manualWarper = new ManualWarper();
        }
        if (frameBuffer == null) {
            frameBuffer = pipelineContext.getFboManager();
        }
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        // The extra reference balances the release each pass makes when it swaps textures, so the
        // caller always receives a texture holding one reference it must drop.
        texture.retain();
        if (hipIndex < 0) {
            return texture;
        }

        RoundHipInfo roundHipInfo = RoundPool.getInstance().getRoundHipInfo(hipIndex);
        if (roundHipInfo == null || roundHipInfo.isEmpty()) {
            return texture;
        }

        float[] skeletons = FaceInfoCache.getInstance().getContours(hipIndex);
        // Element 0 holds the skeleton type and must be positive for the automatic pass; when the
        // array is null or that value is not positive, only the manual passes run.
        if (skeletons != null && skeletons[0] > 0) {
            int skeletonType = (int) skeletons[0];
            // Strips the type slot, e.g. a 9-element array yields 8 coordinates.
            float[] skeleton = new float[skeletons.length - 1];
            System.arraycopy(skeletons, 1, skeleton, 0, skeleton.length);
            // 处理好过后把skeleton发给autoWarper
            List<RoundHipInfo.AutoInfo> infoList = roundHipInfo.getAutoInfos();
            // Cleared once before the loop so every AutoInfo's scale accumulates into a single
            // draw below.
            autoWarper.clearValues();
            for (RoundHipInfo.AutoInfo hipInfo : infoList) {
                autoWarper.setViewSize(width, height);
                autoWarper.updateFromLandmarks(skeleton, skeletonType);
                autoWarper.setHip2Scale(hipInfo.leftIntensity, hipInfo.rightIntensity, hipInfo.targetIndex);
            }
            // 绘制
            GLTexture warpedTexture = frameBuffer.createTexture(width, height);
            frameBuffer.bindTarget(warpedTexture);
            autoWarper.draw(texture.getTextureId());
            frameBuffer.unbindFramebuffer();
            texture.release();
            texture = warpedTexture;
        }

        List<RoundHipInfo.ManualInfo> manualInfos = roundHipInfo.getManualInfos();
        for (RoundHipInfo.ManualInfo manualInfo : manualInfos) {
            manualWarper.centerX = manualInfo.centerX;
            manualWarper.centerY = manualInfo.centerY;
            // Both sizes get the same 1.41 factor, e.g. a width of 100 becomes 141.
            manualWarper.width = manualInfo.width * 1.41f;
            manualWarper.height = manualInfo.height * 1.41f;
            manualWarper.radian = manualInfo.radian;
            manualWarper.leftIntensity = manualInfo.leftIntensity;
            manualWarper.rightIntensity = manualInfo.rightIntensity;
            // 绘制
            GLTexture warpedTexture = frameBuffer.createTexture(width, height);
            frameBuffer.bindTarget(warpedTexture);
            manualWarper.draw(texture.getTextureId(), width, height);
            frameBuffer.unbindFramebuffer();
            texture.release();
            texture = warpedTexture;
        }
        return texture;
    }

    @Override
    public void release() {
        super.release();
        // Resetting the index turns later process calls into pass-throughs until setHipIndex runs
        // again.
        hipIndex = -1;
        if (autoWarper != null) {
            autoWarper.release();
            autoWarper = null;
        }
        if (manualWarper != null) {
            manualWarper.release();
            manualWarper = null;
        }
        if (frameBuffer != null) {
            frameBuffer.releaseAll();
            frameBuffer = null;
        }
    }

    public void setHipIndex(int hipIndex) {
        queueTaskFirst(() -> {
            ensureHelpers();
            this.hipIndex = hipIndex;
        });
    }
}
