/*
 * Vector add, subtract and scale delegate to PointMath and return new points; length computes the
 * magnitude directly with Math.hypot.
 */
package com.calvinia.muscle.editor.bezier;

import android.graphics.PointF;

public final class VectorMath {
    private VectorMath() {
    }

    public static PointF add(PointF a, PointF b) {
        return PointMath.add(a, b);
    }

    public static PointF subtract(PointF a, PointF b) {
        return PointMath.subtract(a, b);
    }

    public static PointF scale(PointF v, float factor) {
        return PointMath.scale(v, factor);
    }

    public static float length(PointF v) {
        return (float) Math.hypot(v.x, v.y);
    }
}
