/*
 * Computes a toolbar rectangle near the bottom-right of a width-by-height area from fractional
 * ratios, with its height derived from its width.
 */
package com.calvinia.muscle.editor.util;

import android.graphics.Rect;

public class ToolbarRects {

    public static float leftRatio = 0.6567164f;
    public static float bottomRatio = 0.0125f;
    public static float widthRatio = 0.33955225f;
    public static float heightDivisor = 6.6285715f;

    public static Rect computeRect(float width, float height) {
        Rect rect = new Rect();

        if (DeviceInfo.isChineseLocale()) {
            // Overwrites the shared static ratios, so the locale values persist for all later
            // calls.
            heightDivisor = 3.75f;
            widthRatio = 0.22761194f;
            leftRatio = 0.76865673f;
        }

        rect.left = (int) (width * leftRatio);
        rect.right = (int) (rect.left + width * widthRatio);

        int h = (int) (width * widthRatio / heightDivisor);
        rect.bottom = (int) (height - height * bottomRatio);
        rect.top = rect.bottom - h;

        return rect;
    }

}
