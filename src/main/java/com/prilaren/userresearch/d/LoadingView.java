/*
 * Overlay showing a spinning image while work is in progress; show makes it visible and starts the
 * rotation, hide stops the rotation and hides the view.
 */
package com.prilaren.userresearch.d;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

public class LoadingView extends RelativeLayout {

    private ImageView spinner;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(LayoutIds.research_loading_view, this);
        spinner = view.findViewById(ViewIds.iv_loading);
        // The empty click listener makes the overlay clickable, so taps land on it instead of the
        // views beneath.
        setOnClickListener(v -> {

        });
    }

    public void hide() {
        // The animation is cleared first so the endless rotation does not keep running while
        // invisible.
        spinner.clearAnimation();
        setVisibility(INVISIBLE);
    }

    public void show() {
        setVisibility(VISIBLE);

        // Turns 0 to 360 degrees about the image's centre once per second at constant speed,
        // repeating without end.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        spinner.setAnimation(animation);

    }
}
