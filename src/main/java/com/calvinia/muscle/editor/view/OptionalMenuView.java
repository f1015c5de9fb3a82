/*
 * Menu item view that inflates a layout with two corner icons, a text label and a divider, and
 * exposes setters for their images, selection, visibility and text. The showText flag can hide the
 * label, and the two-argument constructor sets it to true. The label's size is scaled down once at
 * creation on narrow screens.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class OptionalMenuView extends ConstraintLayout {

    public ImageView topLeftIcon;
    public ImageView topRightIcon;

    private TextView textView;

    private View divider;

    /**
     * Read by updateTextVisibility. GONE rather than INVISIBLE is used, so a hidden label frees
     * its space.
     */
    private boolean showText = true;

    public OptionalMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, true);
    }

    /**
     * Stores the flag before initView, so the first visibility update already uses it.
     */
    public OptionalMenuView(Context context, AttributeSet attrs, boolean showText) {
        super(context, attrs);
        this.showText = showText;
        initView(context);
    }

    private void updateTextVisibility() {
        textView.setVisibility(showText ? VISIBLE : GONE);
    }

    /**
     * Compares the screen width in inches against 2.4545455 and never enlarges the text; for
     * example, at 2.0 inches a 30 px size becomes 30 × 2.0 / 2.4545455 ≈ 24.4 px. The size is set
     * back in pixels, because getTextSize already returns pixels.
     */
    private void setTextSize(TextView tv) {
        float inches = ScreenUtils.getScreenWidthInches();
        float textSize = tv.getTextSize();
        // shrink the text proportionally below the reference value
        if (inches < 2.4545455f) {
            textSize *= (inches / 2.4545455f);
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_optional_menu, this);
        topLeftIcon = findViewById(R.id.iv_top_icon_left);
        topRightIcon = findViewById(R.id.iv_top_icon_right);
        // Looked up through a separate resource class from the other views.
        textView = findViewById(com.prilaren.album.R.id.tv_text);
        divider = findViewById(R.id.view_divider);
        setTextSize(textView);
        updateTextVisibility();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        updateTextVisibility();
    }

    /**
     * Only these two text setters check for null. The icon and divider setters assume initView
     * found their views.
     */
    public void setText(String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void setTextTransY(float value) {
        if (textView != null) {
            textView.setTranslationY(value);
        }
    }

    public void setTopLeftDrawable(int resId) {
        topLeftIcon.setImageResource(resId);
    }

    public void setTopRightDrawable(int resId) {
        topRightIcon.setImageResource(resId);
    }

    /**
     * The label's selected state follows the divider's visibility.
     */
    public void setDividerVisible(boolean visible) {
        divider.setVisibility(visible ? VISIBLE : GONE);
        textView.setSelected(visible);
    }

    public void setTopLeftSelected(boolean selected) {
        topLeftIcon.setSelected(selected);
    }

    public void setTopLeftVisible(boolean visible) {
        topLeftIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTopRightSelected(boolean selected) {
        topRightIcon.setSelected(selected);
    }

    public void setTopRightVisible(boolean visible) {
        topRightIcon.setVisibility(visible ? VISIBLE : GONE);
    }

}
