package com.calvinia.muscle.editor.util;

import android.graphics.RectF;

public final class GeometryUtils {
    private static final float EPSILON = 1.0E-6f;

    private GeometryUtils() {
    }

    public static boolean isApproxEqual(float a, float b) {
        return Math.abs(a - b) < EPSILON;
    }

    public static boolean isNotApproxEqual(float a, float b) {
        return !isApproxEqual(a, b);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /** Largest rect of the given aspect ratio (width / height) centred in width x height. */
    public static RectF fitRect(float width, float height, float aspect) {
        float w = width;
        float h = height;
        // There is no tolerance here. Example: 400 x 300 with aspect 1 gives (50, 0, 350, 300).
        if (w / h > aspect) {
            w = h * aspect;
        } else {
            h = w / aspect;
        }
        float left = (width - w) / 2f;
        float top = (height - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    /** Maps a rect given in 0..1 units of base into base's coordinates. */
    public static RectF mapRect(RectF rect, RectF base) {
        // Example: (0.5, 0, 1, 0.5) in base (100, 100, 300, 200) gives (200, 100, 300, 150).
        return new RectF(base.left + rect.left * base.width(), base.top + rect.top * base.height(),
                base.left + rect.right * base.width(), base.top + rect.bottom * base.height());
    }
}
