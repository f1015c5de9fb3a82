package com.calvinia.muscle.editor.render.program;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.filter.effect.FaceWarpParams;

/** Head resize: draws the image over the warped face mesh (positions moved, texture coordinates kept). */
public class HeadSizeProcessor extends FaceWarpParams {
    /**
     * The viewport is set before the draw so the warped mesh fills the whole width x height
     * target.
     */
    public void draw(int texture, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // The null goes straight to the inherited draw; this class adds only the viewport.
        draw(texture, null);
    }
}
