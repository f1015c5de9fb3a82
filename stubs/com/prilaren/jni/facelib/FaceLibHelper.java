// Stand-in for the native face landmark library (libfacelib): models load; detection finds one face over the middle of
// the frame, a fixed 106-point template scaled to the frame: [1, rect l t r b, 106 x (x, y)] in pixels, y down.
package com.prilaren.jni.facelib;

public class FaceLibHelper {

    // the face's box as fractions of the frame
    private static final float LEFT = 0.42f;
    private static final float TOP = 0.2f;
    private static final float RIGHT = 0.58f;
    private static final float BOTTOM = 0.34f;

    public static boolean nativeInitV3(byte[] track, byte[] alignment, int numThreads) {
        return track != null && alignment != null;
    }

    public static float[] nativeProcessFaceV3(byte[] data, int length, int width, int height, int bytesPerRow,
                                              int maxSize, int rotation, int flags) {
        float left = LEFT * width;
        float top = TOP * height;
        float w = (RIGHT - LEFT) * width;
        float h = (BOTTOM - TOP) * height;
        float[] face = new float[]{1, left, top, left + w, top + h};
        float[] result = new float[217];
        System.arraycopy(face, 0, result, 0, 5);
        float[] points = templatePoints();
        for (int i = 0; i < points.length; i += 2) {
            result[5 + i] = left + points[i] * w;
            result[6 + i] = top + points[i + 1] * h;
        }
        return result;
    }

    public static void nativeResetV3(int track) {
    }

    /** The 106 landmarks inside the face's box, each (u, v) in 0..1 from its top left. */
    public static float[] templatePoints() {
        float[] p = new float[212];
        for (int i = 0; i <= 32; i++) {
            double a = Math.PI * i / 32;
            set(p, i, 0.5f - 0.5f * (float) Math.cos(a), 0.35f + 0.65f * (float) Math.sin(a));
        }
        row(p, 33, 5, 0.12f, 0.40f, 0.22f);
        row(p, 38, 5, 0.60f, 0.88f, 0.22f);
        for (int i = 0; i < 4; i++) {
            set(p, 43 + i, 0.5f, 0.35f + 0.07f * i);
        }
        row(p, 47, 5, 0.40f, 0.60f, 0.62f);
        ring(p, 52, 6, 0.28f, 0.38f, 0.09f, 0.035f);
        ring(p, 58, 6, 0.72f, 0.38f, 0.09f, 0.035f);
        row(p, 64, 4, 0.15f, 0.38f, 0.26f);
        row(p, 68, 4, 0.62f, 0.85f, 0.26f);
        for (int i = 0; i < 3; i++) {
            set(p, 72 + i, 0.28f, 0.345f + 0.035f * i);
            set(p, 75 + i, 0.72f, 0.345f + 0.035f * i);
            set(p, 78 + 2 * i, 0.44f - 0.02f * i, 0.42f + 0.08f * i);
            set(p, 79 + 2 * i, 0.56f + 0.02f * i, 0.42f + 0.08f * i);
        }
        ring(p, 84, 12, 0.5f, 0.78f, 0.17f, 0.06f);
        ring(p, 96, 8, 0.5f, 0.78f, 0.11f, 0.02f);
        set(p, 104, 0.28f, 0.38f);
        set(p, 105, 0.72f, 0.38f);
        return p;
    }

    private static void set(float[] p, int index, float u, float v) {
        p[index * 2] = u;
        p[index * 2 + 1] = v;
    }

    private static void row(float[] p, int start, int count, float from, float to, float v) {
        for (int i = 0; i < count; i++) {
            set(p, start + i, from + (to - from) * i / (count - 1), v);
        }
    }

    private static void ring(float[] p, int start, int count, float cu, float cv, float ru, float rv) {
        for (int i = 0; i < count; i++) {
            double a = Math.PI * 2 * i / count;
            set(p, start + i, cu - ru * (float) Math.cos(a), cv + rv * (float) Math.sin(a));
        }
    }
}
