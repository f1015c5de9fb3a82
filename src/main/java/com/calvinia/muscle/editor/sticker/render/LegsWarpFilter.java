/*
 * Reshapes legs using the RoundLegsInfo stored under legsIndex. It first applies automatic entries
 * against the body skeleton from FaceInfoCache, then applies manual rectangle entries. Every entry
 * with non-zero intensity gets its own render pass into a new framebuffer texture. The previous
 * texture is released after each pass, so effects stack and the caller receives one reference.
 * setLegsIndex creates the helpers in the same queued task that sets the index.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.bodyshape.BodyShapeRenderer;
import com.calvinia.muscle.editor.gl.shader.bodyshape.LegMesh;
import com.calvinia.muscle.editor.model.image.RoundLegsInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;

import java.util.List;

public class LegsWarpFilter extends WarpFilterBase {

    /**
     * -1 disables the filter; release resets it to this value.
     */
    private int legsIndex = -1;

    private BodyShapeRenderer legWarper;
    private LegMesh legMesh;
    private RenderPipeline frameBuffer;

    public LegsWarpFilter(PipelineContext pipelineContext) {
        super(pipelineContext);
    }

    private void ensureHelpers() {
        if (legWarper == null) {
            // The inherited strength is read only when the renderer is first created; a later
            // setStrength does not reach an existing renderer.
            legWarper = new BodyShapeRenderer(strength);
        }
        if (legMesh == null) {
            legMesh = new LegMesh();
        }
        if (frameBuffer == null) {
            frameBuffer = pipelineContext.getFboManager();
        }
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        // Retained so early returns can hand back the input; the first render pass releases this
        // reference.
        texture.retain();
        if (legsIndex < 0) {
            return texture;
        }

        RoundLegsInfo roundLegsInfo = RoundPool.getInstance().getRoundLegsInfo(legsIndex);
        if (roundLegsInfo == null || roundLegsInfo.isEmpty()) {
            return texture;
        }

        List<RoundLegsInfo.AutoInfo> infoList = roundLegsInfo.getAutoInfos();
        List<RoundLegsInfo.ManualInfo> manualInfos = roundLegsInfo.getManualInfos();

        float[] bodySkeleton = FaceInfoCache.getInstance().getContours(legsIndex);
        // The leading float is taken as the integer skeleton type and stripped. A non-positive
        // value skips only the automatic entries.
        if (bodySkeleton != null && bodySkeleton[0] > 0) {
            int skeletonType = (int) bodySkeleton[0];
            float[] skeleton = new float[bodySkeleton.length - 1];
            System.arraycopy(bodySkeleton, 1, skeleton, 0, skeleton.length);
            // 处理好过后把skeleton发给legWarper
            for (int i = 0; i < infoList.size(); i++) {
                RoundLegsInfo.AutoInfo legsInfo = infoList.get(i);
                // Entries whose targetIndex is not below the skeleton type are skipped, e.g. with
                // a type of 2 only targets 0 and 1 are drawn.
                if (legsInfo.targetIndex >= skeletonType) {
                    continue;
                }
                // Intensities within 0.00001 of zero are skipped without a render pass.
                if (Math.abs(legsInfo.intensity - 0f) < 0.00001F) {
                    continue;
                }

                // Each entry fully reconfigures the renderer before drawing, so entries for
                // different targets do not share state.
                legWarper.reset();
                legWarper.setSize(width, height);
                legWarper.setLegsCenterScale(legsInfo.targetIndex, legsInfo.intensity);
                legWarper.updateShape(skeleton, legsInfo.targetIndex, 0);
                // 绘制
                GLTexture warpedTexture = frameBuffer.createTexture(width, height);
                frameBuffer.bindTarget(warpedTexture);
                legWarper.draw(texture.getTextureId());
                frameBuffer.unbindFramebuffer();
                texture.release();
                texture = warpedTexture;
            }
        }

        for (RoundLegsInfo.ManualInfo manualInfo : manualInfos) {
            // Uses <= where the automatic test uses <, so an intensity of exactly 0.00001 is
            // skipped here but drawn above.
            if (Math.abs(manualInfo.intensity - 0f) <= 0.00001F) {
                continue;
            }
            // Size, rectangle, rotation and intensity are loaded fresh for each entry before its
            // own pass.
            legMesh.setManual(width, height, manualInfo.rect, manualInfo.radian, manualInfo.intensity);
            // 绘制
            GLTexture warpedTexture = frameBuffer.createTexture(width, height);
            frameBuffer.bindTarget(warpedTexture);
            legMesh.draw(texture.getTextureId());
            frameBuffer.unbindFramebuffer();
            texture.release();
            texture = warpedTexture;
        }

        return texture;
    }

    @Override
    public void release() {
        super.release();
        // A released filter passes frames through until setLegsIndex runs again.
        legsIndex = -1;
        if (legWarper != null) {
            legWarper.release();
            legWarper = null;
        }
        if (legMesh != null) {
            legMesh.release();
            legMesh = null;
        }
        if (frameBuffer != null) {
            frameBuffer.releaseAll();
            frameBuffer = null;
        }
    }

    public void setLegsIndex(int legsIndex) {
        queueTaskFirst(() -> {
            ensureHelpers();
            this.legsIndex = legsIndex;
        });
    }

}
