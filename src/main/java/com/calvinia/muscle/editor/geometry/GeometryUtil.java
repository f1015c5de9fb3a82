/*
 * Holds a mutable 2D point and static planar helpers over Android PointF and RectF: quad
 * containment by edge cross products, inverse bilinear mapping of a point into a quad's (u, v),
 * distances, linear interpolation, a perspective warp matrix from four corners, and intersection
 * of two lines interpolated across a quad. Apart from intersectLines using lerpPoint, the distance
 * helpers going through distanceValues and intersectQuads using isZero, the methods are
 * independent. No static state is kept between calls.
 */
package com.calvinia.muscle.editor.geometry;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Utility point class
 */
public class GeometryUtil {

    /**
     * Coordinates of this point instance, read by distanceTo.
     */
    public float x;
    public float y;

    public GeometryUtil(float x, float y) {
        this.x = x;
        this.y = y;
    }

    // True if p lies strictly inside the quad a-b-c-d, for either winding order
    public static boolean isInsideQuad(PointF p, PointF a, PointF b, PointF c, PointF d) {
        // Each cross product's sign tells which side of that edge p lies on; a point exactly on an
        // edge yields 0 and so counts as outside.
        float crossAB = (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
        float crossBC = (c.x - b.x) * (p.y - b.y) - (c.y - b.y) * (p.x - b.x);
        float crossCD = (d.x - c.x) * (p.y - c.y) - (d.y - c.y) * (p.x - c.x);
        float crossDA = (a.x - d.x) * (p.y - d.y) - (a.y - d.y) * (p.x - d.x);
        return crossAB > 0 && crossBC > 0 && crossCD > 0 && crossDA > 0
                || crossAB < 0 && crossBC < 0 && crossCD < 0 && crossDA < 0;
    }

    public static boolean isZero(float value){
        // Exact comparison, so tiny rounding leftovers count as nonzero in intersectQuads.
        return value==0;
    }

    // Measures if f0 and f1 would be very close
    public static boolean nearlyEqual(float f0, float f1) {
        // The tolerance is absolute, so for large magnitudes it amounts to exact equality.
        float eps = 1e-7f;
        return Math.abs(f0-f1) <= eps;
    }

    // Angle of a relative to b in degrees, in [0, 360)
    public static float angleDegrees(PointF a,PointF b){
        float angle = (float) Math.toDegrees(Math.atan2(a.y - b.y, a.x - b.x));
        // atan2 returns (-180, 180]; negatives get 360 added, so a (0, -1) and b (0, 0) give -90,
        // then 270.
        return (angle<0) ? angle+360 : angle;
    }

    public static float distanceValues(float x1,float y1,float x2,float y2) {
        float a = x1 - x2;
        float b = y1 - y2;
        return (float) Math.sqrt(a * a + b * b);
    }

    public static float distance(PointF a,PointF b){
        return distanceValues(a.x,a.y,b.x,b.y);
    }

    public float distanceTo(float x, float y) {
        return distanceValues(this.x, this.y, x, y);
    }


    // Inverse bilinear mapping of uv inside the quad; (0.5, 0.5) when degenerate
    public static PointF intersectQuads(PointF uv, PointF a1, PointF a2, PointF a3, PointF a4) {
        // Solves uv = a1 + u·(a3 − a1) + v·(a2 − a1) + u·v·(a4 + a1 − a3 − a2); the a, b and c
        // terms are those vectors and d is uv − a1, so u runs toward a3, v toward a2, and (1, 1)
        // lands on a4.
        float ax = a3.x - a1.x;
        float bx = a2.x - a1.x;
        float cx = a4.x + a1.x - a3.x - a2.x;
        float dx = uv.x - a1.x;
        float ay = a3.y - a1.y;
        float by = a2.y - a1.y;
        float cy = a4.y + a1.y - a3.y - a2.y;
        float dy = uv.y - a1.y;

        // All x or all y coefficients zero means the quad collapses to a line, leaving no unique
        // (u, v).
        if (isZero(ax) && isZero(bx) && isZero(cx) || isZero(ay) && isZero(by) && isZero(cy)) {
            return new PointF(0.5f, 0.5f);
        }
        // With c zero the quad is a parallelogram and the system is linear: a1 (0,0), a2 (0,2), a3
        // (4,0), a4 (4,2), uv (1,1) takes the ay-zero branch, v = 1/2 = 0.5 and u = 1/4 = 0.25.
        if (isZero(cx) && isZero(cy)) {
            if (isZero(ax) && isZero(ay) || isZero(bx) && isZero(by)) {
                return new PointF(0.5f, 0.5f);
            }
            if (isZero(ax)) {
                float v = dx / bx;
                return new PointF((dy - by * v) / ay, v);
            }
            if (isZero(ay)) {
                float v = dy / by;
                return new PointF((dx - bx * v) / ax, v);
            }
            if (isZero(bx)) {
                float u = dx / ax;
                return new PointF(u, (dy - ay * u) / by);
            }
            if (isZero(by)) {
                float u = dy / ay;
                return new PointF(u, (dx - ax * u) / bx);
            }
            // The general linear case, solved by Cramer's rule.
            float u = (dy * bx - by * dx) / (ay * bx - by * ax);
            return new PointF(u, (dx - ax * u) / bx);
        }

        // crossA, crossB and crossD are the 2D cross products of a, b and d with c, so crossD =
        // u·crossA + v·crossB; when crossA or crossB is zero, the other unknown follows linearly.
        float axCy = ax * cy;
        float ayCx = ay * cx;
        float crossA = axCy - ayCx;
        float crossB = bx * cy - by * cx;
        float cyDx = cy * dx;
        float dyCx = dy * cx;
        float crossD = cyDx - dyCx;
        if (isZero(crossA) && isZero(crossB)) {
            return new PointF(0.5f, 0.5f);
        }
        if (isZero(crossA)) {
            if (isZero(ax) && isZero(cx)) {
                return new PointF((dy * bx - by * dx) / (ay * bx + cyDx), dx / bx);
            }
            float v = crossD / crossB;
            return new PointF((dx - bx * v) / (ax + cx * v), v);
        }
        if (isZero(crossB)) {
            if (isZero(bx) && isZero(cx)) {
                return new PointF(dx / ax, (dy * ax - ay * dx) / (ax * by + cyDx));
            }
            float u = crossD / crossA;
            return new PointF(u, (dx - ax * u) / (bx + cx * u));
        }

        // Quadratic in u: qa * u^2 + qb * u + qc = 0
        float qa = ayCx - axCy;
        float qb = ay * bx - ax * by + cyDx - dyCx;
        double disc = qb * qb - 4.0f * qa * (by * dx - bx * dy);
        // A negative discriminant or a zero leading term returns the centre; otherwise the
        // minus-sign root is taken and v recovered from crossD − crossA·u = crossB·v.
        if (disc < 0.0) {
            return new PointF(0.5f, 0.5f);
        }
        if (isZero(qa)) {
            return new PointF(0.5f, 0.5f);
        }
        Math.sqrt(disc);
        float u = (float) ((-qb - Math.sqrt(disc)) / (qa * 2.0f));
        return new PointF(u, (crossD - crossA * u) / crossB);
    }

    public static float distanceToRect(PointF p, RectF rect){
        // Inside or on the edge gives 0; outside, p is clamped to the nearest rectangle point, so
        // p (5, 1) against (0, 0, 2, 2) clamps to (2, 1) and gives 3.
        if (p.x >= rect.left && p.x <= rect.right && p.y >= rect.top && p.y <= rect.bottom) {
            return 0;
        }

        float x = p.x < rect.left ? rect.left : Math.min(p.x, rect.right);
        float y = p.y < rect.top ? rect.top : Math.min(p.y, rect.bottom);

        float dx = p.x - x;
        float dy = p.y - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }


    /**
     * t is not clamped: 0 gives p1, 1 gives p2, and values outside extrapolate.
     */
    public static PointF lerpPoint(PointF p1, PointF p2, float t) {
        PointF result = new PointF();
        result.x = p1.x + (p2.x - p1.x) * t;
        result.y = p1.y + (p2.y - p1.y) * t;
        return result;
    }

    /**
     * src must hold at least four x, y pairs, and only the first four feed the matrix; it is
     * overwritten in place with the normalized coordinates.
     */
    public static float[] computeWarpMatrix(float[] src, int wClip, int hClip, int wDst,
                                            int hDst) {
        float[] pos = src;

        // Clip pixel points with y down are centred on the destination, divided by its size and
        // flipped in y: clip 200×100, destination 100×100 and point (150, 0) give (1, 1), which
        // stays 1 in −1..1 space.
        float offsetX = (wClip - wDst) / 2f;
        float offsetY = (hClip - hDst) / 2f;

        int nPoints = pos.length / 2;
        for (int i = 0; i < nPoints; i++) {
            pos[i * 2] = (pos[i * 2] - offsetX) / wDst;
            pos[i * 2 + 1] = (hClip - pos[i * 2 + 1] - offsetY) / hDst;
        }

        // Target square from −1 to 1, so x10 = y10 = −1 and width = height = 2.
        Rect rect = new Rect(-1, -1, 1, 1);

        float x1 = (float) (pos[0] * 2.0 - 1.0);
        float y1 = (float) (pos[1] * 2.0 - 1.0);
        float x2 = (float) (pos[2] * 2.0 - 1.0);
        float y2 = (float) (pos[3] * 2.0 - 1.0);
        float x3 = (float) (pos[4] * 2.0 - 1.0);
        float y3 = (float) (pos[5] * 2.0 - 1.0);
        float x4 = (float) (pos[6] * 2.0 - 1.0);
        float y4 = (float) (pos[7] * 2.0 - 1.0);
        float x10 = rect.left;
        float y10 = rect.top;
        float x20 = rect.width();
        float y20 = rect.height();

        // Closed-form coefficients of a projective map between that square and the four points;
        // only entries 0, 1, 3, 4, 5, 7, 12 and 13 vary, each divided by denom, with 10 and 15
        // fixed at 1.
        float dy21 = y2 - y1;
        float dy32 = y3 - y2;
        float dy43 = y4 - y3;
        float dy31 = y3 - y1;
        float dy42 = y4 - y2;
        float x2x3dy14 = x2 * x3 * (y1 - y4);
        float x1x4dy32 = x1 * x4 * dy32;
        float sumA = x2x3dy14 + x2 * x4 * dy31 - x1x4dy32 + x1 * x3 * dy42;
        float r0 = -y20 * sumA;
        float sumB = x2x3dy14 + x3 * x4 * dy21 + x1x4dy32 + x1 * x2 * dy43;
        float r4 = x20 * sumB;
        float y20x10 = y20 * x10;
        float x3dy42 = x3 * dy42;
        float x2dy43 = x2 * dy43;
        float x20y10 = x20 * y10;
        float r12 = sumA * y20x10 - y20 * x20 * x1 * (x4 * dy32 - x3dy42 + x2dy43) - sumB * x20y10;
        float x2y1dy43 = x2 * y1 * dy43;
        float x1y2 = x1 * y2;
        float x3y1 = x3 * y1;
        float x3y2 = x3 * y2;
        float x4y2 = x4 * y2;
        float x2dy31 = x2 * dy31;
        float r5 = (x4y2 * dy31 - x3y1 * dy42 - x2dy31 * y4 + x1 * y3 * dy42) * x20;
        float r1 = (-x4 * dy21 * y3 + x2y1dy43 - x1y2 * dy43 - x3y1 * y4 + x3y2 * y4) * y20;
        float x4dy21 = x4 * dy21;
        float r13 = -((x4 * (y10 * y2 * dy31 + y20 * y1 * dy32) - (y20 + y10) * x3 * y1 * dy42 + y20 * x2 * y1 * dy43
                + x2 * y10 * (y1 - y3) * y4 + y10 * x1 * y3 * (-y2 + y4)) * x20
                - y20x10 * (x4dy21 * y3 - x2y1dy43 + (y1 - y2) * x3 * y4 + x1y2 * (-y3 + y4)));
        float dy21x3 = dy21 * x3;
        float r3 = (dy21x3 - x4dy21 + (-x1 + x2) * dy43) * y20;
        float x4dy31 = x4 * dy31;
        float r7 = (-x2 * dy31 + x4dy31 + (x1 - x3) * dy42) * x20;
        float denom = x20y10 * (x2dy31 - x4dy31 - dy42 * x1 + x3dy42) + y20
                * (x10 * (-dy21x3 + x4dy21 + x1 * dy43 - x2dy43) + x20 * (-x3y2 + x4y2 + x2 * y3 - x4 * y3 - x2 * y4 + x3 * y4));

        // A denominator below 0.0001 in magnitude becomes ±0.0001 with its sign kept, and 0 itself
        // becomes −0.0001, which avoids dividing by zero.
        if (Math.abs(denom) < 0.0001) {
            denom = (float) ((denom > 0.0f ? 1.0 : -1.0) * 0.0001);
        }

        return new float[]{r0 / denom, r1 / denom, 0, r3 / denom, //
                r4 / denom, r5 / denom, 0, r7 / denom, //
                0, 0, 1, 0, //
                r12 / denom, r13 / denom, 0, 1};
    }

    /**
     * origin.x interpolates along a1→a2 and b1→b2, and origin.y along a1→b1 and a2→b2. Lines aa–bb
     * and cc–dd are written as a·x + b·y + c = 0 and intersected by Cramer's rule; parallel lines
     * (d = 0) leave the result at (0, 0).
     */
    public static PointF intersectLines(PointF origin, PointF a1, PointF a2, PointF b1,
                                      PointF b2) {
        PointF intersection = new PointF();
        PointF aa = GeometryUtil.lerpPoint(a1, a2, origin.x);
        PointF bb = GeometryUtil.lerpPoint(b1, b2, origin.x);
        PointF cc = GeometryUtil.lerpPoint(a1, b1, origin.y);
        PointF dd = GeometryUtil.lerpPoint(a2, b2, origin.y);

        float a = aa.y - bb.y;
        float b = bb.x - aa.x;
        float c = aa.x * bb.y - bb.x * aa.y;

        float p = cc.y - dd.y;
        float q = dd.x - cc.x;
        float r = cc.x * dd.y - dd.x * cc.y;

        float d = a * q - p * b;
        if (d != 0) {
            intersection.x = (b * r - q * c) / d;
            intersection.y = (c * p - r * a) / d;
        }
        return intersection;
    }
}
