// Stand-in for the native FaceMorph library (libfacemorph): contour detection leaves the result untouched.
package com.prilaren.opencv;

import android.graphics.Bitmap;

public class FaceMorph {

    public static void nativeGetContours2(Bitmap bitmap, int width, int height, int pixelFormat, float[] result) {
    }
}
