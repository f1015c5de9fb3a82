/*
 * Draws one full-quad pass with a shader pair, building the shader program lazily on the first
 * draw so construction creates no GL program. Each draw selects the program and optionally clears.
 * It then points the position and texture-coordinate attributes at the shared default buffers and
 * lets the listener and the subclass hook set uniforms or textures. Last, it draws a four-vertex
 * triangle strip.
 */
package com.calvinia.muscle.editor.gpu;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.RectF;
import android.opengl.GLES20;


import java.nio.FloatBuffer;

public class ImageFilter {
    /**
     * Controls only whether draw clears the target first; the quad is drawn either way.
     */
    public boolean enabled = true;

    private final String vertexShader;
    private final String fragmentShader;
    protected ShaderProgram program;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureCoordBuffer;
    public ImageFilter.Listener listener;

    public ImageFilter(String vertexShader, String fragmentShader) {
        this(vertexShader, fragmentShader, false);
    }

    public void draw()
    {
        ensureProgram();

        program.use();
        if (enabled) {
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        program.setAttribPointer("position", 2, GLES20.GL_FLOAT, vertexBuffer);
        program.setAttribPointer("inputTextureCoordinate", 2, GLES20.GL_FLOAT, textureCoordBuffer);
        if (listener != null) {
            listener.onProgramReady(program);
        }

        // Hook for subclasses that runs after the listener, so a subclass can overwrite what the
        // listener set.
        onBeforeDraw();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    protected void ensureProgram() {
        if (program == null) {
            program = new ShaderProgram(vertexShader, fragmentShader);
        }
    }

    protected void onBeforeDraw() {
    }

    /**
     * After destroy, the next draw compiles a fresh program through ensureProgram.
     */
    public void destroy() {
        if (program != null) {
            program.release();
            program = null;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shader text is resolved here, but compiling waits until draw.
     */
    public ImageFilter(String vertexShader, String fragmentShader, boolean raw) {
        vertexBuffer = GlUtils.defaultVertexBuffer;
        textureCoordBuffer = GlUtils.defaultTextureCoordBuffer;
        new RectF(0, 0, 1f, 1f);
        // raw: the arguments are already shader sources
        if (raw) {
            this.vertexShader = vertexShader;
            this.fragmentShader = fragmentShader;
        } else {
            this.vertexShader = GlUtils.loadShader(vertexShader);
            this.fragmentShader = GlUtils.loadShader(fragmentShader);
        }
    }

    public interface Listener {
        void onProgramReady(ShaderProgram program);
    }

}
