// Stand-in for the native iris library (libfacelib): finds no iris (empty result).
package com.prilaren.jni.facelib;

public class IrisHelper {

    public static void init() {
    }

    public static float[] nativeProcessIris(float[] faces, byte[] data, int length, int width, int height,
                                            int pixelFormat, int rotation) {
        return new float[0];
    }

    public static void dispose() {
    }
}
