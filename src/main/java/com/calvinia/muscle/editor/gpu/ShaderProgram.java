/*
 * Compiles and links a vertex and fragment shader into one GL program and caches attribute and
 * uniform locations by name, so repeated draws skip the lookups. Textures are bound by unit index,
 * with the sampler uniform for unit j named by TextureNames, and attributes read client-side
 * buffers. The program must be made current with use before uniforms are set.
 */
package com.calvinia.muscle.editor.gpu;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.util.DebugAssert;

import java.nio.Buffer;
import java.util.HashMap;
import java.util.Map;

public class ShaderProgram {
    private final int programId;
    private final Map<String, Integer> uniformLocations = new HashMap<>();
    private final Map<String, Integer> attribLocations = new HashMap<>();

    public ShaderProgram(String vertShader, String fragShader) {
        programId = GLES20.glCreateProgram();
        // 编译 shader 并返回 id
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertShader);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragShader);
        GLES20.glAttachShader(programId, vertexShader);
        GLES20.glAttachShader(programId, fragmentShader);
        GLES20.glLinkProgram(programId);
        // Shaders that are still attached are only flagged for deletion here; GL frees them with
        // the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
    }

    private int compileShader(int type, String shaderSrc) {
        int id = GLES20.glCreateShader(type);
        GLES20.glShaderSource(id, shaderSrc);
        GLES20.glCompileShader(id);
        int[] status = new int[1];
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile goes to DebugAssert with the stage type in hex and the GL log; the id
        // is returned either way.
        if (status[0] != GLES20.GL_TRUE)
            DebugAssert.checkConditionWithMessage(false, "Could not compile shader " + Integer.toHexString(type) + ":\n"+ GLES20.glGetShaderInfoLog(id));
        return id;
    }

    /**
     * Caches whatever GL returns, including -1 for a name the linked program lacks, so later calls
     * skip the query.
     */
    public int attribLocation(String variable) {
        Integer location = (Integer)attribLocations.get(variable);
        if (location != null) {
            return location.intValue();
        } else {
            location = Integer.valueOf(GLES20.glGetAttribLocation(this.programId, variable));
            this.attribLocations.put(variable, location);
            return location.intValue();
        }
    }

    /**
     * Selects texture unit index and points the named sampler at it. The filter and wrap
     * parameters are stored in the texture object, so they stay set on that texture after this
     * call.
     */
    public void bindTexture(String name, int index, int texture, GLTexture.SamplingParams sampling) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        GLES20.glUniform1i(uniformLocation(name), index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, sampling.minFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, sampling.magFilter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, sampling.wrapS);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, sampling.wrapT);
    }

    public void bindTextureObject(String name, int index, GLTexture texture) {
        bindTexture(name, index, texture.getTextureId(), texture.getSampling());
    }

    /**
     * Texture j goes to unit j: textures[0] to inputImageTexture, textures[1] to
     * inputImageTexture2.
     */
    public void bindTextures(GLTexture... textures) {
        for (int j = 0; j < textures.length; j++) {
            bindTextureObject(TextureNames.uniformName(j), j, textures[j]);
        }
    }

    public void release() {
        GLES20.glDeleteProgram(programId);
    }

    public int uniformLocation(String variable) {
        Integer location = (Integer)uniformLocations.get(variable);
        if (location != null) {
            return location.intValue();
        } else {
            location = Integer.valueOf(GLES20.glGetUniformLocation(programId, variable));
            uniformLocations.put(variable, location);
            return location.intValue();
        }
    }

    public void use() {
        GLES20.glUseProgram(programId);
    }

    /**
     * The buffer is read from its current position when the draw call runs, so it must stay
     * unchanged until then.
     */
    public void setAttribData(String name, int size, int type, boolean normalized, int stride, Buffer value) {
        int index = attribLocation(name);

        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, value);
        GLES20.glEnableVertexAttribArray(index);
    }

    public void setAttribPointer(String name, int size, int type, Buffer value) {
        setAttribData(name, size, type, false, 0, value);
    }
}
