/*
 * Builds a tab from the inflated tab layout, holding a title text and an icon that setters fill or
 * hide; selection is passed to both children and gives the title a background while selected.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.cn.R;

public class EditorTabView extends RelativeLayout {

    private TextView titleView;
    private ImageView iconView;

    public EditorTabView(Context context) { this(context,null); }

    public EditorTabView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_tab, this);

        titleView = findViewById(com.prilaren.album.R.id.tv_text);
        iconView = findViewById(R.id.iv_icon);
        // Captured once after inflation, so setTextScale always scales from the layout's own size
        // instead of compounding.
        defaultTextSize = titleView.getTextSize();
    }

    private float defaultTextSize;

    public void setTextScale(float scale) {
        if (titleView == null) {
            return;
        }
        // E.g. a 42 px default with scale 1.2 gives 50.4 px; pixel units are used because the base
        // size was read in pixels.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * scale);
    }

    public void setTitle(String title, boolean enable) {
        if (TextUtils.isEmpty(title)) {
            // INVISIBLE keeps the title's space in the layout.
            titleView.setVisibility(INVISIBLE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }
    }

    public void setIcon(int iconRes) {
        // -1 means no icon; the view is hidden but still takes its space.
        if (iconRes == -1) {
            iconView.setVisibility(INVISIBLE);
        } else {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        titleView.setSelected(selected);
        iconView.setSelected(selected);
        if (selected) {
            titleView.setBackgroundResource(R.drawable.shape_bg_5272fd_3dp);
        } else {
            // 0 removes the background.
            titleView.setBackgroundResource(0);
        }
    }

    public void setTextDrawable(int drawable) {
        // Puts the drawable to the left of the title; the zeros leave the other sides empty.
        titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
    }

    public void setTextDrawablePadding(int paddingPx) {
        titleView.setCompoundDrawablePadding(paddingPx);
    }
}
