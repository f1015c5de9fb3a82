/*
 * Wraps one linked shader program and draws a quad with it. setUniform and setTextureUniform each
 * make the program current and upload a value. draw then binds the vertex and texture attributes
 * and both matrices, and draws into the bound framebuffer. Texture bindings last for a single
 * draw, because draw unbinds every unit it recorded, so textures must be bound again before each
 * draw. Plain uniforms persist in the program. release deletes the program, and the alias methods
 * route to the same few implementations.
 */
package com.calvinia.muscle.editor.render.filter;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtils;

import java.nio.FloatBuffer;

/**
 * Base of the shader passes: a program drawn over a quad (attributes position / aTextureCoord,
 * uniforms vertexMatrix / textureMatrix) into the framebuffer that is bound.
 */
public class GlFilter {
    /**
     * Both hold the same program handle, and release zeroes both.
     */
    protected int program;
    protected int programId;
    protected float[] vertexMatrix = GlUtils.IDENTITY_MATRIX;
    protected float[] textureMatrix = GlUtils.IDENTITY_MATRIX;
    /**
     * Shared default buffers from GlUtils, used again whenever a setter receives null.
     */
    protected FloatBuffer vertexBuffer = GlUtils.vertexBuffer;
    protected FloatBuffer textureBuffer = GlUtils.textureBuffer;
    /**
     * One past the highest texture unit bound since the last draw, so draw knows how many units to
     * clear.
     */
    private int textureUnits;

    public GlFilter() {
        this(GlUtils.DEFAULT_VERTEX_SHADER, GlUtils.DEFAULT_FRAGMENT_SHADER, true);
    }

    public GlFilter(String fragmentShader) {
        this(GlUtils.DEFAULT_VERTEX_SHADER, fragmentShader, true);
    }

    /** raw: the arguments are shader sources; otherwise names of shader assets. */
    public GlFilter(String vertexShader, String fragmentShader, boolean raw) {
        String vs = raw ? vertexShader : decode(vertexShader);
        String fs = raw ? fragmentShader : decode(fragmentShader);
        program = GlUtils.createProgram(vs, fs);
        programId = program;
    }

    /** Source of a shader shipped as an asset named by its hash ("" when missing: the default shader is used). */
    public static String decode(String name) {
        return GlUtils.loadShader(name);
    }

    /**
     * This and decodeShader are aliases of decode.
     */
    public static String decrypt(String name) {
        return decode(name);
    }

    public static String decodeShader(String name) {
        return decode(name);
    }

    public void setMatrices(float[] vertexMatrix, float[] textureMatrix) {
        this.vertexMatrix = vertexMatrix == null ? GlUtils.IDENTITY_MATRIX : vertexMatrix;
        this.textureMatrix = textureMatrix == null ? GlUtils.IDENTITY_MATRIX : textureMatrix;
    }

    public void setVertexBuffer(FloatBuffer vertexBuffer) {
        this.vertexBuffer = vertexBuffer == null ? GlUtils.vertexBuffer : vertexBuffer;
    }

    public void setTextureBuffer(FloatBuffer textureBuffer) {
        this.textureBuffer = textureBuffer == null ? GlUtils.textureBuffer : textureBuffer;
    }

    protected int uniform(String name) {
        // Returns -1 for a name that is not an active uniform of the program.
        return GLES20.glGetUniformLocation(programId, name);
    }

    /** type is the GLSL uniform kind: 1f, 2f, 3f, 4f, 1i, 1fv, 2fv, 3fv, 4fv, mat3, mat4. */
    public void setUniform(String name, String type, float... values) {
        // Each call makes the program current, so uniforms can be set before draw in any order.
        GLES20.glUseProgram(programId);
        int loc = uniform(name);
        // A name the program does not have is skipped without error.
        if (loc < 0) {
            return;
        }
        // Too few values for the chosen type throw ArrayIndexOutOfBoundsException.
        switch (type) {
            case "1i":
                // The float is truncated to an int, so 2.9 becomes 2.
                GLES20.glUniform1i(loc, (int) values[0]);
                break;
            case "1f":
                GLES20.glUniform1f(loc, values[0]);
                break;
            case "2f":
                GLES20.glUniform2f(loc, values[0], values[1]);
                break;
            case "3f":
                GLES20.glUniform3f(loc, values[0], values[1], values[2]);
                break;
            case "4f":
                GLES20.glUniform4f(loc, values[0], values[1], values[2], values[3]);
                break;
            case "2fv":
                // Vector counts are the length divided by the width, with any remainder dropped: 7
                // floats upload 3 vec2 values.
                GLES20.glUniform2fv(loc, values.length / 2, values, 0);
                break;
            case "3fv":
                GLES20.glUniform3fv(loc, values.length / 3, values, 0);
                break;
            case "4fv":
                GLES20.glUniform4fv(loc, values.length / 4, values, 0);
                break;
            case "mat3":
                // Matrix cases need 9 or 16 values and read them column by column, since transpose
                // is false.
                GLES20.glUniformMatrix3fv(loc, 1, false, values, 0);
                break;
            case "mat4":
                GLES20.glUniformMatrix4fv(loc, 1, false, values, 0);
                break;
            default:
                // Any other type string, 1fv included, uploads all values as a float array.
                GLES20.glUniform1fv(loc, values.length, values, 0);
                break;
        }
    }

    public void setTextureUniform(String name, int texture, int unit) {
        GLES20.glUseProgram(programId);
        // This unit stays active after the call.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // GL ignores a location of -1, so a sampler name the program lacks still binds the texture
        // but sets no uniform.
        GLES20.glUniform1i(uniform(name), unit);
        textureUnits = Math.max(textureUnits, unit + 1);
    }

    public void setTexture(String name, int texture, int unit) {
        setTextureUniform(name, texture, unit);
    }

    public void bindTexture(String name, int texture, int unit) {
        setTextureUniform(name, texture, unit);
    }

    /** Draws the quad with the uniforms set so far. */
    public void draw() {
        GLES20.glUseProgram(programId);
        int position = GLES20.glGetAttribLocation(programId, "position");
        int texCoord = GLES20.glGetAttribLocation(programId, "aTextureCoord");
        GLES20.glUniformMatrix4fv(uniform("vertexMatrix"), 1, false, vertexMatrix, 0);
        GLES20.glUniformMatrix4fv(uniform("textureMatrix"), 1, false, textureMatrix, 0);
        // GL reads the client buffers from their current position, so both are rewound first.
        vertexBuffer.position(0);
        textureBuffer.position(0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        // Two floats per vertex, so a buffer of 8 floats draws a 4-vertex strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer.capacity() / 2);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // Unbinds from the highest recorded unit down, which leaves unit 0 active.
        for (int i = textureUnits - 1; i >= 0; i--) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        textureUnits = 0;
    }

    /** Draws texture through the program (sampler inputImageTexture). */
    public void drawTexture(int texture) {
        setTextureUniform("inputImageTexture", texture, 0);
        draw();
    }

    public void release() {
        // Guarded, so a second release does nothing.
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
            program = 0;
        }
    }

    public void destroy() {
        release();
    }

    public void releaseProgram() {
        release();
    }
}
