/*
 * Slides a view vertically over 250 ms with a TranslateAnimation and can run a callback when it
 * ends. fromY and toY are pixel offsets from the view's laid-out position. Fill-after keeps the
 * view drawn at toY afterwards, though its layout position does not move.
 */
package com.prilaren.album.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AlbumAnimUtil {

    private static final long DURATION = 250;

    public static void move(View view, float fromY, float toY) {
        move(view, fromY, toY, null);
    }

    public static void move(View view, float fromY, float toY, Runnable onEnd) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, fromY, toY);
        animation.setDuration(DURATION);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // onEnd may be null; the three-argument move passes null.
                if (onEnd != null) {
                    onEnd.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }
}
