/*
 * Builds a face mask by drawing the inherited mesh in white over opaque black, then smooths the
 * input through FaceRegionFilter's masked-smooth mode using that mask. renderAcneMask runs first
 * in a GL context to produce the mask texture that applyAcne takes. The white texture is created
 * on first use, and release frees it together with the mask frame.
 */
package com.calvinia.muscle.editor.gl.effect.face.filter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.effect.face.FaceRegionFilter;
import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.gl.frame.GlOffscreenFrame;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.render.shader.BodyShaper;

/** Acne removal: smoothing of the skin where the acne mask (the face area, plus marked moles) is set. */
public class AcneRenderer extends FaceRegionFilter {
    private final GlOffscreenFrame maskFrame = new GlOffscreenFrame();
    private BodyShaper bodyShaper;
    private int whiteTexture;
    private float scaleX = 1f;
    private float scaleY = 1f;

    public void setBodyShaper(BodyShaper bodyShaper) {
        this.bodyShaper = bodyShaper;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /** Mask of the face area of the given person (white on black), in a frame this renderer keeps. */
    public int renderAcneMask(int personIndex, int texture, int width, int height, float scaleX, float scaleY,
                              float[] vertexMatrix, float[] textureMatrix) {
        // A 1x1 white texture is made once and reused, so every mesh pixel samples pure white.
        if (whiteTexture == 0) {
            Bitmap white = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            white.eraseColor(Color.WHITE);
            whiteTexture = GlUtils.loadTexture(white, -1, true);
        }
        maskFrame.setSize(width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // With no mesh the mask stays all black.
        if (mesh != null) {
            mesh.draw(whiteTexture, vertexMatrix);
        }
        return maskFrame.capture();
    }

    public GLTexture applyAcne(GLTexture input, int mask, int width, int height, float intensity) {
        setMask(mask);
        return run(input, width, height, MODE_MASK_SMOOTH, intensity, 0f);
    }

    @Override
    public void release() {
        super.release();
        maskFrame.release();
        GlUtils.deleteTexture(whiteTexture);
        // Reset to 0 so the next renderAcneMask uploads a new white texture.
        whiteTexture = 0;
    }
}
