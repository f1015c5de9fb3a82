package com.calvinia.muscle.editor.render.shader;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/** Draws an external (OES) texture, e.g. a SurfaceTexture frame of the video decoder or the magnifier. */
public class ExternalTextureRenderer extends BodyShaper {
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    public ExternalTextureRenderer() {
        super(FRAGMENT);
    }

    /**
     * samplerExternalOES reads only a GL_TEXTURE_EXTERNAL_OES binding, so a 2D bind would not
     * reach the shader.
     */
    @Override
    public void setTextureUniform(String name, int texture, int unit) {
        // glUniform1i applies to the program in use, so the program is selected first.
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniform1i(uniform(name), unit);
    }

    /** Draws the OES texture with the vertex matrix, the SurfaceTexture transform and the given quad. */
    public void drawExternal(int texture, float[] vertexMatrix, float[] transform, FloatBuffer vertices) {
        // The quad is kept after this call. draw restores only the buffer it found on entry, which
        // is this one.
        setVertexBuffer(vertices);
        draw(texture, vertexMatrix, transform);
    }
}
