/*
 * Builds a grid of quads over a face in GL clip space, with texture coordinates running 0..1
 * across it. buildMesh takes the landmarks' bounding box, converts it to 0..1 image units when the
 * values look like pixels, widens it by margins, and then fills vertices, uvs and triangle
 * indices. copyMesh gives an independent copy that can be edited.
 */
package com.calvinia.muscle.editor.bezier;

import android.graphics.RectF;

/**
 * Mesh over a face for the face passes: a grid over the face bounds (taken from the 106 landmarks, enlarged a
 * little) with clip-space positions and 0..1 texture coordinates of the face masks.
 */
public final class FaceMeshHelper {
    /**
     * Four cells per side need five vertices per row and column, 25 in all.
     */
    private static final int GRID = 4;
    private static final float MARGIN = 0.15f;

    private FaceMeshHelper() {
    }

    public static class MeshData {
        public float[] vertices;
        public float[] uvs;
        public short[] indices;
        /** Face bounds in 0..1 image units. */
        public RectF bounds;
        public float scaleX;
        public float scaleY;
    }

    /** landmarks: 106 (x, y) points, in pixels of width x height or in 0..1 units; rect is the detector's face box. */
    public static MeshData buildMesh(float[] landmarks, float[] rect, int width, int height) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < landmarks.length; i += 2) {
            minX = Math.min(minX, landmarks[i]);
            maxX = Math.max(maxX, landmarks[i]);
            minY = Math.min(minY, landmarks[i + 1]);
            maxY = Math.max(maxY, landmarks[i + 1]);
        }
        // Any coordinate above 1.5 is taken as pixel input, so the box is divided by the image
        // size; x 500 on a 720-wide image becomes about 0.69.
        if (maxX > 1.5f || maxY > 1.5f) {
            minX /= width;
            maxX /= width;
            minY /= height;
            maxY /= height;
        }
        float mx = (maxX - minX) * MARGIN;
        float my = (maxY - minY) * MARGIN;
        // Landmarks spanning x 0.4..0.6 and y 0.3..0.7 give mx 0.03 and my 0.06, and so bounds
        // 0.37, 0.18, 0.63, 0.76, with double the margin above.
        RectF bounds = new RectF(minX - mx, minY - my * 2f, maxX + mx, maxY + my);
        MeshData mesh = new MeshData();
        mesh.bounds = bounds;
        mesh.scaleX = bounds.width();
        mesh.scaleY = bounds.height();
        int n = GRID + 1;
        mesh.vertices = new float[n * n * 2];
        mesh.uvs = new float[n * n * 2];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int k = (j * n + i) * 2;
                float u = (float) i / GRID;
                float v = (float) j / GRID;
                mesh.uvs[k] = u;
                mesh.uvs[k + 1] = v;
                // Maps 0..1 image units to clip space -1..1 without a y flip, so the top of the
                // image lands at -1.
                mesh.vertices[k] = (bounds.left + u * bounds.width()) * 2f - 1f;
                mesh.vertices[k + 1] = (bounds.top + v * bounds.height()) * 2f - 1f;
            }
        }
        mesh.indices = new short[GRID * GRID * 6];
        int p = 0;
        for (int j = 0; j < GRID; j++) {
            for (int i = 0; i < GRID; i++) {
                // For each cell, a is its top-left vertex, b the one to its right, c the one below
                // a and d the one below b; triangles a-b-c and b-d-c cover the cell, 96 indices in
                // all.
                short a = (short) (j * n + i);
                short b = (short) (a + 1);
                short c = (short) (a + n);
                short d = (short) (c + 1);
                mesh.indices[p++] = a;
                mesh.indices[p++] = b;
                mesh.indices[p++] = c;
                mesh.indices[p++] = b;
                mesh.indices[p++] = d;
                mesh.indices[p++] = c;
            }
        }
        return mesh;
    }

    public static MeshData copyMesh(MeshData source) {
        MeshData copy = new MeshData();
        // Arrays and bounds are cloned, so edits to the copy leave the source mesh untouched.
        copy.vertices = source.vertices.clone();
        copy.uvs = source.uvs.clone();
        copy.indices = source.indices.clone();
        copy.bounds = new RectF(source.bounds);
        copy.scaleX = source.scaleX;
        copy.scaleY = source.scaleY;
        return copy;
    }
}
