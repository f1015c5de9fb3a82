// Stand-in for the native iris library (libfacelib): for each face given ([n, 216 per face] in pixels) it returns its
// two irises as [n, 80 per face]: 20 points (x, y) in pixels around each pupil landmark (104 and 105).
package com.prilaren.jni.facelib;

public class IrisHelper {

    public static void init() {
    }

    public static float[] nativeProcessIris(float[] faces, byte[] data, int length, int width, int height,
                                            int pixelFormat, int rotation) {
        int count = (int) faces[0];
        float[] result = new float[count * 80 + 1];
        result[0] = count;
        for (int face = 0; face < count; face++) {
            int base = 1 + face * 216;
            float radius = Math.abs(faces[base + 2] - faces[base]) * 0.04f;
            for (int eye = 0; eye < 2; eye++) {
                float x = faces[base + 4 + (104 + eye) * 2];
                float y = faces[base + 5 + (104 + eye) * 2];
                for (int i = 0; i < 20; i++) {
                    double a = Math.PI * 2 * i / 20;
                    int out = 1 + face * 80 + eye * 40 + i * 2;
                    result[out] = x + radius * (float) Math.cos(a);
                    result[out + 1] = y + radius * (float) Math.sin(a);
                }
            }
        }
        return result;
    }

    public static void dispose() {
    }
}
