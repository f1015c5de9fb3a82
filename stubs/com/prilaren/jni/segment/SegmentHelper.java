// Stand-in for the native segmentation library (libsegment): models load from their bytes, masks stay empty.
package com.prilaren.jni.segment;

import android.graphics.Bitmap;

public class SegmentHelper {

    private static long nextHandle = 1;

    public static synchronized long nativeCreateSegModel(int type, byte[] model) {
        return model == null || model.length == 0 ? -1 : nextHandle++;
    }

    public static long nativeCreateSegModel2(int type, byte[] model, int inputSize) {
        return nativeCreateSegModel(type, model);
    }

    public static void nativeApplySegModel(long handle, byte[] data, int width, int height, int pixelFormat,
                                           Bitmap mask, int maskWidth, int maskHeight, int[] outOfBound, boolean flag) {
    }

    public static void nativeApplySegModel2(long handle, Bitmap bitmap, int width, int height, int pixelFormat,
                                            Bitmap mask, int maskWidth, int maskHeight, int[] outOfBound, boolean flag) {
    }

    public static void nativeDestroySegModel(long handle) {
    }
}
