/*
 * Computes the band and factor from the contour points in update, then draw passes the last
 * computed top, bottom and scale to adjust; apply and computeScale are other names for update.
 */
package com.calvinia.muscle.editor.bodyshape;

import com.calvinia.muscle.editor.gl.shader.body.SlimWarp;

/**
 * Taller / leg stretch: lengthens the lower half of the bodies found in the contour points (x, y pixel pairs)
 * by up to a fifth.
 */
public class BodyScaleProcessor extends SlimWarp {
    private float top;
    private float bottom;
    private float scale = 1f;

    public void update(float[] points, int count, int width, int height, float intensity) {
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int i = 1; i < points.length; i += 2) {
            // y values of 0 or less are treated as absent points and skipped.
            if (points[i] <= 0f) {
                continue;
            }
            minY = Math.min(minY, points[i]);
            maxY = Math.max(maxY, points[i]);
        }
        // With no vertical spread or no height, scale goes back to 1 and top and bottom keep their
        // old values.
        if (maxY <= minY || height <= 0) {
            scale = 1f;
            return;
        }
        // minY 200, maxY 1000 and height 1280 give top 0.46875 and bottom 0.78125; intensity -0.5
        // gives scale 1.1, because the sign is ignored.
        top = (minY + maxY) / 2f / height;
        bottom = Math.min(1f, maxY / height);
        scale = 1f + Math.abs(intensity) * 0.2f;
    }

    public void apply(float[] points, int count, int width, int height, float intensity) {
        update(points, count, width, height, intensity);
    }

    public void computeScale(float[] points, int count, int width, int height, float intensity) {
        update(points, count, width, height, intensity);
    }

    public void draw(int texture) {
        adjust(texture, top, bottom, scale);
    }
}
