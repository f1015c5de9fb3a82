/*
 * Static 2D helpers on float points: distance, the polar angle of a vector, the cross-product side
 * test, and intersection and containment tests built on that test.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import android.graphics.PointF;

public class GeometryUtil {
    public static float distance(PointF p1, PointF p2) {
        return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * Returns the angle of the vector (x, y) from the positive x axis, in radians, within [0, 2π).
     * For example, (-1, -1) gives atan(1) + π = 5π/4. The zero vector falls through to π/2.
     */
    public static float angle(float x, float y) {
        double angle;
        if (x < 0) {
            angle = Math.atan(y / x) + Math.PI;
        } else if (x > 0 && y < 0) {
            angle = Math.atan(y / x) + 2 * Math.PI;
        } else if (x > 0 && y >= 0) {
            angle = Math.atan(y / x);
        } else if (x == 0 && y < 0) {
            angle = 3 * Math.PI / 2;
        } else {
            angle = Math.PI / 2;
        }
        return (float) angle;
    }

    /**
     * Z component of (p2 - p1) × (p3 - p1). Its sign tells which side of the line p1→p2 the point
     * p3 lies on, and zero means the three points are collinear.
     */
    public static float cross(PointF p1, PointF p2, PointF p3) {
        return (p2.x - p1.x) * (p3.y - p1.y) - (p3.x - p1.x) * (p2.y - p1.y);
    }

    /**
     * Intersects the two infinite lines through each pair of points using Cramer's rule. Returns
     * null for any null argument or when the determinant d is zero, which means the lines are
     * parallel.
     */
    public static PointF lineIntersection(PointF a1, PointF a2, PointF b1, PointF b2) {
        if (a1 == null || a2 == null || b1 == null || b2 == null) {
            return null;
        }
        float c1 = (a1.y - a2.y) * a1.x + (a2.x - a1.x) * a1.y;
        float c2 = (b1.y - b2.y) * b1.x + (b2.x - b1.x) * b1.y;
        float d = (a1.y - a2.y) * (b2.x - b1.x) - (a2.x - a1.x) * (b1.y - b2.y);
        float dx = c1 * (b2.x - b1.x) - c2 * (a2.x - a1.x);
        float dy = (a1.y - a2.y) * c2 - (b1.y - b2.y) * c1;
        if (d == 0) {
            return null;
        } else {
            return new PointF(dx / d, dy / d);
        }
    }

    /**
     * The vertices must be given in order around the quad. The point counts as inside when it lies
     * on the same side of each pair of opposite edges, and a point on an edge counts as inside.
     */
    public static boolean isInQuad(PointF p1, PointF p2, PointF p3, PointF p4, PointF p) {
        float d12 = cross(p1, p2, p);
        float d34 = cross(p3, p4, p);

        float d23 = cross(p2, p3, p);
        float d41 = cross(p4, p1, p);

        return d12 * d34 >= 0 && d23 * d41 >= 0;
    }

    /**
     * Each segment must straddle the other's line. A zero product counts, so endpoints that touch
     * are an intersection.
     */
    public static boolean segmentsIntersect(PointF a1, PointF a2, PointF b1, PointF b2) {
        float d1 = cross(a1, a2, b1);
        float d2 = cross(a1, a2, b2);
        float d3 = cross(b1, b2, a1);
        float d4 = cross(b1, b2, a2);
        return d1 * d2 <= 0 && d3 * d4 <= 0;
    }
}
