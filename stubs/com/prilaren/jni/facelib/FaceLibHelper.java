// Stand-in for the native face landmark library (libfacelib): models load, detection finds no face ([0]).
package com.prilaren.jni.facelib;

public class FaceLibHelper {

    public static boolean nativeInitV3(byte[] track, byte[] alignment, int numThreads) {
        return track != null && alignment != null;
    }

    public static float[] nativeProcessFaceV3(byte[] data, int length, int width, int height, int bytesPerRow,
                                              int maxSize, int rotation, int flags) {
        return new float[]{0};
    }

    public static void nativeResetV3(int track) {
    }
}
