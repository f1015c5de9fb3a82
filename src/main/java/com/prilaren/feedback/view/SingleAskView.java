/*
 * One-button notice panel, inflated and added to the given container in the constructor. setup
 * fills the title and button text and makes the panel swallow clicks. On confirm it removes the
 * panel from its parent before calling the listener, so the listener runs with the panel already
 * detached.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

public class SingleAskView {
    private View rootView;

    private TextView titleView;
    private TextView sureView;

    public interface OnConfirmListener {
        void onConfirm();
    }

    /**
     * The parameter rootView shadows the field: this.rootView is the inflated panel, and rootView
     * is the container it is added to.
     */
    public SingleAskView(Context context, ViewGroup rootView) {
        this.rootView = LayoutInflater.from(context).inflate(LayoutIds.view_ask_single, rootView, false);
        rootView.addView(this.rootView);
        initViews();
    }

    private void removeFromParent() {
        ViewParent parent = rootView.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            vg.removeView(rootView);
        }
    }

    private void initViews() {
        this.titleView = rootView.findViewById(ViewIds.tv_title);
        this.sureView = rootView.findViewById(ViewIds.tv_sure);
    }

    public void setup(String title, String sureText, final OnConfirmListener listener) {
        titleView.setText(title);
        sureView.setText(sureText);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截事件
            }
        });
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFromParent();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }
}
