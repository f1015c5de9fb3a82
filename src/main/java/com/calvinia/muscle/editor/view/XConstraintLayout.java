/*
 * Extends ConstraintLayout so it can keep touches from its children and hand its own touch events
 * to an optional listener. A count of intercept requests decides blocking: above zero,
 * onInterceptTouchEvent takes the gesture and onTouchEvent skips the listener. dispatchTouchEvent
 * resets a consumed flag per event, so onTouchUp runs on ACTION_UP only when onTouch didn't return
 * true for it.
 */
package com.calvinia.muscle.editor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class XConstraintLayout extends ConstraintLayout {

    private TouchListener touchListener;
    /**
     * A count rather than a flag: two setInterceptMoment calls give 2, and intercepting lasts
     * until both delayed decrements bring it to 0.
     */
    private int interceptCount = 0;
    private boolean touchConsumed = false;

    public XConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchConsumed = false;
        boolean dispatched = super.dispatchTouchEvent(event);
        if (dispatched && event.getAction() == MotionEvent.ACTION_UP) {
            if (touchListener != null && !touchConsumed) {
                touchListener.onTouchUp(event);
            }
        }
        return dispatched;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Reset on detach, so a view attached again starts out not intercepting.
        interceptCount = 0;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isIntercepting() || super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isIntercepting() && touchListener != null) {
            // The listener's answer is both returned and kept, so dispatchTouchEvent can skip
            // onTouchUp.
            return touchConsumed = touchListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    public void setIntercept(boolean intercept) {
        int k = interceptCount;
        k = intercept ? k + 1 : k - 1;
        interceptCount = k;
    }

    public void setInterceptMoment(long duration){
        setIntercept(true);
        postDelayed(() -> setIntercept(false),duration);
    }

    public void setXTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    public boolean isIntercepting() {
        return interceptCount > 0;
    }

    public interface TouchListener {
        boolean onTouch(MotionEvent event);

        // Called on ACTION_UP when onTouch did not consume the event
        void onTouchUp(MotionEvent event);
    }
}
