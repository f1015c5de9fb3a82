/*
 * Small numeric helpers: a width and height for a target pixel area and aspect ratio, and float
 * max, min and clamp.
 */
package app.media.util;

import image.model.Size2;

public final class MathUtils {
    public static Size2 createSize(int area, double aspect) {
        Size2 thumbSize = new Size2();
        computeSize(thumbSize, area, aspect);
        return thumbSize;
    }

    public static void computeSize(Size2 thumbSize, int area, double aspect) {
        // Solves w*h = area with w/h = aspect, truncating both. For area 10000 and aspect 1.5:
        // height = (int) sqrt(6666.7) = 81 and width = (int) 121.5 = 121, so the product of 9801
        // falls slightly under the area.
        int height = (int) Math.sqrt(((double) area) / aspect);
        thumbSize.height = height;
        thumbSize.width = (int) (((double) height) * aspect);
    }

    public static float max(float... eles) {
        // A null or empty argument list throws instead of returning a default.
        if (eles == null || eles.length <= 0) {
            throw new IllegalArgumentException("eles empty");
        }
        float max = eles[0];
        int length = eles.length;
        for (int i = 1; i < length; i++) {
            if (eles[i] > max) {
                max = eles[i];
            }
        }
        return max;
    }

    public static float min(float... eles) {
        if (eles == null || eles.length <= 0) {
            throw new IllegalArgumentException("eles empty");
        }
        float min = eles[0];
        int length = eles.length;
        for (int i = 1; i < length; i++) {
            if (eles[i] < min) {
                min = eles[i];
            }
        }
        return min;
    }

    /**
     * Does not check that min <= max; a NaN value passes through unchanged because both
     * comparisons are false.
     */
    public static float clamp(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
}
