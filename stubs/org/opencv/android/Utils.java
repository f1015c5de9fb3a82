// Stand-in for OpenCV's Android Utils (not in org.openpnp:opencv): copies pixels between a Bitmap and an 8-bit RGBA/RGB/gray Mat.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * Any bitmap config that getPixels can read is accepted here, while OpenCV's own bitmapToMat
     * takes only ARGB_8888 and RGB_565.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        bitmapToMat(bmp, mat, false);
    }

    // Fills mat as CV_8UC4 RGBA; premultiplied unless unPremultiplyAlpha, like the bitmap's own storage.
    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int a = Color.alpha(c);
            int r = Color.red(c);
            int g = Color.green(c);
            int b = Color.blue(c);
            if (!unPremultiplyAlpha) {
                r = r * a / 255;
                g = g * a / 255;
                b = b * a / 255;
            }
            data[i * 4] = (byte) r;
            data[i * 4 + 1] = (byte) g;
            data[i * 4 + 2] = (byte) b;
            data[i * 4 + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        matToBitmap(mat, bmp, false);
    }

    // mat must be CV_8UC1, CV_8UC3 or CV_8UC4 of the bitmap's size; 4-channel data counts as premultiplied unless premultiplyAlpha.
    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int channels = mat.channels();
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)
                || mat.cols() != width || mat.rows() != height) {
            throw new IllegalArgumentException("matToBitmap: unsupported Mat " + mat + " for bitmap " + width + "x" + height);
        }
        Mat source = mat.isContinuous() ? mat : mat.clone();
        byte[] data = new byte[width * height * channels];
        source.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int o = i * channels;
            if (channels == 1) {
                int v = data[o] & 0xff;
                pixels[i] = Color.argb(255, v, v, v);
            } else if (channels == 3) {
                pixels[i] = Color.argb(255, data[o] & 0xff, data[o + 1] & 0xff, data[o + 2] & 0xff);
            } else {
                int a = data[o + 3] & 0xff;
                int r = data[o] & 0xff;
                int g = data[o + 1] & 0xff;
                int b = data[o + 2] & 0xff;
                if (!premultiplyAlpha && a > 0 && a < 255) {
                    r = Math.min(255, r * 255 / a);
                    g = Math.min(255, g * 255 / a);
                    b = Math.min(255, b * 255 / a);
                }
                pixels[i] = Color.argb(a, r, g, b);
            }
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
