/*
 * Loading overlay, inflated and added to the parent in the constructor. setLoading switches it
 * between visible and gone and starts or stops a rotating image. While it is visible its root
 * swallows clicks, so nothing underneath can be tapped.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import app.debug.res.AnimIds;
import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

public class LoadingView {
    private View rootView;
    private ImageView processView;

    public LoadingView(Context context, ViewGroup parent) {
        rootView = LayoutInflater.from(context).inflate(LayoutIds.view_loading, parent, false);
        parent.addView(rootView);
        processView = rootView.findViewById(ViewIds.iv_process);
    }

    public boolean isShowing() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    public void setLoading(boolean isLoading) {
        rootView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        // Registered again on every call; while the view is gone it receives no taps anyway.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截事件
            }
        });
        if (isLoading) {
            // 启动动画
            Animation animation = processView.getAnimation();
            // Nothing starts if an animation is already attached, so repeated setLoading(true)
            // calls don't restart the spin. clearAnimation on hide detaches it, so the next show
            // starts fresh.
            if (animation == null) {
                Animation anim = AnimationUtils.loadAnimation(processView.getContext(), AnimIds.anim_rotate);
                // Linear interpolation keeps the rotation at constant speed instead of easing in
                // and out on each cycle.
                anim.setInterpolator(new LinearInterpolator());
                processView.startAnimation(anim);
            }
        } else {
            // 停止动画
            processView.clearAnimation();
        }
    }
}
