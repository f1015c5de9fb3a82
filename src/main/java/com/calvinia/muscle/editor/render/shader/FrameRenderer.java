package com.calvinia.muscle.editor.render.shader;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.render.filter.GlFilter;

import java.nio.FloatBuffer;

/** Draws a texture over a quad into the bound framebuffer, with vertex and texture matrices. */
public class FrameRenderer extends GlFilter {
    private final float[] clearColor = new float[4];
    /**
     * Once set, it stays true, so every later draw clears to clearColor first.
     */
    private boolean clear;

    public FrameRenderer() {
        super();
    }

    protected FrameRenderer(String fragmentShader) {
        super(fragmentShader);
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
        clear = true;
    }

    /** Quad corners (x, y) * 4 in clip space, triangle-strip order. */
    public void setVertexCoords(float[] coords) {
        setVertexBuffer(coords == null ? null : GlUtils.createFloatBuffer(coords));
    }

    public void setTexCoords(float[] coords) {
        setTextureBuffer(coords == null ? null : GlUtils.createFloatBuffer(coords));
    }

    /** Texture sub-rect (0..1 units) to draw. */
    public void setTextureRect(RectF rect) {
        // The order left-top, right-top, left-bottom, right-bottom matches the strip order of
        // setVertexCoords.
        setTexCoords(new float[]{rect.left, rect.top, rect.right, rect.top, rect.left, rect.bottom, rect.right, rect.bottom});
    }

    /**
     * Draws texture; null matrices mean identity. An 8-value array as vertex argument gives the quad corners
     * for this draw instead of a matrix, as an 8-value texture argument gives its texture coordinates.
     */
    public void draw(int texture, float[] vertexMatrix, float[] textureMatrix) {
        // Saved so that 8-value overrides apply to this draw only and the stored quad and
        // coordinates come back afterwards.
        FloatBuffer vertices = vertexBuffer;
        FloatBuffer texCoords = textureBuffer;
        // Length 8 means corners, not a matrix. Any other length is passed to setMatrices as it
        // is.
        if (vertexMatrix != null && vertexMatrix.length == 8) {
            setVertexCoords(vertexMatrix);
            vertexMatrix = null;
        }
        if (textureMatrix != null && textureMatrix.length == 8) {
            setTexCoords(textureMatrix);
            textureMatrix = null;
        }
        if (clear) {
            GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        setMatrices(vertexMatrix, textureMatrix);
        drawTexture(texture);
        vertexBuffer = vertices;
        textureBuffer = texCoords;
    }

    /** Draws with alpha blending when blend is set; clearFirst clears the target first. */
    public void draw(int texture, float[] vertexMatrix, float[] textureMatrix, boolean clearFirst, boolean blend) {
        // This clears to transparent black whatever the clear colour is. With setClearColor also
        // set, the target is cleared twice.
        if (clearFirst) {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // Source colour is added unscaled, so the texture is taken as premultiplied by alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        draw(texture, vertexMatrix, textureMatrix);
        if (blend) {
            // GL_BLEND is left off afterwards, even if it was on before this call.
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
