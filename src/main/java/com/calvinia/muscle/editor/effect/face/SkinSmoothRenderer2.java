/*
 * Adds a skin texture to the face and blends it over the source only inside a face mask.
 * applySkinSmooth first loads the outer mesh into the callback and paints the skin texture.
 * skinSmoothPass then combines that texture with the source at the given strength. Next the inner
 * mesh is loaded and the mask painted, and blendPass mixes source and combined image through that
 * mask at full weight. The callback's geometry is shared state, and after a call it still holds
 * the inner mesh. setCallback and setRenderTarget must be called first.
 */
package com.calvinia.muscle.editor.effect.face;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.gl.filter.blur.BlurFilter;
import com.calvinia.muscle.editor.gl.filter.effect.FaceWarpParams;
import com.calvinia.muscle.editor.gl.filter.effect.SkinTextureFilter;
import com.calvinia.muscle.editor.bezier.FaceMeshHelper;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.util.AssetLoader;

public class SkinSmoothRenderer2 {
    /**
     * -1 marks a texture that was never loaded or has been released.
     */
    private int skinTexture = -1;
    private int maskTexture = -1;
    private BlurFilter blendPass;
    private RenderPipeline renderTarget;
    private FaceWarpParams callback;
    private final SkinTextureFilter skinSmoothPass;

    public SkinSmoothRenderer2() {
        skinSmoothPass = new SkinTextureFilter();
        // Strength starts at zero until applySkinSmooth sets the caller's value.
        skinSmoothPass.setStrength(0.0f);

        Bitmap skinBitmap = AssetLoader.instance.getBitmap("shader/texture/skin_texture.png");
        if (skinBitmap != null) {
            skinTexture = GlUtils.loadTexture(skinBitmap);
            skinBitmap.recycle();
        }

        Bitmap maskBitmap = AssetLoader.instance.getBitmap("shader/texture/face_mask_7.png");
        if (maskBitmap != null) {
            maskTexture = GlUtils.loadTexture(maskBitmap);
            maskBitmap.recycle();
        }
        blendPass = new BlurFilter();
    }

    public GLTexture applySkinSmooth(GLTexture sourceTex, int width, int height, float strength,
                                     FaceMeshHelper.MeshData innerMesh, FaceMeshHelper.MeshData outerMesh) {
        // The outer mesh decides where the skin texture lands, and its vertices, uvs and indices
        // must match each other.
        callback.setVertices(outerMesh.vertices);
        callback.setTexCoords(outerMesh.uvs);
        callback.setIndices(outerMesh.indices);

        GLTexture skinTarget = renderTarget.createTexture(width, height);
        renderTarget.bindTarget(skinTarget);
        callback.draw(skinTexture, GlUtils.IDENTITY_MATRIX);
        renderTarget.unbindFramebuffer();

        GLTexture blendTarget = renderTarget.createTexture(width, height);
        renderTarget.bindTarget(blendTarget);

        skinSmoothPass.setStrength(strength);
        skinSmoothPass.draw(sourceTex.getTextureId(), skinTarget.getTextureId());
        renderTarget.unbindFramebuffer();

        // skinTarget has been consumed by skinSmoothPass, so it can be recycled before the mask
        // pass.
        renderTarget.recycleTexture(skinTarget);

        // Switching geometry here makes the mask cover only the inner mesh, while the skin texture
        // covered the outer one.
        callback.setVertices(innerMesh.vertices);
        callback.setTexCoords(innerMesh.uvs);
        callback.setIndices(innerMesh.indices);

        GLTexture maskTarget = renderTarget.createTexture(width, height);
        renderTarget.bindTarget(maskTarget);
        callback.draw(maskTexture, GlUtils.IDENTITY_MATRIX);
        renderTarget.unbindFramebuffer();

        GLTexture outputTarget = renderTarget.createTexture(width, height);
        renderTarget.bindTarget(outputTarget);
        // With a weight of 1.0, the amount of visible effect comes from the skinSmoothPass
        // strength and the mask alone.
        blendPass.draw(sourceTex.getTextureId(), blendTarget.getTextureId(),
                        maskTarget.getTextureId(), 1.0f, false);
        renderTarget.unbindFramebuffer();

        renderTarget.recycleTexture(blendTarget);
        renderTarget.recycleTexture(maskTarget);

        return outputTarget;
    }

    public void release() {
        skinSmoothPass.release();

        GlUtils.deleteTexture(skinTexture);

        // maskTexture and blendPass are reset after freeing, so a repeated release skips them.
        if (maskTexture != -1) {
            GlUtils.releaseTexture(maskTexture);
            maskTexture = -1;
        }
        if (blendPass != null) {
            blendPass.release();
            blendPass = null;
        }
    }

    public void setCallback(FaceWarpParams cb) {
        this.callback = cb;
    }

    public void setRenderTarget(RenderPipeline rt) {
        this.renderTarget = rt;
    }

    /**
     * Only skinSmoothPass receives the matrices here.
     */
    public void updateMatrix(float[] matrix, float[] vertices) {
        skinSmoothPass.setMatrices(matrix, vertices);
    }
}
