/*
 * Builds a half-ellipse of points from landmark coordinates. createCurve reads landmarks 0, 16,
 * 32, 33 and 42 and pads the chord ends by 5. buildArc samples the arc along that chord, with a
 * height set by landmark 16, then moves it onto the chord with a matrix.
 */
package com.calvinia.muscle.editor.bezier;

import android.graphics.Matrix;

import org.opencv.core.Point;

/**
 * Constructing the arc curve from landmark points.
 */
public class CurveGenerator {

    public static float[] createDefaultCurve(float[] points) {
        return createSteppedCurve(points, 1, 1, 5);
    }

    public static float[] createScaledCurve(float[] points, int width, int height) {
        return createCurve(points, width, height, 5, 1.f, 1.f, 0.f);
    }

    public static float[] createSteppedCurve(float[] points, int width, int height, int stepSize) {
        return createCurve(points, width, height, stepSize, 1.f, 1.f, 0.f);
    }

    public static float[] createCurve(float[] basePoints, int width, int height, int stepSize,
                                      float scaleX, float scaleY, float offset) {


        // Flat index 2k holds landmark k's x, so indices 0, 64, 32, 66 and 84 read landmarks 0,
        // 32, 16, 33 and 42. A width and height of 1 leave them as given.
        Point startLeft = new Point(basePoints[0] * width, basePoints[1] * height);
        Point endLeft = new Point(basePoints[64] * width, basePoints[65] * height);
        Point middleLeft = new Point(basePoints[32] * width, basePoints[33] * height);

        Point startRight = new Point(basePoints[66] * width, basePoints[67] * height);
        Point endRight = new Point(basePoints[84] * width, basePoints[85] * height);

        double padding = 5.0f;
        // pad the arc end points by a fixed margin
        endLeft.x = Math.max(endLeft.x, endRight.x) + padding;
        endLeft.y = Math.min(endLeft.y, endRight.y) - padding;
        startLeft.x = Math.min(startLeft.x, startRight.x) - padding;
        startLeft.y = Math.min(startLeft.y,  startRight.y) - padding;

        return buildArc(startLeft, endLeft, middleLeft, stepSize, scaleX, scaleY, offset);
    }

    private static int angleBetween(Point point1, Point point2) {
        // an angle to use as rotation
        Point diff = PointMath.subtract(point2, point1);
        int angle = 0;
        if (diff.y != 0.0 || diff.x != 0.0)
            angle = (int) Math.round(Math.atan2(diff.y, diff.x) * 180 / Math.PI);
        return angle;
    }

    private static float[] buildArc(Point startPoint, Point endPoint, Point yPoint, float stepsSize, float scaleX, float scaleY, float offset) {
        // mid point of line
        Point midPoint = PointMath.midpoint(startPoint, endPoint);

        double angle = angleBetween(startPoint, endPoint);
        double width = (PointMath.length(PointMath.subtract(endPoint, startPoint)) / 2) * scaleX;//half of middle point to left/right point
        // One semi-axis is half the chord length × scaleX, and the other is 3/7 of the distance
        // from the midpoint to landmark 16 × scaleY.
        double height = 3 * PointMath.length(PointMath.subtract(midPoint, yPoint)) / 7 * scaleY;


        Matrix matrix = new Matrix();
        matrix.postTranslate((float)midPoint.x, (float)midPoint.y);
        // The points are built around the origin, so translating to the midpoint and then rotating
        // about it lays the arc on the chord.
        matrix.postRotate((float)angle, (float) midPoint.x, (float) midPoint.y);

        // build a curve on an angle
        int arc = 180;
        // With stepsSize 5 this gives 37 points: x runs from −width to +width, and y is 0 at both
        // ends and −height at index 18.
        int sidePoints = (int) (arc / stepsSize) + 1;
        float[] arrPoints = new float[sidePoints * 2];
        int degrees = 0;

        float preArcValue = (float) (offset * height);
        for (int i = 0; i < sidePoints; i++) {
            int x = Math.abs(i - sidePoints / 2);
            // quadratic falloff from the middle of the arc
            float magic = (float) (Math.pow((float) x / sidePoints, 2) * preArcValue);
            arrPoints[i * 2] = (float) (width * Math.cos((degrees + 180) * Math.PI / 180));
            arrPoints[i * 2 + 1] = (float) (height * Math.sin((degrees + 180) * Math.PI / 180)) - magic;
            degrees += stepsSize;
        }

        matrix.mapPoints(arrPoints);

        return arrPoints;
    }
}
