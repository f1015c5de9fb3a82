/*
 * Keeps its own copy of one mesh's landmark points and turns it into two coordinate arrays.
 * Centered coordinates map the mesh size onto −1..1 with y negated. Unit coordinates divide by the
 * size with y flipped. setPoints must run first: it copies the points, shifts landmarks 84 to 90
 * and fills both arrays. computeCoords then moves landmarks 84 to 103 by a strength-scaled amount
 * and refreshes only centeredCoords, so uvCoords keep their setPoints values.
 */
package com.calvinia.muscle.editor.bezier;

import android.graphics.PointF;
import android.util.Size;

/**
 * The tool for distortion
 *
 */
public class BodyWarper {
    public float strength = 0f;

    private PointF[] points;
    public float[] centeredCoords;
    public float[] uvCoords;
    public short[] indices;
    private Size size;//mesh size

    /**
     * Replaces landmarks 84 to 90 with points offset by half the landmark 49 to 87 distance, along
     * the angle from landmark 16 to landmark 43.
     */
    private void rotateLimb(PointF[] inputPoints) {
        // arm offset
        float multiple  = .5f;
        float armLength = multiple * PointMath.distance(inputPoints[49], inputPoints[87]);
        float radian = (float) Math.atan2(inputPoints[43].y - inputPoints[16].y, inputPoints[43].x - inputPoints[16].x);

        inputPoints[84] = PointMath.offsetByAngle(inputPoints[84], radian, armLength);
        inputPoints[85] = PointMath.offsetByAngle(inputPoints[85], radian, armLength);
        inputPoints[86] = PointMath.offsetByAngle(inputPoints[86], radian, armLength);
        inputPoints[87] = PointMath.offsetByAngle(inputPoints[87], radian, armLength);
        inputPoints[88] = PointMath.offsetByAngle(inputPoints[88], radian, armLength);
        inputPoints[89] = PointMath.offsetByAngle(inputPoints[89], radian, armLength);
        inputPoints[90] = PointMath.offsetByAngle(inputPoints[90], radian, armLength);
    }

    private void applyStrength(PointF[] inputPoints) {
        if (Math.abs(strength - 0.f) > 0.00001f) {
            float multiple = strength;
            // The offset is 0.4 × strength × (landmark 49 − landmark 87): a strength of 1 and a
            // difference of (100,−50) move each point by (40,−20). The points change in place, so
            // repeated computeCoords calls add up until setPoints copies fresh ones.
            float offsetX = (float)(0.4 * (inputPoints[49].x - inputPoints[87].x)) * multiple;
            float offsetY = (float)(0.4 * (inputPoints[49].y - inputPoints[87].y)) * multiple;
            int[] indices = {84,85,86,87,88,89,90,91,92,93,94,95,96,97,98,99,100,101,102,103};
            for (int i = 0; i < indices.length; i++) {
                int index = indices[i];
                inputPoints[index].x += offsetX;
                inputPoints[index].y += offsetY;
            }
        }
    }

    /**
     * In a 1000×800 mesh, (250,200) becomes (0.25,0.75).
     */
    private PointF toUnitCoord(PointF point, Size size) {
        return new PointF(point.x / size.getWidth(), (size.getHeight() - point.y) / size.getHeight());
    }

    /**
     * The centre maps to 0 and the edges to ±1: (250,200) in a 1000×800 mesh becomes (−0.5,0.5).
     */
    private PointF toCenteredCoord(PointF point, Size size) {
        float centeredX = point.x - size.getWidth() / 2.0f;
        float centeredY = point.y - size.getHeight() / 2.0f;
        return new PointF(centeredX / (size.getWidth() / 2.0f), -centeredY / (size.getHeight() / 2.0f));
    }

    public boolean hasStrength() {
        return Math.abs(strength - 0f) > 0.00001f;
    }

    public void computeCoords() {
        applyStrength(points);
        int count = 0;
        for (PointF point : points) {
            PointF coord = toCenteredCoord(point, size);
            centeredCoords[count * 2] = coord.x;
            centeredCoords[count * 2 + 1] = coord.y;
            count ++;
        }
    }

    public void setIndices(short[] indices) {
        this.indices = indices;
    }

    public void setPoints(PointF[] inputPoints, Size mixSize) {
        // Both arrays are allocated once, sized by the first call, and later calls reuse them with
        // the same point count.
        if (centeredCoords == null) {
            centeredCoords = new float[inputPoints.length * 2];
        }

        if (uvCoords == null) {
            uvCoords = new float[inputPoints.length * 2];
        }

        size = mixSize;
// copy points
        points = new PointF[inputPoints.length];
        for (int i = 0; i < inputPoints.length; i ++) {
            points[i] = new PointF(inputPoints[i].x, inputPoints[i].y);
        }
        rotateLimb(points);
        for (int i = 0; i < points.length; i++) {
            PointF centerCoord = toCenteredCoord(points[i], mixSize);
            PointF uvCoord = toUnitCoord(points[i], mixSize);
            centeredCoords[i * 2] = centerCoord.x; // x
            centeredCoords[i * 2 + 1] = centerCoord.y; // y

            uvCoords[i * 2] = uvCoord.x;
            uvCoords[i * 2 + 1] = uvCoord.y;
        }
    }
}
