package com.calvinia.muscle.editor.util;

/**
 * Face layout: index 0 holds the count, then 216 values per face, a 4-value rect followed by 212
 * point values.
 */
public class FaceArrays {

    // Turns the (x, y) pairs of data[offset, offset + length) from pixels into [0, 1] by the given size.
    public static void divideCoordinates(float[] data, int offset, int length, int width, int height) {
        // A zero size would divide by zero, so the data is left as it is.
        if (data == null || width == 0 || height == 0) {
            return;
        }
        int end = Math.min(data.length, offset + length);
        // An odd trailing value is left alone, since only full pairs are divided.
        for (int i = offset; i + 1 < end; i += 2) {
            data[i] /= width;
            data[i + 1] /= height;
        }
    }

    // Face data [n, rect(4), pts(212), ...]: all pairs from pixels into [0, 1].
    public static void divideAllCoordinates(float[] data, int width, int height) {
        // Index 0, the count, is skipped. The rect is divided too, as (left, top) and (right,
        // bottom).
        divideCoordinates(data, 1, data.length - 1, width, height);
    }

    // Orders the faces of [n, rect(4), pts(212), ...] from left to right by the rect's left edge.
    public static void sortFacesByX(float[] data) {
        // data must hold count * 216 values after index 0, or the copy runs past its end.
        int count = (int) data[0];
        float[][] faces = new float[count][];
        for (int i = 0; i < count; i++) {
            faces[i] = java.util.Arrays.copyOfRange(data, 1 + i * 216, 1 + (i + 1) * 216);
        }
        java.util.Arrays.sort(faces, (a, b) -> Float.compare(a[0], b[0]));
        for (int i = 0; i < count; i++) {
            System.arraycopy(faces[i], 0, data, 1 + i * 216, 216);
        }
    }

    // Keeps at most maxFaces faces of [n, rect(4), pts(212), ...].
    public static float[] truncateFaces(float[] data, int maxFaces) {
        if (data == null || data.length == 0 || data[0] <= maxFaces) {
            // The same array comes back when nothing is cut off, and a shorter copy comes back
            // otherwise.
            return data;
        }
        float[] result = java.util.Arrays.copyOf(data, 1 + maxFaces * 216);
        result[0] = maxFaces;
        return result;
    }
}
