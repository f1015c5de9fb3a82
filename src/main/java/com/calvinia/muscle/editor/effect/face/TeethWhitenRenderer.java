/*
 * Whitens teeth by recolouring the whole frame through a lookup-table texture and blending that
 * result over the source inside a teeth mask. The mask is drawn through the callback's current
 * geometry. lutPass recolours the source with the loaded LUT, and blendPass mixes source and
 * recoloured image through the mask by compositeAlpha. hasVisibleTeeth uses no rendering state; it
 * only compares a contour gap with an anchor distance. setCallback and setRenderTarget must be
 * called before applyTeethWhiten.
 */
package com.calvinia.muscle.editor.effect.face;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.gl.filter.blur.BlurFilter;
import com.calvinia.muscle.editor.gl.filter.effect.FaceWarpParams;
import com.calvinia.muscle.editor.gl.filter.effect.LutFilter;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.util.AssetLoader;

public class TeethWhitenRenderer {
    private final BlurFilter blendPass;
    private RenderPipeline renderTarget;
    private FaceWarpParams callback;
    /**
     * Both textures stay at -1 if their asset fails to load.
     */
    private int lutTexture = -1;
    private int teethMaskTexture = -1;
    private final LutFilter lutPass;

    public TeethWhitenRenderer() {
        lutPass = new LutFilter();
        blendPass = new BlurFilter();

        Bitmap lutBitmap = AssetLoader.instance.getBitmap("shader/texture/teeth_lut.jpg");
        if (lutBitmap != null) {
            lutTexture = GlUtils.loadTexture(lutBitmap);
            lutBitmap.recycle();
        }

        Bitmap maskBitmap = AssetLoader.instance.getBitmap("shader/texture/teeth_mask.png");
        if (maskBitmap != null) {
            teethMaskTexture = GlUtils.loadTexture(maskBitmap);
            maskBitmap.recycle();
        }
    }

    /**
     * The caller owns the returned texture; both intermediates are recycled here once blendPass
     * has read them.
     */
    public GLTexture applyTeethWhiten(GLTexture sourceTex, int width, int height, float compositeAlpha) {
        GLTexture maskTarget = renderTarget.createTexture(width, height);
        renderTarget.bindTarget(maskTarget);
        callback.draw(teethMaskTexture, GlUtils.IDENTITY_MATRIX);
        renderTarget.unbindFramebuffer();

        GLTexture lutTarget = renderTarget.createTexture(width, height);
        renderTarget.bindTarget(lutTarget);
        // The LUT pass recolours the full frame; only the mask decides where its result shows.
        lutPass.draw(sourceTex.getTextureId(), lutTexture, 1.0f, 0.0f);
        renderTarget.unbindFramebuffer();

        GLTexture outputTarget = renderTarget.createTexture(width, height);
        renderTarget.bindTarget(outputTarget);
        blendPass.draw(sourceTex.getTextureId(), lutTarget.getTextureId(),
                        maskTarget.getTextureId(), compositeAlpha, false);
        renderTarget.unbindFramebuffer();

        renderTarget.recycleTexture(lutTarget);
        renderTarget.recycleTexture(maskTarget);

        return outputTarget;
    }

    /**
     * anchorPts needs at least 4 values and contourPts at least 206, read as x,y pairs. Dividing
     * the contour gap by the anchor distance makes the test independent of face size. An anchor
     * distance of 200 with a gap of 4 gives 0.02 and returns true, while a gap of 2 gives 0.01 and
     * returns false.
     */
    public boolean hasVisibleTeeth(float[] anchorPts, float[] contourPts) {
        float anchorDist = FloatUtils.distance(
                anchorPts[0], anchorPts[1],
                anchorPts[2], anchorPts[3]);
        float teethDist = FloatUtils.distance(
                contourPts[196], contourPts[197],
                contourPts[204], contourPts[205]);

        float ratio = teethDist / anchorDist;
        return ratio > 0.015f;
    }

    public void release() {
        lutPass.release();
        blendPass.release();

        GlUtils.deleteTexture(lutTexture);
        GlUtils.deleteTexture(teethMaskTexture);
    }

    public void setCallback(FaceWarpParams cb) {
        this.callback = cb;
    }

    public void setRenderTarget(RenderPipeline rt) {
        this.renderTarget = rt;
    }

    /**
     * Only lutPass receives the matrices; the mask draw and blendPass do not.
     */
    public void updateMatrix(float[] matrix, float[] vertices) {
        lutPass.setMatrices(matrix, vertices);
    }
}
