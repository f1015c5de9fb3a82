/*
 * Static helpers that move or fade a View. The two translation methods use ObjectAnimator on the
 * translationX or translationY property, while fadeIn and the slideIn family use the view
 * Animation classes. Each helper first clears any view Animation running on the view. The
 * property-animator helpers clear the view again and remove their own listeners when the animation
 * ends. The slideIn overloads and animateTranslationY all funnel into a fuller overload, filling
 * in a 300 ms duration where none is given.
 */
package com.calvinia.muscle.editor.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {

    /**
     * Animates translationX from startValue to endValue with ease-in-ease-out timing, and the view
     * stays at endValue afterwards. The optional listener only receives onAnimationEnd, forwarded
     * from the internal end listener. A null view does nothing.
     */
    public static void animateTranslationX(View view, float startValue, float endValue, int duration, AnimatorListenerAdapter listener) {
        if (view == null) return; // 空值保护

        view.clearAnimation();

        // 创建 ObjectAnimator
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", startValue, endValue);
        animator.setDuration(duration);  // 设置动画时长
        animator.setInterpolator(new AccelerateDecelerateInterpolator());  // 设置动画插值器
        animator.start();  // 启动动画

        // 添加动画结束监听
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.clearAnimation();  // 确保动画结束后清除

                // 执行传入的 listener 回调（如果有）
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }

                // 清除动画监听器
                animator.removeAllListeners();
                animator.removeAllUpdateListeners();
            }
        });
    }

    public static void animateTranslationY(View view,float startValue, float endValue) {
        animateTranslationYWithListener(view, startValue, endValue, 300, null);
    }

    /**
     * Same as animateTranslationX but for translationY. Here the optional listener is attached as
     * an update listener, so it is called on every animation frame rather than once at the end.
     */
    public static void animateTranslationYWithListener(View view, float startValue, float endValue, int duration,
                                                       ValueAnimator.AnimatorUpdateListener listener) {
        if (view == null) return; // 空值保护
        view.clearAnimation();

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", startValue, endValue);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        if (listener != null) {
            animator.addUpdateListener(listener);  // 设置动画更新监听器
        }

        // 动画结束时清理
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.clearAnimation();  // 动画结束后清理资源

                // 清理动画监听器
                animator.removeAllListeners();
                animator.removeAllUpdateListeners();
            }
        });

        animator.start();
    }

    /**
     * Fades the view from fully transparent to opaque over duration ms, after waiting startOffset
     * ms. Unlike the translation helpers, there is no null check, so view must not be null.
     */
    public static void fadeIn(View view, long duration, long startOffset, Animation.AnimationListener listener) {
        view.clearAnimation();

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setStartOffset(startOffset);
        view.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(listener);
    }

    public static void slideInDefault(View view, int fromY, int toY) {
        slideIn(view, fromY, toY, 300);
    }

    public static void slideIn(View view, int fromY, int toY, int duration) {
        slideInDuration(view, fromY, toY, duration, null);
    }

    public static void slideInDuration(View view, int fromY, int toY, int duration, Animation.AnimationListener listener) {
        view.clearAnimation();

        // TranslateAnimation only shifts where the view is drawn, vertically from fromY to toY
        // pixels relative to its layout position. Without fillAfter, the view is drawn back at its
        // layout position when the animation finishes, and its real position and touch area never
        // move.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, fromY, toY);
        translateAnimation.setDuration(duration);

        if (listener != null) {
            translateAnimation.setAnimationListener(listener);
        }

        view.startAnimation(translateAnimation);
    }

    public static void slideInWithListener(View view, int fromY, int toY, Animation.AnimationListener listener) {
        slideInDuration(view, fromY, toY, 300, listener);
    }

}
