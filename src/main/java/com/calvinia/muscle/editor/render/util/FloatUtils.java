/*
 * Float helpers for comparison with a 1e-6 tolerance, clamping, interpolation, distance and
 * aspect-fit rectangles. All the equal and not-equal variants reduce to isApproxEqual, so they
 * share one tolerance.
 */
package com.calvinia.muscle.editor.render.util;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public final class FloatUtils {
    private static final float EPSILON = 1.0E-6f;

    private FloatUtils() {
    }

    public static boolean isApproxEqual(float a, float b) {
        return Math.abs(a - b) < EPSILON;
    }

    public static boolean isSame(float a, float b) {
        return isApproxEqual(a, b);
    }

    public static boolean notEqual(float a, float b) {
        return !isApproxEqual(a, b);
    }

    public static boolean notEquals(float a, float b) {
        return notEqual(a, b);
    }

    public static boolean isNotEqual(float a, float b) {
        return notEqual(a, b);
    }

    public static boolean floatNotEquals(float a, float b) {
        return notEqual(a, b);
    }

    /**
     * When min > max the result is min.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Value between from (t = 0) and to (t = 1). */
    public static float lerp(float t, float from, float to) {
        return from + (to - from) * t;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static float distance(PointF a, PointF b) {
        return distance(a.x, a.y, b.x, b.y);
    }

    /** Largest rect of the given aspect ratio (width / height) centred in width x height. */
    public static RectF fitAspect(int width, int height, float aspect, float epsilon) {
        // Example: 1080 x 1920 with aspect 1 gives a view aspect of 0.5625 < 1, so h = 1080 and
        // the rect is 0, 420, 1080, 1500. Within epsilon of the view's aspect, the full area is
        // kept.
        float w = width;
        float h = height;
        float viewAspect = w / h;
        if (Math.abs(viewAspect - aspect) > epsilon) {
            if (viewAspect > aspect) {
                w = h * aspect;
            } else {
                h = w / aspect;
            }
        }
        float left = (width - w) / 2f;
        float top = (height - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    public static Rect fitRect(int width, int height, float aspect) {
        RectF r = fitAspect(width, height, aspect, EPSILON);
        // Each edge is rounded on its own, so the width can be one pixel off from the exact value.
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /** Rect scaled about the origin by scale. */
    public static RectF scaleRect(RectF rect, float scale) {
        // Edges scale about (0, 0), not about the rect's centre, so the rect's position scales
        // too.
        return new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
    }
}
