/*
 * Base class for full-screen shader passes. A subclass constructor passes fragment shader text to
 * initWithFragmentShader, which compiles it with a fixed vertex shader and then calls the
 * overridable bindLocations. draw activates the program, feeds the shared quad and identity
 * matrices, calls the beforeDraw hook for subclass uniforms, binds the textures to units in array
 * order, draws, then resets state. release deletes the program.
 */
package com.calvinia.muscle.editor.effect;

import android.opengl.GLES20;
import android.util.Log;
import com.calvinia.muscle.editor.gl.GlUtils;

public class GlFilter {

    //着色器程序
    protected int program = -1;

    //vec4
    public int positionLoc;
    //vec2
    public int texCoordLoc;
    /**
     * Filled by subclasses in bindLocations. draw indexes it by texture position, so the texture
     * array passed to draw must not be longer.
     */
    public int[] textureLocs;
    //mat4
    public int textureMatrixLoc;
    public int vertexMatrixLoc;

    /**
     * Prefixes the name with "tmp/" and reads that asset's text through GlUtils.
     */
    protected static String loadTmpResource(String url) {
        return GlUtils.readAssetText("tmp/" + url);
    }

    /**
     * @param fragmentShader 片元着色器内容
     */
    public void initWithFragmentShader(String fragmentShader) {
        // Attribute and uniform names here must match the lookups in bindLocations. Both matrices
        // receive the identity matrix in draw, so positions and texture coordinates pass through
        // unchanged.
        String vertexShader = ""
                + "precision highp float;\n"
                + "attribute vec4 aPosition;\n"
                + "attribute vec2 aTexCoord;\n"
                + "varying vec2 textureCoordinate;\n"

                + "uniform mat4 vertexMatrix;\n"
                + "uniform mat4 textureMatrix;\n"

                + "void main()\n"
                + "{\n"
                + "    gl_Position = vertexMatrix * aPosition;\n"
                + "    textureCoordinate = (textureMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;"
                + "}";
        createProgram(vertexShader, fragmentShader);
    }

    /**
     * @param vertexShader   顶点着色器内容
     * @param fragmentShader 片元着色器内容
     */
    public void createProgram(String vertexShader, String fragmentShader) {
        // bindLocations runs right after linking and is overridden by subclasses, so their uniform
        // lookups happen during their own constructor, after the program exists.
        program = GlUtils.createProgram(vertexShader, fragmentShader);
        bindLocations();
    }

    public void draw(int[] textures) {
        //激活着色器程序
        GLES20.glUseProgram(program);
        //根据位置句柄定位我们传输数据的角色，并启用
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, GlUtils.vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, GlUtils.textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        //传入表面变换矩阵
        GLES20.glUniformMatrix4fv(vertexMatrixLoc, 1, false, GlUtils.identityMatrix, 0);
        GLES20.glUniformMatrix4fv(textureMatrixLoc, 1, false, GlUtils.identityMatrix, 0);
        //传入数据到着色器
        beforeDraw();
        //传入贴图数据
        if (textures != null) {
            for (int i = 0; i < textures.length; i++) {
                // Texture i goes to unit i and sampler uniform i, so the array order sets which
                // input each shader sampler reads.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                GLES20.glUniform1i(textureLocs[i], i);
            }
        }
        //执行绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        //关闭句柄
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        // Only the texture on the last active unit is unbound, and the active unit is left at that
        // index.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        afterDraw();
        //关闭程序
        GLES20.glUseProgram(0);
    }

    protected void bindLocations() {
        // Returns -1 for a name that is not an active attribute or uniform in the linked program.
        // Subclasses call this first, then add their own locations.
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureMatrixLoc = GLES20.glGetUniformLocation(program, "textureMatrix");
        vertexMatrixLoc = GLES20.glGetUniformLocation(program, "vertexMatrix");
    }

    /**
     * Deletes only the program and does not touch the textures or framebuffers used by the caller.
     */
    public void release() {
        if (program != -1) {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
    }

    //绘制完成后调用
    public void afterDraw() {

    }

    //绘制前调用，供子类传入uniform数据
    public void beforeDraw() {

    }

    /**
     * Looks up the location on every call, so the program must be in use, as it is inside
     * beforeDraw. Names that are not active uniforms are logged and skipped.
     */
    public void setFloat(String name, float value) {
        int loc = GLES20.glGetUniformLocation(program, name);
        if (loc < 0) {
            Log.e("BokehBaseFilter", "setFloat: can't find loc: " + name + " " + this.getClass().getSimpleName());
            return;
        }
        GLES20.glUniform1f(loc, value);
    }

    /**
     * Same lookup and skip behavior as setFloat, but uploads two floats as a vec2 uniform.
     */
    public void setFloat2(String name, float value1, float value2) {
        int loc = GLES20.glGetUniformLocation(program, name);
        if (loc < 0) {
            Log.e("BokehBaseFilter", "setFloat2: can't find loc: " + name + " " + this.getClass().getSimpleName());
            return;
        }
        GLES20.glUniform2f(loc, value1, value2);
    }
}
