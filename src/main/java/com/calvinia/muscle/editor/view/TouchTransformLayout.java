/*
 * Forwards every touch hook from TouchGestureLayout to the TransformView found two levels up, and
 * holds an optional ImageTransformer for the scale. The TransformView is looked up on attach and
 * cleared on detach. While it is missing, moves and pointer events are dropped, and a down still
 * returns true.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calvinia.muscle.editor.util.ImageTransformer;

public class TouchTransformLayout extends TouchGestureLayout {

    public ImageTransformer transformHelper;
    public TransformView transformView;
    protected boolean touchEnabled;

    public TouchTransformLayout(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; this turns drawing on.
        setWillNotDraw(false);
    }

    public TouchTransformLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
    }

    private void attachTransformView() {
        try {
            // A grandparent of another type, or a missing parent, lands in the catch and leaves
            // transformView null.
            transformView = (TransformView) getParent().getParent();
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachTransformView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        transformView = null;
    }

    protected float getCurrentScale() {
        // Falls back to 1 when no helper is set.
        return transformHelper == null ? 1f : transformHelper.getBaseScale();
    }

    public void setTransformHelper(ImageTransformer helper) {
        transformHelper = helper;
    }

    @Override
    public boolean onTouchDown2(MotionEvent event) {
        // Returns true without a TransformView, so the gesture keeps being delivered even though
        // nothing handles it.
        return transformView == null || transformView.onTouchDown2(event);
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        if (transformView != null) {
            transformView.onTouchMove(event);
        }
    }

    @Override
    public void onPointerDown(MotionEvent event) {
        if (transformView != null) {
            transformView.onPointerDown(event);
        }
    }

    @Override
    public void onMultiTouchMove(MotionEvent event) {
        if (transformView != null) {
            transformView.onMultiTouchMove(event);
        }
    }

    @Override
    public void onPointerUp(MotionEvent event) {
        if (transformView != null) {
            transformView.onPointerUp(event);
        }
    }

    @Override
    public void onTouchUp2(MotionEvent event) {
        if (transformView != null) {
            transformView.onTouchUp2(event);
        }
    }
}
