/*
 * Static clamping helpers for int and long ranges, plus a float inequality test that treats
 * differences under 1e-6 as equal.
 */
package com.calvinia.muscle.editor.render.filter.base.util;

public final class MathUtil {
    private MathUtil() {
    }

    public static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    public static boolean notEqual(float a, float b) {
        return Math.abs(a - b) >= 1.0E-6f;
    }
}
