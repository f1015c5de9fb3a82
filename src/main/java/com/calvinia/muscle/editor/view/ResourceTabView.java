/*
 * Builds one tab cell by inflating a fixed layout into this RelativeLayout and keeping its title,
 * icon, new-badge and selection-marker children. Callers set the title and icon, scale the title
 * text against its inflated size, and toggle selection, which drives both the children's selected
 * state and the marker's visibility.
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

public class ResourceTabView extends RelativeLayout {

    public TextView titleView;
    private ImageView iconView;
    public ImageView newBadgeView;
    public ImageView selectedView;
    /**
     * Title size in pixels, read right after inflation; setTextScale always multiplies this
     * baseline, so calls don't compound, e.g. 30px with scale 1.2 gives 36px.
     */
    private float textSize;

    public ResourceTabView(Context context) {
        this(context, null);
    }

    public ResourceTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_res_tab, this);

        titleView = findViewById(com.prilaren.album.R.id.tv_text);
        iconView = findViewById(R.id.iv_icon);
        newBadgeView = findViewById(R.id.iv_new);
        selectedView = findViewById(R.id.iv_selected);

        textSize = titleView.getTextSize();
    }

    public void setTextScale(float scale){
        if(titleView == null){
            return;
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale);
    }

    public void setTitle(String title, boolean photoTab) {
        // A null or empty title hides the text with INVISIBLE, so the tab keeps the space it
        // takes.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(INVISIBLE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }
    }

    public void setIcon(int resId) {
        // -1 is the no-icon value; INVISIBLE keeps the icon's space in the layout.
        if (resId == -1) {
            iconView.setVisibility(INVISIBLE);
        } else {
            iconView.setImageResource(resId);
            iconView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        titleView.setSelected(selected);
        iconView.setSelected(selected);
        // The marker uses GONE, so an unselected tab gives up its space.
        selectedView.setVisibility(selected ? VISIBLE : GONE);
    }

    public void setTextDrawablePadding(int padding){
        titleView.setCompoundDrawablePadding(padding);
    }
}
