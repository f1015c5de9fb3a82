/*
 * Splits this layout's own touch events by action into abstract hooks that subclasses implement,
 * and lets a gesture be cut short. After blockTouch, every later event of the current gesture
 * returns false until the next ACTION_DOWN clears the block.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class TouchGestureLayout extends ConstraintLayout {

    protected OnTouchGestureListener touchListener;
    private boolean touchBlocked;

    public TouchGestureLayout(Context context) {
        super(context);
    }

    public TouchGestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // ACTION_DOWN always clears the block first, so a block set during one gesture
                // never carries into the next.
                touchBlocked = false;
                break;
            }
            default: {
                if (touchBlocked) {
                    return false;
                }
            }
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The hook's result is what this method returns for the down, which decides
                // whether the rest of the gesture is delivered here.
                return onTouchDown2(event);
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                onPointerDown(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Exactly two pointers count as multi-touch; one, or three and more, go to
                // onTouchMove.
                if (event.getPointerCount() == 2) {
                    onMultiTouchMove(event);
                } else {
                    onTouchMove(event);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                onPointerUp(event);
                break;
            }
            case MotionEvent.ACTION_UP: {
                onTouchUp2(event);
                break;
            }
        }
        // Every other action, including ones no hook handles, returns the superclass's result.
        return super.onTouchEvent(event);
    }

    /**
     * Only stores the listener for subclasses; it is a separate overload from View's own
     * setOnTouchListener.
     */
    public void setOnTouchListener(OnTouchGestureListener listener) {
        this.touchListener = listener;
    }

    public void blockTouch() {
        touchBlocked = true;
    }

    public abstract boolean onTouchDown2(MotionEvent event);

    public abstract void onTouchMove(MotionEvent event);

    public abstract void onPointerDown(MotionEvent event);

    public abstract void onMultiTouchMove(MotionEvent event);

    public abstract void onPointerUp(MotionEvent event);

    public abstract void onTouchUp2(MotionEvent event);

    public interface OnTouchGestureListener {

        boolean onGestureIntercept(MotionEvent event);

        void onPointerDown(MotionEvent event);

        void onPointerUp(MotionEvent event);

        void onTouchMove(MotionEvent event);

        void onGestureEnd(MotionEvent event);

        void onMultiTouchMove(MotionEvent event);

    }

}
