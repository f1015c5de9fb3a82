/*
 * Holds one mesh as triangle indices, vertex positions and texture coordinates. The setters store
 * the given arrays by reference, and the getters return them as stored, with no copy and no check
 * of lengths.
 */
package com.calvinia.muscle.editor.geometry;

public class FaceMesh {
    private short[] triangleIndices;
    private float[] positions;
    private float[] textureCoords;

    public short[] getTriangleIndices() {
        return triangleIndices;
    }

    public float[] getPositions() {
        return positions;
    }

    public float[] getTextureCoords() {
        return textureCoords;
    }

    public void setTriangleIndices(short[] triangleIndices) {
        this.triangleIndices = triangleIndices;
    }

    public void setPositions(float[] positions) {
        this.positions = positions;
    }

    public void setTextureCoords(float[] textureCoords) {
        this.textureCoords = textureCoords;
    }
}
