/*
 * Static 2D helpers for android PointF and OpenCV Point: clamping, float comparison,
 * interpolation, distances, angles, rotation, offsets and signed distance to a line. Many methods
 * are aliases that delegate to lerp, distance or moveToward, so a change to one of those also
 * changes its aliases. Every PointF result is a new object, and no input is modified.
 */
package com.calvinia.muscle.editor.bezier;

import android.graphics.PointF;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public final class PointMath {
    /**
     * Shared tolerance for nearlyEqual and for the zero-length checks in normalize, signedDistance
     * and projectionRatio.
     */
    private static final float EPSILON = 1.0E-6f;

    private PointMath() {
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static boolean nearlyEqual(float a, float b) {
        return Math.abs(a - b) < EPSILON;
    }

    public static boolean notEqual(float a, float b) {
        return !nearlyEqual(a, b);
    }

    public static float lerp(float a, float b, float t) {
        // t is not clamped: 0 gives a, 1 gives b, and 2 extrapolates to b + (b - a).
        return a + (b - a) * t;
    }

    public static float lerpFloat(float a, float b, float t) {
        return lerp(a, b, t);
    }

    public static float interpolate(float a, float b, float t) {
        return lerp(a, b, t);
    }

    public static PointF lerp(PointF a, PointF b, float t) {
        return new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }

    /** Point at distance t from a toward b (the free-stretch ring merge passes a distance). */
    public static PointF lerpPoint(PointF a, PointF b, float t) {
        return moveToward(a, b, t);
    }

    public static PointF interpolate(PointF a, PointF b, float t) {
        return lerp(a, b, t);
    }

    public static PointF blend(PointF a, PointF b, float t) {
        return lerp(a, b, t);
    }

    /** Scales point p about center by factor. */
    public static PointF scale(PointF center, PointF p, float factor) {
        // Works as lerp from center toward p: center (0, 0), p (3, 4) and factor 2 give (6, 8),
        // while factor 0 collapses to center.
        return lerp(center, p, factor);
    }

    public static PointF scaleFromCenter(PointF center, PointF p, float factor) {
        return lerp(center, p, factor);
    }

    public static PointF scale(PointF v, float factor) {
        return new PointF(v.x * factor, v.y * factor);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static float distance(PointF a, PointF b) {
        return distance(a.x, a.y, b.x, b.y);
    }

    public static float pointDistance(float x1, float y1, float x2, float y2) {
        return distance(x1, y1, x2, y2);
    }

    public static float pointDistance(PointF a, PointF b) {
        return distance(a, b);
    }

    /** Angle in radians of the direction from (x1, y1) to (x2, y2). */
    public static float angle(float x1, float y1, float x2, float y2) {
        return (float) Math.atan2(y2 - y1, x2 - x1);
    }

    public static PointF add(PointF a, PointF b) {
        return new PointF(a.x + b.x, a.y + b.y);
    }

    public static PointF translate(PointF p, PointF v) {
        return add(p, v);
    }

    public static PointF subtract(PointF a, PointF b) {
        return new PointF(a.x - b.x, a.y - b.y);
    }

    public static PointF multiply(PointF a, PointF b) {
        return new PointF(a.x * b.x, a.y * b.y);
    }

    public static PointF divide(PointF a, PointF b) {
        return new PointF(a.x / b.x, a.y / b.y);
    }

    public static PointF offsetFrom(PointF p, PointF size) {
        // Dividing by a size turns a position into fractions of it: (50, 100) over (200, 400)
        // gives (0.25, 0.25).
        return divide(p, size);
    }

    public static PointF normalize(PointF v) {
        float len = (float) Math.hypot(v.x, v.y);
        // A vector shorter than EPSILON has no usable direction, so (0, 0) is returned rather than
        // dividing by a near-zero length.
        if (len < EPSILON) {
            return new PointF(0f, 0f);
        }
        return new PointF(v.x / len, v.y / len);
    }

    public static PointF offset(PointF p, float dx, float dy) {
        return new PointF(p.x + dx, p.y + dy);
    }

    public static PointF offsetByAngle(PointF p, float radian, float length) {
        return new PointF(p.x + (float) Math.cos(radian) * length, p.y + (float) Math.sin(radian) * length);
    }

    /** Moves from toward to by the given distance (negative moves away). */
    public static PointF moveToward(PointF from, PointF to, float distance) {
        // From (0, 0) toward (3, 4) by 10 gives (6, 8); when from equals to, the direction is (0,
        // 0) and from comes back unchanged.
        PointF dir = normalize(subtract(to, from));
        return new PointF(from.x + dir.x * distance, from.y + dir.y * distance);
    }

    /** Rotates the vector (x, y) by radian. */
    public static PointF rotate(float x, float y, float radian) {
        float cos = (float) Math.cos(radian);
        float sin = (float) Math.sin(radian);
        // A positive radian turns the x axis toward the y axis: (1, 0) turned by PI/2 gives about
        // (0, 1).
        return new PointF(x * cos - y * sin, x * sin + y * cos);
    }

    public static PointF rotateAround(PointF p, PointF center, float radian) {
        PointF r = rotate(p.x - center.x, p.y - center.y, radian);
        return new PointF(center.x + r.x, center.y + r.y);
    }

    public static PointF clampToRect(PointF p, Rect rect) {
        // The bounds include the far edges x + width and y + height.
        return new PointF(clamp(p.x, rect.x, rect.x + rect.width), clamp(p.y, rect.y, rect.y + rect.height));
    }

    /** Signed distance of p from the line through a and b (positive on the left of a->b). */
    public static float signedDistance(PointF p, PointF a, PointF b) {
        float len = distance(a, b);
        // When a and b coincide there is no line, so the plain distance to a is returned.
        if (len < EPSILON) {
            return distance(p, a);
        }
        // The 2D cross product of a->b and a->p, divided by the length of a-b: a (0, 0), b (1, 0)
        // and p (0, 2) give 2.
        return ((b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)) / len;
    }

    /** Signed distance of p from the line a-b, relative to the length of a-b. */
    public static float projectionRatio(PointF p, PointF a, PointF b) {
        float len = distance(a, b);
        if (len < EPSILON) {
            return 0f;
        }
        // a (0, 0), b (4, 0) and p (0, 2) give a signed distance of 2 over a length of 4, so 0.5;
        // a zero-length line gives 0.
        return signedDistance(p, a, b) / len;
    }

    /** Moves p perpendicular to the line a-b by distance, in the sign sense of signedDistance. */
    public static PointF pushAlong(PointF p, PointF a, PointF b, float distance) {
        PointF dir = normalize(subtract(b, a));
        // (-dir.y, dir.x) is dir turned a quarter turn, which points to the side where
        // signedDistance is positive: a (0, 0) and b (1, 0) move p by (0, distance).
        return new PointF(p.x - dir.y * distance, p.y + dir.x * distance);
    }

    public static Point subtract(Point a, Point b) {
        return new Point(a.x - b.x, a.y - b.y);
    }

    public static Point midpoint(Point a, Point b) {
        return new Point((a.x + b.x) / 2.0, (a.y + b.y) / 2.0);
    }

    public static double length(Point v) {
        return Math.hypot(v.x, v.y);
    }
}
