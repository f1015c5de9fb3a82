/*
 * Converts normalized landmark coordinates stored in a flat float array into pixel points, and
 * derives one torso point from them.
 */
package com.calvinia.muscle.editor.util;

import android.graphics.PointF;

import com.calvinia.muscle.editor.bezier.PointMath;

public class LandmarkUtils {

    public static PointF getLandmarkPoint(float f[], int i, int i2, int i3, int i4) {
        // Each group takes 34 floats (17 x/y pairs), so group 0, point 6 reads f[12] and f[13]; x
        // is scaled by i3 and y by i4.
        int q = (i * 34) + (i2 * 2);
        return new PointF(f[q] * ((float) i3), f[q + 1] * ((float) i4));
    }

    public static PointF computeMidPoint(float[] allLandmarks, int width, int height) {
        // Returns null unless there are more than 34 values and the leading one is positive. That
        // leading value is then dropped, so index 0 of landmarks is the first x.
        if (allLandmarks != null && allLandmarks.length > 34) {
            if (allLandmarks[0] > 0) {
                float[] landmarks = new float[allLandmarks.length - 1];
                System.arraycopy(allLandmarks, 1, landmarks, 0, landmarks.length);
                PointF shoulder = PointMath.interpolate(getLandmarkPoint(landmarks, 0, 6, width, height), getLandmarkPoint(landmarks, 0, 5, width, height), 0.5f);
                PointF hip = PointMath.interpolate(getLandmarkPoint(landmarks, 0, 12, width, height), getLandmarkPoint(landmarks, 0, 11, width, height), 0.5f);
                // Pairs 5/6 and 11/12 are each interpolated at 0.5, and the two results are
                // combined at 0.191.
                return PointMath.interpolate(hip, shoulder, 0.191f);
            }
        }
        return null;
    }
}
