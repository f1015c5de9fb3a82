/*
 * Draws a rectangle of a texture, set by setCropRect, stretched over the whole viewport of the
 * bound framebuffer. The program is compiled at the start of render and deleted at its end, so
 * nothing persists between calls and no release step is needed.
 */
package com.calvinia.muscle.editor.gl.filter.common.crop;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtils;

import java.nio.FloatBuffer;

/**
 * 把纹理的一块区域 {left, top, right, bottom}（纹理坐标）画满当前视口
 */
public class CropFilter {

    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";

    /**
     * Defaults to the whole texture. setCropRect copies the first four values and throws for null
     * or for an array shorter than four.
     */
    private final float[] cropRect = {0f, 0f, 1f, 1f};
    private int program;

    public void setCropRect(float[] rect) {
        System.arraycopy(rect, 0, cropRect, 0, 4);
    }

    public void render(int texture) {
        if (program == 0) {
            program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        float l = cropRect[0], t = cropRect[1], r = cropRect[2], b = cropRect[3];
        FloatBuffer vertices = GlUtils.createFloatBuffer(GlUtils.QUAD_VERTICES);
        // The bottom value pairs with the first two quad vertices and the top value with the last
        // two. For example, {0.25, 0, 0.75, 1} shows the middle half of the width stretched to
        // fill the viewport.
        FloatBuffer texCoords = GlUtils.createFloatBuffer(new float[]{l, b, r, b, l, t, r, t});
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // Unbinds the texture from unit 0, which was made active above.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
