/*
 * Geometry helpers for touch handling. One set moves a point between two views by their screen
 * positions. The other tests whether a point lies inside a four-cornered shape.
 */
package com.prilaren.utils;

import android.graphics.PointF;
import android.view.View;

public class ViewPointUtil {

    // Maps a point given in fromView's coordinates into toView's coordinates (in place).
    public static void convertPointFromViewToView(PointF point, View fromView, View toView) {
        int[] from = new int[2];
        int[] to = new int[2];
        fromView.getLocationOnScreen(from);
        toView.getLocationOnScreen(to);
        // Only the screen offsets are applied; e.g. fromView at (100,200) and toView at (40,50)
        // move (5,5) to (65,155). Scale and rotation are not taken into account.
        point.offset(from[0] - to[0], from[1] - to[1]);
    }

    public static void mapPointFromView(PointF point, View fromView, View toView) {
        convertPointFromViewToView(point, fromView, toView);
    }

    public static boolean isPointInQuadrilateral(float x, float y, PointF topLeft, PointF topRight, PointF bottomLeft, PointF bottomRight) {
        // The corners are reordered so that consecutive entries trace the outline.
        PointF[] quad = {topLeft, topRight, bottomRight, bottomLeft};
        boolean inside = false;
        for (int i = 0, j = quad.length - 1; i < quad.length; j = i++) {
            // Ray casting: inside flips for each edge that straddles y and lies right of x, so an
            // odd count means inside.
            if ((quad[i].y > y) != (quad[j].y > y)
                    && x < (quad[j].x - quad[i].x) * (y - quad[i].y) / (quad[j].y - quad[i].y) + quad[i].x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
