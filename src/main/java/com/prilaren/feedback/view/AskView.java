/*
 * Two-button confirmation panel, inflated from a layout and added to the given container in the
 * constructor. The constructor parameter named cancelView is that container and shadows the
 * cancel-button field of the same name. setListener routes the confirm and cancel taps to the
 * listener and makes the root swallow clicks so views underneath don't react. setTexts fills the
 * title and both button labels. Nothing here removes the panel, so the caller must detach or hide
 * it.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

public class AskView {
    private View rootView;

    private TextView titleView;
    private TextView sureView;
    private TextView cancelView;

    public interface OnAskListener {
        void onConfirm();

        void onCancel();
    }

    public AskView(Context context, ViewGroup cancelView) {
        // Passing the parent with attachToRoot false gives the root the parent's kind of layout
        // params. addView then attaches it explicitly.
        rootView = LayoutInflater.from(context).inflate(LayoutIds.view_ask, cancelView, false);
        cancelView.addView(this.rootView);
        initViews();
    }

    private void initViews() {
        this.titleView = rootView.findViewById(ViewIds.tv_title);
        this.sureView = rootView.findViewById(ViewIds.tv_sure);
        this.cancelView = rootView.findViewById(ViewIds.tv_cancel);
    }

    public View getView() {
        return rootView;
    }

    public void setListener(OnAskListener listener) {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截事件
            }
        });
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener leaves both buttons consuming taps without doing anything.
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setTexts(String title, String sureText, String cancelText) {
        titleView.setText(title);
        sureView.setText(sureText);
        cancelView.setText(cancelText);
    }
}
