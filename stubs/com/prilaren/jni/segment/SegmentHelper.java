// Stand-in for the native segmentation library (libsegment): models load from their bytes; each mask it is given gets
// one portrait over the middle (a white ellipse, x 0.3..0.7 and y 0.15..0.95 of the mask, on opaque black), and
// outOfBound, when it has four places, gets that portrait's box (left, top, right, bottom) in mask pixels.
package com.prilaren.jni.segment;

import android.graphics.Bitmap;
import android.graphics.Color;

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
        drawPortrait(mask, maskWidth, maskHeight, outOfBound);
    }

    public static void nativeApplySegModel2(long handle, Bitmap bitmap, int width, int height, int pixelFormat,
                                            Bitmap mask, int maskWidth, int maskHeight, int[] outOfBound, boolean flag) {
        drawPortrait(mask, maskWidth, maskHeight, outOfBound);
    }

    public static void nativeDestroySegModel(long handle) {
    }

    private static void drawPortrait(Bitmap mask, int width, int height, int[] outOfBound) {
        float cx = width * 0.5f;
        float cy = height * 0.55f;
        float rx = width * 0.2f;
        float ry = height * 0.4f;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float dx = (x + 0.5f - cx) / rx;
                float dy = (y + 0.5f - cy) / ry;
                pixels[y * width + x] = dx * dx + dy * dy <= 1 ? Color.WHITE : Color.BLACK;
            }
        }
        mask.setPixels(pixels, 0, width, 0, 0, width, height);
        if (outOfBound != null && outOfBound.length >= 4) {
            outOfBound[0] = (int) (cx - rx);
            outOfBound[1] = (int) (cy - ry);
            outOfBound[2] = (int) (cx + rx);
            outOfBound[3] = (int) (cy + ry);
        }
    }
}
