/*
 * A labeled switch row that copies the switch state into this view's selected state. It then
 * notifies a callback that carries no value, so listeners read the state themselves. setChecked
 * pushes a value into the switch from code.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.cn.R;

public class ZoomSelectView extends LinearLayout {
    private ZoomSelectCallback callback;
    private SwitchButtonView switchButton;


    public ZoomSelectView(Context context) {
        this(context, null);
    }


    private void initViews() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_edit_zoom_select, this);
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        switchButton = rootView.findViewById(R.id.switchBtn);

        switchButton.setOnSwitchListner((index, isChecked) -> {
            // Selection is updated before the callback, so a listener calling isSelected sees the
            // new state.
            setSelected(isChecked);
            if (callback != null) {
                callback.onSelected();
            }
        });

    }

    public void setChecked(boolean checked) {
        switchButton.setOn(checked);
    }


    public void setCallBack(ZoomSelectCallback callBack) {
        this.callback = callBack;
    }


    public interface ZoomSelectCallback {
        void onSelected();
    }

    public ZoomSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initViews runs from this constructor, which the shorter ones chain into, so every instance
     * inflates its layout.
     */
    public ZoomSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
}
