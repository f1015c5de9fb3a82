package com.calvinia.muscle.editor.util;

import android.graphics.RectF;

public class WatermarkUtils {

    // Bottom-right place of the watermark on a width x height picture (sizes on a 375-unit wide canvas, mark aspect 4:1).
    public static RectF computeRect(int width, int height) {
        float markWidth = width * 110f / 375f;
        float markHeight = markWidth / 4f;
        float margin = width * 12f / 375f;
        // On a short picture, the mark is resized to half the height and the margin to a third of
        // the mark height.
        if (height < markHeight + margin) {
            markHeight = height / 2f;
            markWidth = markHeight * 4f;
            margin = markHeight / 3f;
        }
        // Example: 1000 x 50 gives mark 100 x 25, margin about 8.3, and rect (891.7, 16.7, 991.7,
        // 41.7).
        float right = width - margin;
        float bottom = height - margin;
        return new RectF(right - markWidth, bottom - markHeight, right, bottom);
    }
}
