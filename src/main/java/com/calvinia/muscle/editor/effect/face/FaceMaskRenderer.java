/*
 * Produces a softened face by blending the source with a BlurPipeline result through a face-shaped
 * mask. The mask image is loaded once as a texture in the constructor. On each call it is drawn
 * through the callback's geometry, then warpPass mixes source, blurred face and mask by
 * compositeStrength. setCallback and setRenderTarget must be called before applyFaceMask.
 */
package com.calvinia.muscle.editor.effect.face;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.gl.filter.blur.BlurFilter;
import com.calvinia.muscle.editor.gl.filter.effect.FaceWarpParams;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.util.AssetLoader;

public class FaceMaskRenderer {
    private final BlurPipeline blurPipeline;
    private int maskTexture;
    private final BlurFilter warpPass;
    private FaceWarpParams callback;
    private RenderPipeline renderTarget;

    public FaceMaskRenderer() {
        blurPipeline = new BlurPipeline();
        warpPass = new BlurFilter();

        Bitmap maskBitmap = AssetLoader.instance.getBitmap("shader/texture/face_mask_6.png");
        // If the asset cannot be loaded, maskTexture keeps its default value and no bitmap is
        // recycled.
        if (maskBitmap != null) {
            maskTexture = GlUtils.loadTexture(maskBitmap);
            maskBitmap.recycle();
        }
    }

    public GLTexture applyFaceMask(GLTexture sourceTex, int width, int height,
                                   RectF faceBox, float compositeStrength) {
        // Target, strength and aspect scale are set on every call because process reads them from
        // the pipeline's fields.
        blurPipeline.setTarget(renderTarget);
        blurPipeline.setStrength(6);
        blurPipeline.setAspectScale(0.3f);
        GLTexture blurredFace = blurPipeline.process(sourceTex, width, height, faceBox);

        GLTexture maskTarget = renderTarget.createTexture(width, height);
        renderTarget.bindTarget(maskTarget);
        // The mask lands wherever the geometry currently held by the callback places it.
        callback.draw(maskTexture, GlUtils.IDENTITY_MATRIX);
        renderTarget.unbindFramebuffer();

        GLTexture outputTarget = renderTarget.createTexture(width, height);
        renderTarget.bindTarget(outputTarget);
        warpPass.draw(sourceTex.getTextureId(), blurredFace.getTextureId(),
                        maskTarget.getTextureId(), compositeStrength, false);
        renderTarget.unbindFramebuffer();

        // Both intermediates are recycled after warpPass has read them; outputTarget passes to the
        // caller.
        renderTarget.recycleTexture(blurredFace);
        renderTarget.recycleTexture(maskTarget);

        return outputTarget;
    }

    public void release() {
        blurPipeline.release();
        warpPass.release();
        GlUtils.releaseTexture(maskTexture);
    }

    public void setCallback(FaceWarpParams cb) {
        this.callback = cb;
    }

    public void setRenderTarget(RenderPipeline rt) {
        this.renderTarget = rt;
    }

    /**
     * Only the blur pipeline receives the transform; warpPass and the mask draw do not.
     */
    public void setTransform(float[] matrix, float[] vertices) {
        blurPipeline.updateMatrix(matrix, vertices);
    }
}
