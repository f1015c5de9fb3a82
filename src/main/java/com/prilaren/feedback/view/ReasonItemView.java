/*
 * One tappable reason row, inflated and appended to the parent in the constructor. bind sets its
 * text and passes that same text to the callback when the row is tapped.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.crash.Callback;
import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

public class ReasonItemView {
    private View rootView;
    private TextView itemText;

    public ReasonItemView(Context context, ViewGroup parent) {
        rootView = LayoutInflater.from(context).inflate(LayoutIds.view_reason_item, parent, false);
        parent.addView(rootView);
        itemText = rootView.findViewById(ViewIds.tv_item);
    }

    public void bind(String text, boolean isTheLast, Callback<String> callback) {
        if (isTheLast) {
            // The cast needs the parent to be a LinearLayout, since inflating with that parent
            // gave the root its layout params. The last row copies its top margin to the bottom so
            // the list ends with matching spacing.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rootView.getLayoutParams();
            lp.bottomMargin = lp.topMargin;
            rootView.requestLayout();
        }
        itemText.setText(text);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onResult(text);
                }
            }
        });
    }
}
