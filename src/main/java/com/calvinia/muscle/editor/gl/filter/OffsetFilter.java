/*
 * Draws a texture as a centred quad, shrunk by a margin on each side and optionally flipped
 * vertically, after clearing the bound framebuffer to opaque black. setup stores the margins and
 * the flip flag, draw compiles the program on first use and applies them, and destroy deletes the
 * program.
 */
package com.calvinia.muscle.editor.gl.filter;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtils;

/**
 * 留边绘制纹理：offsetX/offsetY 为视口每侧留空的比例（LandmarkDetector 用于把图像按比例放进 337x337）
 */
public class OffsetFilter {

    /**
     * x is scaled by 1 - 2 * offsetX and y by 1 - 2 * offsetY, times uOffset.z, which is -1 when
     * flipped. An offsetX of 0.1 puts the quad at -0.8..0.8, leaving a tenth of the width empty on
     * each side.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "uniform vec3 uOffset;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(aPosition.x * (1.0 - 2.0 * uOffset.x), aPosition.y * (1.0 - 2.0 * uOffset.y) * uOffset.z, 0.0, 1.0);\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    private int program;
    private boolean flip;
    private float offsetX;
    private float offsetY;

    public void setup(boolean flip, float offsetX, float offsetY) {
        this.flip = flip;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * vertices / texCoords: 8 个坐标；传 4x4 矩阵（16 个值）时使用默认四边形
     */
    public void draw(int texture, float[] vertices, float[] texCoords) {
        if (program == 0) {
            program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        // Arrays that are null, or that do not hold exactly 8 values, fall back to the shared full
        // quad and texture coordinates.
        float[] v = vertices != null && vertices.length == 8 ? vertices : GlUtils.QUAD_VERTICES;
        float[] t = texCoords != null && texCoords.length == 8 ? texCoords : GlUtils.TEX_COORDS;
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, GlUtils.createFloatBuffer(v));
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, GlUtils.createFloatBuffer(t));
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uOffset"), offsetX, offsetY, flip ? -1f : 1f);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        // The clear fills the margins that the shrunk quad leaves uncovered with black.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    public void destroy() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            // Reset to 0 so a later draw compiles the program again.
            program = 0;
        }
    }
}
