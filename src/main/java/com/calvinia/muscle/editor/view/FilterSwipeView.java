/*
 * Turns horizontal gestures on an image into next or previous filter requests, while pinch and pan
 * handling stays in the parent TouchTransformLayout. At the original scale, a quick one-finger
 * drag is caught in onTouchMove. When a gesture that never had a second finger is released,
 * checkFilterSwipe also compares the base matrix's edges with their resting positions. Both paths
 * go through notifyFilterChange, which rate-limits the listener and resets the matrix.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.util.ImageTransformer;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class FilterSwipeView extends TouchTransformLayout {

    private static final int SWIPE_THRESHOLD = ScreenUtils.dpToPx(60.0F);
    private FilterChangeListener filterChangeListener;
    private float downX;
    private long downTime;

    private long lastChangeTime;
    private boolean allowLeft = true;
    private boolean allowRight = false;

    public FilterSwipeView(Context context) {
        super(context);
    }

    /**
     * Sends at most one notification per 400 ms, and the timestamp only advances when a listener
     * is set. The sign of diff picks the direction: a leftward drag of -150 gives next = true, and
     * a rightward drag of 150 gives false. The matrix is reset even when the change is suppressed.
     */
    private void notifyFilterChange(float diff) {
        if (System.currentTimeMillis() - lastChangeTime > 400) {
            if (filterChangeListener != null) {
                filterChangeListener.onFilterChange(diff < 100);
                lastChangeTime = System.currentTimeMillis();
            }
        }
        transformHelper.resetMatrix();
    }

    private void handleSwipe(MotionEvent event) {
        if (transformHelper == null) {
            return;
        }
        long timeDiff = System.currentTimeMillis() - downTime;
        // downX == 10086 marks a gesture whose swipe was already handled
        if (event.getPointerCount() == 1 && downX != 10086 && timeDiff < 800) {
            if (transformHelper.isAtOriginalScale()) {
                float diff = event.getX() - downX;
                if (diff > 100 || diff < -100) {//切换滤镜
                    downX = 10086;
                    notifyFilterChange(diff);
                }
            }
        }
    }

    @Override
    public void onTouchUp2(MotionEvent event) {
        super.onTouchUp2(event);
        // Ends the gesture so later moves cannot trigger handleSwipe. touchEnabled is set by
        // onPointerDown, so checkFilterSwipe runs only for single-finger gestures, and the flag is
        // then cleared for the next gesture.
        downX = 10086;

        if (!touchEnabled) {
            checkFilterSwipe();
        }
        touchEnabled = false;
    }

    public void checkFilterSwipe() {
        ImageTransformer ht = transformHelper;
        if (ht == null) {
            return;
        }
        // Maps the image's left edge (offsetX) and its mirrored right edge through the base
        // matrix; the differences show how far each edge has been dragged from rest.
        float rectLeft = ht.getOffsetX();
        float rectTop = 0;
        float rectRight = ht.viewWidth - rectLeft;
        float rectBottom = 0;
        float[] touchDownPoint = new float[]{
                rectLeft, rectTop,
                rectRight, rectBottom};

        ht.getBaseMatrix().mapPoints(touchDownPoint);
        float diff1 = touchDownPoint[0] - rectLeft;
        float diff2 = touchDownPoint[2] - rectRight;
        // A right edge pulled left by more than 60 dp counts as a swipe left when allowed. A left
        // edge pulled right counts as a swipe right, which is off by default.
        if (diff2 < -SWIPE_THRESHOLD && allowLeft) {
            notifyFilterChange(diff2);
        } else if (diff1 > SWIPE_THRESHOLD && allowRight) {
            notifyFilterChange(diff1);
        }
    }

    public void setSwipeEnabled(boolean left, boolean right) {
        allowLeft = left;
        allowRight = right;
    }

    public void setFilterChangeListener(FilterChangeListener filterChangeListener) {
        this.filterChangeListener = filterChangeListener;
    }

    @Override
    public boolean onTouchDown2(MotionEvent event) {
        downX = event.getX();
        downTime = System.currentTimeMillis();
        return super.onTouchDown2(event);
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        // The parent's move handling runs only when the image is zoomed.
        if (transformHelper != null && !transformHelper.isAtOriginalScale()) {
            super.onTouchMove(event);
        }
        if (event.getPointerCount() == 1) {
            handleSwipe(event);
        }
    }

    @Override
    public void onPointerDown(MotionEvent event) {
        super.onPointerDown(event);
        touchEnabled = true;
    }

    public interface FilterChangeListener {
        void onFilterChange(boolean next);
    }
}
