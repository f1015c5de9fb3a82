/*
 * Prompt view with a tip panel that slides in and out by 90dp over 300 ms, and a try-now button
 * whose tap is forwarded to a listener. showing tracks the requested state: showTip and hideTip
 * each return early if already in that state. When the hide animation ends, the whole view becomes
 * invisible only if no showTip came in meanwhile.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.AnimationHelper;
import com.calvinia.muscle.editor.util.ScreenUtils;

/**
 * 引导支付控件.
 */
public class ProView extends RelativeLayout {

    private RelativeLayout tipLayout;

    private TextView tryNowButton;

    private boolean showing = false;

    private TryNowListener callBack;

    public ProView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_pro, this);
        tipLayout = findViewById(R.id.rlTip);
        // Taps on the tip are routed to this view's own click handling, so a click listener set on
        // ProView receives them.
        tipLayout.setOnClickListener(v -> performClick());
        tryNowButton = findViewById(R.id.tvBtnTryNow);
        tryNowButton.setOnClickListener(v -> {
            if (callBack != null) {
                callBack.onTryNow();
            }
        });
    }

    public void hideTip() {
        if (!showing) {
            return;
        }
        showing = false;
        // The tip stays visible during the slide-out; the view is hidden only when the animation
        // ends.
        tipLayout.setVisibility(View.VISIBLE);
        tipLayout.clearAnimation();
        AnimationHelper.slideInDuration(tipLayout, 0, -ScreenUtils.dpToPx(90.0f), 300, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideLayout();
            }
        });
    }

    /**
     * Makes the whole view visible before sliding the tip in, because hideLayout may have left it
     * INVISIBLE.
     */
    public void showTip() {
        if (showing) {
            return;
        }
        showing = true;
        setVisibility(VISIBLE);
        tipLayout.setVisibility(View.VISIBLE);
        tipLayout.clearAnimation();
        AnimationHelper.slideIn(tipLayout, -ScreenUtils.dpToPx(90.0f), 0, 300);
    }

    /**
     * Returns early while showing, so the end of a hide interrupted by showTip leaves the view up.
     * INVISIBLE keeps the view's layout space.
     */
    public void hideLayout() {
        if (showing) {
            return;
        }
        tipLayout.clearAnimation();
        setVisibility(View.INVISIBLE);
    }

    public boolean isShowing() {
        return showing;
    }

    @Override
    protected void onDetachedFromWindow() {
        tipLayout.clearAnimation();
        super.onDetachedFromWindow();
    }

    public void setCallBack(TryNowListener callBack) {
        this.callBack = callBack;
    }

    public interface TryNowListener {
        void onTryNow();
    }

}
