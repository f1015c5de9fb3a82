/*
 * A LinearLayoutManager whose smoothScrollToPosition uses its own scroller with a fixed per-pixel
 * speed, bringing the target item's start edge to the start of the list. A new scroller is built
 * on each call, and any exception while it starts is caught and its stack trace printed.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmartLinearLayoutManager extends LinearLayoutManager {

    public SmartLinearLayoutManager(Context context) {
        super(context);
    }

    public SmartLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        try {
            SmartSmoothScroller linearSmoothScroller = new SmartSmoothScroller(recyclerView.getContext());
            linearSmoothScroller.setTargetPosition(position);
            startSmoothScroll(linearSmoothScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class SmartSmoothScroller extends LinearSmoothScroller {

        public SmartSmoothScroller(Context context) {
            super(context);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // The return value is milliseconds per pixel. With density 2 this is 0.4 ms per pixel,
            // so a 1000 px scroll takes about 400 ms.
            return 0.8f / displayMetrics.density;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // The direction vector comes from the enclosing manager, which knows its orientation
            // and whether its layout is reversed.
            return SmartLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getHorizontalSnapPreference() {
            // SNAP_TO_START aligns the target view's start edge with the parent's start edge,
            // whichever way the list scrolls.
            return LinearSmoothScroller.SNAP_TO_START;
        }

        @Override
        protected int getVerticalSnapPreference() {
            return LinearSmoothScroller.SNAP_TO_START;
        }
    }
}
