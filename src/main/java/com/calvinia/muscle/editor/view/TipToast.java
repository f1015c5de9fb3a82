/*
 * Shows a text message in a TextView added on top of an activity's decor view, then removes it
 * after a time, either at once or by fading it out. The style setters only affect the view built
 * on the first show, because createMessageView reuses an existing view; the offset and animation
 * setters apply on every show. Each show takes a new token, and a pending removal or fade end
 * removes the view only while its token is still the latest, so an earlier timer cannot take down
 * a newer message.
 */
package com.calvinia.muscle.editor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.cn.R;

public class TipToast {
    private final PointF offset = new PointF(0f, 0f);
    private int textColor = Color.parseColor("#FF6B6B6B");
    private int textSize = 14;
    private int backgroundRes = R.drawable.bg_toast_light;
    private int paddingHorizontal = 10;
    private int paddingVertical = 10;
    private boolean animated = false;
    private boolean bold = false;
    /**
     * Incremented by each show; delayed callbacks compare against it to tell whether they still
     * belong to the newest message.
     */
    private int showToken;
    private ObjectAnimator dismissAnimator;

    private Activity activity;
    private TextView messageView;

    public TipToast(Activity activity) {
        this.activity = activity;
    }

    private void attachToWindow() {
        // Adds the view only if it has no parent, so repeated shows reuse one view and a removed
        // view is added back.
        if (messageView.getParent() == null) {
            ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            contentView.addView(messageView, params);
        }
    }

    private void createMessageView() {
        // Built once; later changes to color, size, background, weight or padding are not applied
        // to it.
        if (messageView != null) {
            return;
        }
        messageView = new TextView(activity);
        messageView.setTextColor(textColor);
        messageView.setTextSize(textSize);
        messageView.setBackgroundResource(backgroundRes);
        if (bold) {
            messageView.setTypeface(null, Typeface.BOLD);
        }
        int padH = dpToPx(paddingHorizontal);
        int padV = dpToPx(paddingVertical);
        messageView.setPadding(padH, padV, padH, padV);
        messageView.setGravity(Gravity.CENTER);

        messageView.setMaxWidth(dpToPx(300));
    }

    private void removeMessageView() {
        ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView();
        contentView.removeView(messageView);
    }

    private void scheduleDismiss(long delayMillis, final int currentToken) {
        messageView.postDelayed(() -> {
            // Skips removal when a newer show has happened or the activity is finishing or
            // destroyed.
            if (activity == null || activity.isFinishing() || activity.isDestroyed() || currentToken != showToken) {
                return;
            }
            removeMessageView();
        }, delayMillis);
    }

    private void animateDismiss(long duration, long delay, final int currentToken) {
        messageView.clearAnimation();
        // Cancelling the previous fade strips its listeners, and its token check would fail
        // anyway, so it cannot remove the message now being shown.
        if (dismissAnimator != null) {
            dismissAnimator.cancel();
        }
        // Resets opacity because an earlier fade may have left the view partly or fully
        // transparent.
        messageView.setAlpha(1f);

        ObjectAnimator animator = ObjectAnimator.ofFloat(messageView, "Alpha", 1f, 0f);
        dismissAnimator = animator;
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                if (animation != null) {
                    animation.removeAllListeners();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    if (currentToken == showToken) {
                        removeMessageView();
                        if (animation != null) {
                            animation.removeAllListeners();
                        }
                    }
                }
            }
        });
        animator.start();
    }

    private int dpToPx(float dp) {
        float scale = activity.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28.
        return (int) (dp * scale + 0.5f);
    }

    public TipToast setBackgroundRes(int resId) {
        this.backgroundRes = resId;
        return this;
    }

    public TipToast setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public TipToast setPadding(int horizontal, int vertical) {
        this.paddingHorizontal = horizontal;
        this.paddingVertical = vertical;
        return this;
    }

    public TipToast setTextColor2(String hexColor) {
        // Color.parseColor throws on a string it cannot parse, so a bad value fails here rather
        // than at show time.
        this.textColor = Color.parseColor(hexColor);
        return this;
    }

    public TipToast setTextSize(int size) {
        this.textSize = size;
        return this;
    }

    public TipToast setAnimated(boolean animated) {
        this.animated = animated;
        return this;
    }

    public TipToast setOffsetY(int offsetY) {
        this.offset.set(0, offsetY);
        return this;
    }

    public void show(String text, long duration) {
        showWithOptions(text, duration, false);
    }

    private void adjustOffset(String text) {
        // Line count comes only from splitting on newlines; lines wrapped by the 300 dp max width
        // are not counted.
        String[] lines = text.split("\n");
        final Paint.FontMetrics metrics = messageView.getPaint().getFontMetrics();
        float totalHeight = 0f;
        for (String line : lines) {
            totalHeight += metrics.bottom - metrics.top;
        }
        // Places the top of the view the estimated text height plus both paddings above offset.y;
        // e.g. offset.y 1000, two 40 px lines and 30 px padding give y 860.
        float y = offset.y - totalHeight - dpToPx(paddingVertical) * 2;
        messageView.setY(y);
    }

    public void showWithOptions(String text, long duration, boolean waitUntilFinished) {
        // Null or empty text shows nothing and leaves the current message and token untouched.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        final int currentToken = ++showToken;

        createMessageView();
        attachToWindow();
        adjustOffset(text);

        messageView.setText(text);
        if (animated) {
            // With waitUntilFinished, the message stays fully visible for 40% of the duration and
            // fades over the rest; e.g. 2000 ms gives an 800 ms delay and a 1200 ms fade.
            // Otherwise the fade starts at once and lasts the whole duration.
            final long delay = waitUntilFinished ? (long) (duration * 0.4f) : 0L;
            animateDismiss(duration - delay, delay, currentToken);
        } else {
            scheduleDismiss(duration, currentToken);
        }
    }
}
