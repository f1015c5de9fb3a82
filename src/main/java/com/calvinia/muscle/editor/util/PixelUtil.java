package com.calvinia.muscle.editor.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

/**
 * GL 读回的像素与 Bitmap 之间的转换
 */
public class PixelUtil {

    /**
     * GL 读回的图像上下颠倒，翻转为正常方向的新 Bitmap
     */
    public static Bitmap convertBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postScale(1, -1);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
    }

    /**
     * 像素（RGBA 或 RGB）写入 bitmap，尺寸写入 widthHeight
     */
    public static void fillBitmap(byte[] pixels, int width, int height, Bitmap bitmap, int[] widthHeight,
                                  boolean isRgba) {
        int w = Math.min(width, bitmap.getWidth());
        int h = Math.min(height, bitmap.getHeight());
        int channels = isRgba ? 4 : 3;
        int[] colors = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * width + x) * channels;
                int a = isRgba ? pixels[i + 3] & 0xFF : 0xFF;
                colors[y * w + x] = a << 24 | (pixels[i] & 0xFF) << 16 | (pixels[i + 1] & 0xFF) << 8 | (pixels[i + 2] & 0xFF);
            }
        }
        bitmap.setPixels(colors, 0, w, 0, 0, w, h);
        if (widthHeight != null && widthHeight.length >= 2) {
            widthHeight[0] = w;
            widthHeight[1] = h;
        }
    }

    /**
     * 把 [0, 1] 的点 (x, y, ...) 映射到 bitmap 像素坐标
     */
    public static void mapPoints(Bitmap bitmap, int width, int height, float[] points) {
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] *= width;
            points[i + 1] *= height;
        }
    }

    /**
     * RGB 像素写入遮罩 bitmap（不透明）
     */
    public static void fillMaskBitmap(byte[] rgb, int width, int height, Bitmap mask) {
        int w = Math.min(width, mask.getWidth());
        int h = Math.min(height, mask.getHeight());
        ByteBuffer buffer = ByteBuffer.allocate(mask.getWidth() * mask.getHeight() * 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * width + x) * 3;
                int o = (y * mask.getWidth() + x) * 4;
                buffer.put(o, rgb[i]);
                buffer.put(o + 1, rgb[i + 1]);
                buffer.put(o + 2, rgb[i + 2]);
                buffer.put(o + 3, (byte) 0xFF);
            }
        }
        mask.copyPixelsFromBuffer(buffer);
    }
}
