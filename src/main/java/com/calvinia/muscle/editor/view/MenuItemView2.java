/*
 * Menu item made of an icon above a label, plus a pro dot and a pro icon, all inflated from a
 * layout. The label's text size is scaled down on narrow screens, and hiding the label moves the
 * dot. A touch that starts outside a padded box around the icon and label is refused.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class MenuItemView2 extends ConstraintLayout {

    private ImageView topIcon;
    private TextView titleText;
    private ImageView proDot;

    private ImageView proIcon;

    private boolean showText = true;
    private RectF touchRect;

    public MenuItemView2(Context context, boolean showText) {
        this(context, null, showText);
    }

    public MenuItemView2(Context context, AttributeSet attrs, boolean showText) {
        super(context, attrs);
        this.showText = showText;
        initViews(context);
    }

    /**
     * Computed once, on the first DOWN, from the children's positions with 20dp padding clamped to
     * the view's bounds; later layouts do not update it.
     */
    private RectF getTouchRect() {
        if (touchRect == null) {
            touchRect = new RectF();
            int padding = ScreenUtils.dpToPx(20);
            touchRect.left = Math.max(0, topIcon.getLeft() - padding);
            touchRect.top = Math.max(0, topIcon.getTop() - padding);
            touchRect.right = Math.min(topIcon.getRight() + padding, getWidth());
            touchRect.bottom = Math.min(titleText.getBottom() + padding, getHeight());
        }
        return touchRect;
    }

    private void setTextSize(TextView text) {
        float screenWidth = ScreenUtils.getScreenWidthInches();
        float textSize = text.getTextSize();
        // Below the 2.4545455-inch width, the size scales in proportion: a 2.0-inch screen gives a
        // factor of about 0.815.
        textSize = screenWidth < 2.4545455f ? textSize * (screenWidth / 2.4545455f) : textSize;
        // The size is set in pixels because getTextSize already returns pixels.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_panel_menu, this);

        topIcon = findViewById(R.id.iv_top_icon);
        titleText = findViewById(com.prilaren.album.R.id.tv_text);
        proDot = findViewById(R.id.iv_pro_dot);
        proIcon = findViewById(R.id.iv_pro);

        setTextSize(titleText);
        updateTextVisibility();
        setBackgroundColor(Color.TRANSPARENT);
    }

    private void updateTextVisibility() {
        titleText.setVisibility(showText ? VISIBLE : GONE);
        if (!showText) {
            // With the label gone, the dot is raised by 2dp.
            proDot.setTranslationY(ScreenUtils.dpToPx(-2f));
        }
    }

    public ImageView getTopIv() {
        return topIcon;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps the dot from being placed left of the view's edge after layout.
        if (proDot.getX() < 0) {
            proDot.setX(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Refusing the DOWN means this view gets no further events of the gesture.
            if (!getTouchRect().contains(event.getX(), event.getY())) {
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setDrawable(int icon) {
        if (topIcon != null) {
            topIcon.setImageResource(icon);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state to the children so their state-dependent drawables and colours follow
        // it.
        super.setEnabled(enabled);
        topIcon.setEnabled(enabled);
        titleText.setEnabled(enabled);
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        updateTextVisibility();
    }

    public void setText(String text) {
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    public void setTextColor(ColorStateList color) {
        if (titleText != null) {
            titleText.setTextColor(color);
        }
    }

    public void setTextTransY(float transY) {
        if (titleText != null) {
            titleText.setTranslationY(transY);
        }
        if (proDot != null) {
            proDot.setTranslationY(transY);
        }
    }

    public void setProDotVisible(boolean visible) {
        // INVISIBLE keeps the dot's space in the layout.
        proDot.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setProIconVisible(boolean visible) {
        proIcon.setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
