/*
 * Full-screen Dialog that fades and scales its content in when shown and out before it is
 * dismissed. show() keeps the window non-focusable while the platform shows it, applies the
 * full-screen window setup and refuses to show for a finishing or destroyed activity. It then
 * hides the rlContain and viewBg views so showWithAnimation() can bring them in over 300 ms. The
 * back key leads to dismissWithAnimation(), which runs the reverse over 200 ms and calls dismiss()
 * at the end. Errors from showing or dismissing are logged and swallowed.
 */
package com.calvinia.muscle.editor.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.NonNull;

import com.calvinia.muscle.editor.cn.R;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class FadeDialog extends Dialog {
    /**
     * Kept so show() and dismiss() can skip their work when the context is an activity that is
     * finishing or destroyed.
     */
    private Context context;

    public FadeDialog(@NonNull Context context) {
        super(context, R.style.DialogNoTranslucent);
        this.context = context;
    }

    /**
     * Applies window flags, removes the decor view's padding and makes its background transparent
     * (color 0); on API 28 and up it also sets the display-cutout mode, and then it sets the
     * system UI visibility.
     */
    private void setupFullscreen() {
        Window window = getWindow();
        if (window != null) {
            window.setFlags(1024, 1024);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.getDecorView().setBackgroundColor(0);
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = 1;
                window.setAttributes(lp);
            }
            window.getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * Animates rlContain's alpha and scale, and viewBg's alpha, from 1 down to 0; views that are
     * not found are skipped.
     */
    public void dismissWithAnimation() {
        if (!isShowing()) { //检查有没有show过
            return;
        }
        View rlContain = findViewById(com.prilaren.album.R.id.rlContain);
        View viewBg = findViewById(com.prilaren.album.R.id.viewBg);
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                // Reverse of the show animation: at fraction 0.25, the views sit at alpha and
                // scale 0.75.
                float progress = 1 - animation.getAnimatedFraction();
                if (rlContain != null) {
                    rlContain.setAlpha(progress);
                    rlContain.setScaleX(progress);
                    rlContain.setScaleY(progress);
                }
                if (viewBg != null) {
                    viewBg.setAlpha(progress);
                }
            }
        });
        // Dismisses whether the animation ends or is canceled, so the dialog cannot be left open
        // with invisible content.
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                super.onAnimationEnd(animation);
                FadeDialog.this.dismiss();
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                super.onAnimationCancel(animation);
                FadeDialog.this.dismiss();
            }

        });
        // With an accelerating curve over 200 ms, the content shrinks slowly at first and fastest
        // just before the dialog closes.
        va.setDuration(200)
                .setInterpolator(new AccelerateInterpolator());
        va.start();
    }

    /**
     * Skips dismissing when the dialog is not showing or the host activity is finishing or
     * destroyed; any Throwable from the platform is logged instead of propagated.
     */
    @Override
    public void dismiss() {
        try {
            if (!isShowing()) { //检查有没有show过
                return;
            }
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
            }
            super.dismiss();
        } catch (Throwable e) {
            Log.e("出错了", "show: " + e);
        }
    }

    /**
     * Called by show() after it has hidden both views; the views become visible only when the
     * animation starts.
     */
    public void showWithAnimation() {
        View rlContain = findViewById(com.prilaren.album.R.id.rlContain);
        View viewBg = findViewById(com.prilaren.album.R.id.viewBg);
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                // The fraction maps straight to alpha and scale: at 0.5, the content is half size
                // and half transparent.
                float progress = animation.getAnimatedFraction();
                if (rlContain != null) {
                    rlContain.setAlpha(progress);
                    rlContain.setScaleX(progress);
                    rlContain.setScaleY(progress);
                }
                if (viewBg != null) {
                    viewBg.setAlpha(progress);
                }
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                super.onAnimationStart(animation);
                if (rlContain != null) {
                    rlContain.setVisibility(View.VISIBLE);
                }
                if (viewBg != null) {
                    viewBg.setVisibility(View.VISIBLE);
                }
            }
        });
        va.setDuration(300).setInterpolator(new FastOutSlowInInterpolator());
        va.start();
    }

    /**
     * Back goes through the animated dismissal instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        dismissWithAnimation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {
        try {
            if (getWindow() != null) {
                // Set before showing; it is cleared once super.show() returns, or right away if
                // the dialog is already showing.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
            setupFullscreen();
            // A repeated show() only restores focusability; the animation is not replayed.
            if (isShowing()) { //检查重复show
                if (getWindow() != null) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
                return;
            }
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
            }
            // The first show() triggers onCreate(), so subclass content views exist from here on.
            super.show();
            if (getWindow() != null) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
            View rlContain = findViewById(com.prilaren.album.R.id.rlContain);
            View viewBg = findViewById(com.prilaren.album.R.id.viewBg);
            if (viewBg != null) {
                viewBg.setVisibility(View.INVISIBLE);
            }
            // The entrance animation runs only when rlContain exists in the content view.
            if (rlContain != null) {
                rlContain.setVisibility(View.INVISIBLE);
                showWithAnimation();
            }
        } catch (Throwable e) {
            Log.e("出错了", "show: " + e);
        }
    }
}
