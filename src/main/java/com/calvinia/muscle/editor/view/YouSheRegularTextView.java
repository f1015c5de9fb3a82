/*
 * TextView that loads a typeface from the app's assets in its constructor; both constructors pass
 * through it, so every instance uses that font.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class YouSheRegularTextView extends AppCompatTextView {

    public YouSheRegularTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouSheRegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "font/YouSheBiaoTiHei-2.ttf"));
    }
}
