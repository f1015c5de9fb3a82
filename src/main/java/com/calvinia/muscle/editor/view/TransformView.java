/*
 * Forwards the gesture callbacks of TouchGestureLayout to touchListener, but only for gestures
 * that the listener accepted on touch down. onTouchDown2 stores the answer from onGestureIntercept
 * in gestureActive. The later move, pointer and up callbacks each return early without a listener
 * and forward only while gestureActive is true.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TransformView extends TouchGestureLayout {

    public boolean gesturing;
    public boolean scaling;
    public boolean dragging;

    public TransformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Written only in onTouchDown2, so the value persists after the touch ends until the next
     * down. When no listener is set at down, the previous value is kept.
     */
    private boolean gestureActive;

    @Override
    public void onTouchUp2(MotionEvent event) {
        if (touchListener == null) {
            return;
        }
        if (gestureActive) {
            touchListener.onGestureEnd(event);
        }
    }

    @Override
    public boolean onTouchDown2(MotionEvent event) {
        if (touchListener != null) {
            gestureActive = touchListener.onGestureIntercept(event);
        }
        // Returns true even when the listener declines, so this view keeps receiving the rest of
        // the touch sequence.
        return true;
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        if (touchListener == null) {
            return;
        }
        if (gestureActive) {
            touchListener.onTouchMove(event);
        }
    }

    @Override
    public void onPointerDown(MotionEvent event) {
        if (touchListener == null) {
            return;
        }
        if (gestureActive) {
            touchListener.onPointerDown(event);
        }
    }

    @Override
    public void onMultiTouchMove(MotionEvent event) {
        if (touchListener == null) {
            return;
        }
        if (gestureActive) {
            touchListener.onMultiTouchMove(event);
        }
    }

    @Override
    public void onPointerUp(MotionEvent event) {
        if (touchListener == null) {
            return;
        }
        if (gestureActive) {
            touchListener.onPointerUp(event);
        }
    }
}
