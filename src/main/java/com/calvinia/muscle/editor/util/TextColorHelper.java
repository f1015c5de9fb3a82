/*
 * Colours one substring inside new text and places the result in a TextView.
 */
package com.calvinia.muscle.editor.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class TextColorHelper {

    /**
     * Only the first match is coloured. If highlightedText does not occur, the method returns
     * before setText, so the view keeps whatever text it had. An empty highlightedText matches at
     * index 0 and gives a zero-length span.
     */
    public static void highlightSubstring(TextView view, String text, String highlightedText, int color) {
        // 1. 构建 SpannableStringBuilder
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);

        // 2. 查找高亮文本的起始位置
        int startIndex = text.indexOf(highlightedText);
        if (startIndex == -1) {
            return; // 如果没有找到，退出
        }

        // 3. 计算结束索引
        int endIndex = startIndex + highlightedText.length();

        // 4. 创建 ForegroundColorSpan，设置文字颜色
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);

        // 5. 应用颜色到指定的文本区间
        spannable.setSpan(foregroundColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // 6. 设置到 TextView
        view.setText(spannable);
    }
}
