/*
 * Reads and edits flat float arrays of face and body detections whose first entry is the count.
 * Each face takes 216 floats after that count, so face i starts at i*216+1. extractFace does the
 * bounds check that getScaledRects relies on, and removeFace builds a shorter copy. Other helpers
 * scale or clamp coordinate pairs and fetch single body keypoints.
 */
package com.calvinia.muscle.editor.util;

import android.graphics.PointF;
import android.graphics.RectF;

import com.calvinia.muscle.editor.agreement.FaceRects;

/*
 人脸数据: [n, rect(4), pts(212), rect, pts, ...]
 人体数据: [n, x0, y0, ... (17*2 每人)]
 坐标取值范围 [0, 1]
 */
public class FaceLandmarks {

    private static final int FACE_SIZE = 4 + 212;

    public static boolean extractFace(float[] data, int index, float[] pts, float[] rect) {
        // For index 1 the array must hold at least 2*216+1 = 433 floats.
        if (data == null || data.length == 0 || index < 0 || index >= (int) data[0]
                || data.length < (index + 1) * FACE_SIZE + 1) {
            return false;
        }
        if (rect != null) {
            System.arraycopy(data, index * FACE_SIZE + 1, rect, 0, 4);
        }
        if (pts != null) {
            System.arraycopy(data, index * FACE_SIZE + 5, pts, 0, 212);
        }
        return true;
    }

    public static void scaleCoords(float[] coords, float width, float height) {
        // Even entries scale by width and odd ones by height; an odd-length array leaves its last
        // value untouched.
        for (int i = 0; i < coords.length - 1; i += 2) {
            coords[i] *= width;
            coords[i + 1] *= height;
        }
    }

    public static void normalizeCoords(float[] coords) {
        for (int i = 0; i < coords.length; i++) {
            coords[i] = Math.max(0f, Math.min(1f, coords[i]));
        }
    }

    public static RectF[] getScaledRects(float[] faces) {
        if (faces == null || faces.length == 0 || faces[0] < 1) return null;
        int count = (int) faces[0];
        RectF[] rects = new RectF[count];
        float[] rect = new float[4];
        for (int i = 0; i < count; i++) {
            if (!extractFace(faces, i, null, rect)) return null;
            // Maps each coordinate from [-1, 1] to [0, 1] and flips y: x=-1 gives 0, and y=1 gives
            // 0.
            rects[i] = new RectF(rect[0] / 2f + 0.5f, 0.5f - rect[1] / 2f, rect[2] / 2f + 0.5f, 0.5f - rect[3] / 2f);
        }
        return rects;
    }

    public static RectF[] getBoundingRects(float[] bodies) {
        if (bodies == null || bodies.length == 0) return null;
        return FaceRects.computeFaceRects(null, bodies, 1, 1);
    }

    public static PointF getPoint(float[] bodies, int body, int handle) {
        // Each body has 17 points of two floats, so body 1, point 3 gives 34 + 1 + 6 = 41.
        int index = 17 * 2 * body + 1 + 2 * handle;
        if (bodies == null || body < 0 || body >= (int) bodies[0] || index + 1 >= bodies.length) {
            return new PointF(-1, -1);
        }
        return new PointF(bodies[index], bodies[index + 1]);
    }

    public static boolean isPointNormalized(PointF point) {
        return point != null && point.x >= 0 && point.x <= 1 && point.y >= 0 && point.y <= 1;
    }

    public static float[] removeFace(float[] faces, int index) {
        if (faces == null || index < 0 || index >= (int) faces[0]) return faces;
        float[] result = new float[faces.length - FACE_SIZE];
        int start = index * FACE_SIZE + 1;
        System.arraycopy(faces, 0, result, 0, start);
        // Skips the removed face's 216 floats; removing face 0 of two from 433 floats leaves 217
        // floats with a count of 1.
        System.arraycopy(faces, start + FACE_SIZE, result, start, faces.length - start - FACE_SIZE);
        result[0] = faces[0] - 1;
        return result;
    }
}
