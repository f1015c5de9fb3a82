/*
 * A menu entry made of an icon, an optional label and two pro badges, inflated from a layout into
 * this ConstraintLayout. The showText flag decides whether the label is visible and nudges the dot
 * when the label is hidden. At inflation the label's size is shrunk on narrow screens. The enabled
 * state and the text setters are passed through to the child views.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class MenuItemView extends ConstraintLayout {

    private boolean showText = true;
    private ImageView topIcon;
    private TextView mainText;
    private ImageView proDot;
    private ImageView proIcon;

    private RectF touchRect;

    public MenuItemView(Context context, boolean showText) {
        this(context, null, showText);
    }

    public MenuItemView(Context context, AttributeSet attrs, boolean showText) {
        super(context, attrs);
        // Assigned before initView because updateTextVisibility reads it during inflation.
        this.showText = showText;
        initView(context);
    }

    /**
     * Computed once and cached: the icon bounds grown by 20 dp on every side, extended down to the
     * label's bottom, and clamped to this view's size. Because it reads child positions, it only
     * gives real bounds after layout, and later layout changes are not reflected.
     */
    private RectF getTouchRect() {
        if (touchRect == null) {
            touchRect = new RectF();
            int extra = ScreenUtils.dpToPx(20.0F);
            touchRect.left = Math.max(0, topIcon.getLeft() - extra);
            touchRect.top = Math.max(0, topIcon.getTop() - extra);
            touchRect.right = Math.min(topIcon.getRight() + extra, getWidth());
            touchRect.bottom = Math.min(mainText.getBottom() + extra, getHeight());
        }
        return touchRect;
    }

    /**
     * Takes the pixel size set by the layout and scales it by screen width over the reference. A
     * screen half the reference width gets half the text size, and wider screens keep the size
     * unchanged.
     */
    private void setTextSize(TextView textView) {
        float inches = ScreenUtils.getScreenWidthInches();
        // below this reference value the text is scaled down proportionally
        float ref = 2.4545455F;
        float size = textView.getTextSize();
        if (inches < ref) {
            size = size * (inches / ref);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_menu, this);
        topIcon = findViewById(R.id.iv_top_icon);
        mainText = findViewById(com.prilaren.album.R.id.tv_text);
        proDot = findViewById(R.id.iv_pro_dot);
        proIcon = findViewById(R.id.iv_pro);

        setTextSize(mainText);

        updateTextVisibility();
        setBackgroundColor(Color.TRANSPARENT);
    }

    public ImageView getTopIv() {
        return topIcon;
    }

    private void updateTextVisibility() {
        mainText.setVisibility(showText ? VISIBLE : GONE);
        if (!showText) {
            // Raises the dot by 2 dp when the label is hidden.
            proDot.setTranslationY(ScreenUtils.dpToPx(-2.0F));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps the pro dot from sitting past the left edge once layout has positioned it.
        if (proDot.getX() < 0) {
            proDot.setX(0);
        }
    }

    public void setDrawable(int resId) {
        if (topIcon != null) {
            topIcon.setImageResource(resId);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Forwarded to the icon and label so the children's enabled state matches this view's.
        super.setEnabled(enabled);
        topIcon.setEnabled(enabled);
        mainText.setEnabled(enabled);
    }


    public void setMainTextColor(int color) {
        if (mainText != null) {
            mainText.setTextColor(ColorStateList.valueOf(color));
        }
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        updateTextVisibility();
    }

    public void setText(String textRes) {
        if (mainText != null) {
            mainText.setText(textRes);
        }
    }

    public void setTextAlpha(float alpha) {
        if (mainText != null) {
            mainText.setAlpha(alpha);
        }
    }

    public void setTextColor(ColorStateList colorList) {
        if (mainText != null) {
            mainText.setTextColor(colorList);
        }
    }

    /**
     * Moves the pro dot together with the label so the two stay aligned.
     */
    public void setTextTransY(float transY) {
        if (mainText != null) {
            mainText.setTranslationY(transY);
        }
        if (proDot != null) {
            proDot.setTranslationY(transY);
        }
    }

    public void setProDotVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the badge's space, so the surrounding layout does not
        // shift.
        proDot.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setProIconVisible(boolean visible) {
        proIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

}
