package com.calvinia.muscle.editor.bezier;

import android.graphics.PointF;

/**
 * Thin wrappers over PointMath for the warp code, plus inverseLerp and line offsets.
 */
public final class WarpMath {
    private WarpMath() {
    }

    public static float clamp(float value, float min, float max) {
        return PointMath.clamp(value, min, max);
    }

    public static boolean notEqual(float a, float b) {
        return PointMath.notEqual(a, b);
    }

    public static float lerp(float a, float b, float t) {
        return PointMath.lerp(a, b, t);
    }

    /** Position of value between a and b as a fraction (a -> 0, b -> 1). */
    public static float inverseLerp(float a, float b, float value) {
        // Exact equality gives 0 instead of dividing by zero. A value outside a..b falls outside
        // 0..1, and a=2, b=6, value=3 gives 0.25.
        if (b == a) {
            return 0f;
        }
        return (value - a) / (b - a);
    }

    public static float distance(PointF a, PointF b) {
        return PointMath.distance(a, b);
    }

    public static float signedDistance(PointF p, PointF a, PointF b) {
        return PointMath.signedDistance(p, a, b);
    }

    /**
     * Unsigned distance. For a degenerate segment it is the distance to a.
     */
    public static float distanceToLine(PointF p, PointF a, PointF b) {
        return Math.abs(PointMath.signedDistance(p, a, b));
    }

    public static PointF moveToward(PointF from, PointF to, float distance) {
        return PointMath.moveToward(from, to, distance);
    }

    /** Moves p along the direction a->b by distance. */
    public static PointF offsetAlongLine(PointF p, PointF a, PointF b, float distance) {
        // A degenerate a-b gives a zero direction and leaves p unchanged.
        PointF dir = PointMath.normalize(PointMath.subtract(b, a));
        return new PointF(p.x + dir.x * distance, p.y + dir.y * distance);
    }

    /** Moves p perpendicular to the line a-b by distance, in the sign sense of signedDistance. */
    public static PointF offsetFromLine(PointF p, PointF a, PointF b, float distance) {
        return PointMath.pushAlong(p, a, b, distance);
    }

    public static PointF scaleAround(PointF center, PointF p, float factor) {
        return PointMath.scale(center, p, factor);
    }
}
