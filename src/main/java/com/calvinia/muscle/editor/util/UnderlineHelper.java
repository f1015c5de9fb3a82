/*
 * Underlines the TextView's whole current text by setting it again as a SpannableString spanning
 * every character; an empty text gets a zero-length span.
 */
package com.calvinia.muscle.editor.util;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

public class UnderlineHelper {

    public static void underlineText(TextView textView) {
        SpannableString spannableString = new SpannableString(textView.getText());
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        textView.setText(spannableString);
    }

}
