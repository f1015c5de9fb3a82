/*
 * Picks one rectangle of the face from a fixed table and runs the inherited region pass over it in
 * brighten mode at the given intensity. setFaceParams must come before draw, since it supplies the
 * face data and the output size; setType or setRegion picks the part.
 */
package com.calvinia.muscle.editor.gl.renderer.stereo;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.effect.face.FaceRegionFilter;
import com.calvinia.muscle.editor.gl.filter.effect.FaceWarpParams;

/**
 * Face "3D" (stereo) pass: lifts the light on one part of the face - type/region 0 brows, 1 cheeks, 2 forehead,
 * 3 jaw, 4 mouth, 5 nose - drawing into the bound framebuffer.
 */
public class FaceWarpFilter extends FaceRegionFilter {
    /**
     * Each row's four values go to part.set in order, and the row index is the type named in the
     * class comment. Every value lies within 0..1.
     */
    private static final float[][] PARTS = {
            {0.15f, 0.2f, 0.85f, 0.4f},
            {0.05f, 0.45f, 0.95f, 0.75f},
            {0.15f, 0f, 0.85f, 0.25f},
            {0.2f, 0.8f, 0.8f, 1f},
            {0.3f, 0.65f, 0.7f, 0.85f},
            {0.4f, 0.35f, 0.6f, 0.65f},
    };
    /**
     * These stay 1x1 until setFaceParams gives the real output size.
     */
    private int width = 1;
    private int height = 1;

    public void setType(int type) {
        // Types out of range are clamped rather than rejected: -3 uses row 0 and 9 uses row 5.
        float[] p = PARTS[Math.max(0, Math.min(PARTS.length - 1, type))];
        part.set(p[0], p[1], p[2], p[3]);
    }

    public void setRegion(int region) {
        setType(region);
    }

    public void setFaceParams(FaceWarpParams mesh, int width, int height) {
        setCallback(mesh);
        this.width = width;
        this.height = height;
    }

    public void setup(FaceWarpParams mesh, int width, int height) {
        setFaceParams(mesh, width, height);
    }

    public void draw(int texture, float intensity) {
        // The viewport is set from the stored size first, so a pass at another size run earlier
        // cannot leave the wrong one.
        GLES20.glViewport(0, 0, width, height);
        drawPass(texture, width, height, MODE_BRIGHTEN, intensity, 0f);
    }

    public void apply(int texture, float intensity) {
        draw(texture, intensity);
    }
}
