/*
 * Routes a frame layout's raw touch events to three abstract hooks for subclasses: press, move and
 * release. The press hook's result decides whether the layout claims the gesture. For move and
 * release the hook runs first, and the layout's default touch handling supplies the result.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 用于拦截各种手势事件的帧布局
 */
public abstract class GestureFrameLayout extends FrameLayout {

    public GestureFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 按下时调用，返回值作为onTouchEvent的结果
     */
    public abstract boolean onTouchDown(MotionEvent event);

    /**
     * 移动时调用，返回值不使用
     */
    public abstract boolean onTouchMove(MotionEvent event);

    /**
     * 手指抬起时调用
     */
    public abstract void onTouchUp(MotionEvent event);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Masking drops the pointer-index bits so the switch compares only the action kind;
        // pointer-down, pointer-up and cancel match no case and reach no hook.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
        }
        return super.onTouchEvent(event);
    }

}
