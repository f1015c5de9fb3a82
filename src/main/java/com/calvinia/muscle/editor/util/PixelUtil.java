/*
 * Returns a vertically mirrored copy of a bitmap; the y scale of -1 turns rows read back from GL
 * the right way up.
 */
package com.calvinia.muscle.editor.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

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
}
