/*
 * Float helpers with a 1e-5 tolerance, plus two aspect-preserving fit routines that write into
 * arrays the caller supplies.
 */
package com.calvinia.muscle.editor.util;

public class MathUtils {

    private static final float EPSILON = 0.00001f;

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * The argument order differs from FloatUtils.lerp: here t comes last.
     */
    public static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    public static boolean isNonZero(float value) {
        return Math.abs(value) > EPSILON;
    }

    /**
     * The tolerance is inclusive, so a difference of exactly EPSILON still counts as equal, unlike
     * isNonZero's strict test.
     */
    public static boolean isEqual(float a, float b) {
        return Math.abs(a - b) <= EPSILON;
    }

    public static boolean arraysEqual(float[] a, float[] b) {
        // If either array is null or the lengths differ, the result is true only when both are the
        // same reference, such as both null.
        if (a == null || b == null || a.length != b.length) return a == b;
        for (int i = 0; i < a.length; i++) {
            if (!isEqual(a[i], b[i])) return false;
        }
        return true;
    }

    /**
     * 按比例缩放 width x height 到 maxSize {w, h} 之内，结果写入 out {w, h}
     */
    public static void fitSize(float width, float height, float[] maxSize, float[] out) {
        // The scale may exceed 1, so small sizes are enlarged: 100 x 50 into {400, 400} gives
        // scale 4 and 400 x 200.
        float scale = Math.min(maxSize[0] / width, maxSize[1] / height);
        out[0] = width * scale;
        out[1] = height * scale;
    }

    /**
     * 按比例把 width x height 居中放入 rect {x, y, w, h}，结果写入 out {x, y, w, h}
     */
    public static void fitRect(float width, float height, float[] rect, float[] out) {
        float x = rect[0], y = rect[1], w = rect[2], h = rect[3];
        // Example: 200 x 100 into {0, 0, 100, 100} gives scale 0.5 and a size of 100 x 50, placed
        // at x = 0, y = 25.
        float scale = Math.min(w / width, h / height);
        float fw = width * scale;
        float fh = height * scale;
        out[0] = x + (w - fw) * 0.5f;
        out[1] = y + (h - fh) * 0.5f;
        out[2] = fw;
        out[3] = fh;
    }
}
