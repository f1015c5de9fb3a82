// Stand-in for the native FaceMorph library (libfacemorph): the contour of the mask's white region, as result.length / 2
// points (x, y) in pixels on the ellipse inside that region's box; an empty mask leaves the result untouched.
package com.prilaren.opencv;

import android.graphics.Bitmap;
import android.graphics.Color;

public class FaceMorph {

    public static void nativeGetContours2(Bitmap bitmap, int width, int height, int pixelFormat, float[] result) {
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Color.red(pixels[y * width + x]) > 127) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return;
        }
        int count = result.length / 2;
        for (int i = 0; i < count; i++) {
            double a = Math.PI * 2 * i / count;
            result[i * 2] = (left + right) / 2f + (right - left) / 2f * (float) Math.cos(a);
            result[i * 2 + 1] = (top + bottom) / 2f + (bottom - top) / 2f * (float) Math.sin(a);
        }
    }
}
