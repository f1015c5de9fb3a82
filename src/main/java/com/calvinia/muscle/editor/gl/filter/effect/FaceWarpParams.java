/*
 * Holds a triangle mesh as direct buffers and draws a texture over it with the GlFilter program
 * into the bound framebuffer. Both setVertices (or setPositions) and setUvs must be called before
 * draw does anything. Indices are optional; when set, drawing switches from consecutive triangles
 * to indexed ones. The mesh bounds are computed whenever the vertices are set.
 */
package com.calvinia.muscle.editor.gl.filter.effect;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.render.filter.GlFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/** Draws a texture over a triangle mesh (clip-space positions, texture coordinates, optional indices). */
public class FaceWarpParams extends GlFilter {
    private FloatBuffer positions;
    private FloatBuffer uvs;
    private ShortBuffer indices;
    private int vertexCount;
    private int indexCount;
    /**
     * Updated in place by setVertices, and getBounds hands out this same instance.
     */
    private final RectF bounds = new RectF(0f, 0f, 1f, 1f);

    public void setVertices(float[] vertices) {
        positions = GlUtils.createFloatBuffer(vertices);
        // Two floats per vertex, so an odd trailing value is not counted.
        vertexCount = vertices.length / 2;
        // With an empty array these start values are never replaced, so the bounds come out
        // inverted: left 1 and right 0.
        float minX = 1f, minY = 1f, maxX = -1f, maxY = -1f;
        for (int i = 0; i + 1 < vertices.length; i += 2) {
            minX = Math.min(minX, vertices[i]);
            maxX = Math.max(maxX, vertices[i]);
            minY = Math.min(minY, vertices[i + 1]);
            maxY = Math.max(maxY, vertices[i + 1]);
        }
        // Maps clip space -1..1 to 0..1, so vertices spanning x -0.5..0.5 give left 0.25 and right
        // 0.75.
        bounds.set((minX + 1f) / 2f, (minY + 1f) / 2f, (maxX + 1f) / 2f, (maxY + 1f) / 2f);
    }

    /** Bounds of the mesh in 0..1 texture units. */
    public RectF getBounds() {
        return bounds;
    }

    public void setPositions(float[] vertices) {
        setVertices(vertices);
    }

    public void setUvs(float[] coords) {
        uvs = GlUtils.createFloatBuffer(coords);
    }

    public void setTexCoords(float[] coords) {
        setUvs(coords);
    }

    public void setTextureCoords(float[] coords) {
        setUvs(coords);
    }

    /**
     * null drops the indices, and draw then falls back to glDrawArrays over all vertices.
     */
    public void setIndices(short[] data) {
        if (data == null) {
            indices = null;
            indexCount = 0;
            return;
        }
        // Uses two bytes per short in native order. The position is reset to 0 after the put so GL
        // reads from the first index, and GL_UNSIGNED_SHORT limits indices to 0..65535.
        indices = ByteBuffer.allocateDirect(data.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(data).position(0);
        indexCount = data.length;
    }

    public void setTriangleIndices(short[] data) {
        setIndices(data);
    }

    /** Draws texture over the mesh into the bound framebuffer, transformed by matrix (null = identity). */
    public void draw(int texture, float[] matrix) {
        // Nothing is drawn until both positions and texture coordinates are set.
        if (positions == null || uvs == null) {
            return;
        }
        GLES20.glUseProgram(programId);
        setTextureUniform("inputImageTexture", texture, 0);
        int position = GLES20.glGetAttribLocation(programId, "position");
        int texCoord = GLES20.glGetAttribLocation(programId, "aTextureCoord");
        // The texture matrix is always identity, so the uvs are used exactly as given.
        GLES20.glUniformMatrix4fv(uniform("vertexMatrix"), 1, false, matrix == null ? GlUtils.IDENTITY_MATRIX : matrix, 0);
        GLES20.glUniformMatrix4fv(uniform("textureMatrix"), 1, false, GlUtils.IDENTITY_MATRIX, 0);
        // Both buffers are rewound because glVertexAttribPointer reads from each buffer's current
        // position.
        positions.position(0);
        uvs.position(0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, uvs);
        if (indices != null) {
            indices.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indices);
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        }
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void draw(int texture) {
        draw(texture, null);
    }

    /** Draws a mask texture over the mesh with the given sampling. */
    public void drawMask(int texture, GLTexture.SamplingParams sampling) {
        // The sampling parameters are set on the texture object itself, so they stay in effect for
        // later uses of that texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, sampling.minFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, sampling.magFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, sampling.wrapS);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, sampling.wrapT);
        draw(texture, null);
    }
}
