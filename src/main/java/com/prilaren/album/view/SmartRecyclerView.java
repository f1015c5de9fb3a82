/*
 * A RecyclerView with scroll helpers that bring an item into view, centre it, or align it to the
 * start edge, each either animated or instant. The animated paths use SpeedScroller, whose pace
 * follows the speed field and which can centre the target instead of the default minimal fit.
 * smartShow and smartShowQuickly first ask neighbourTarget which adjacent item to aim at, so the
 * item ends up with a neighbour visible beside it. Most helpers need a LinearLayoutManager and
 * ignore negative positions.
 */
package com.prilaren.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmartRecyclerView extends RecyclerView {

    /**
     * Divisor of the default smooth-scroll time per pixel: 2 scrolls twice as fast, 0.5 half as
     * fast.
     */
    private float speed = 1f;

    public SmartRecyclerView(@NonNull Context context) {
        super(context);
    }

    public SmartRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean isSmoothScrolling() {
        LayoutManager lm = getLayoutManager();
        // false when no layout manager is set.
        return lm != null && lm.isSmoothScrolling();
    }

    /** Scrolls smoothly so that the item and its neighbours are visible. */
    public void smartShow(int position) {
        int target = neighbourTarget(position);
        LayoutManager lm = getLayoutManager();
        // -1 means no scroll is needed or possible; lm is non-null here because neighbourTarget
        // already required a LinearLayoutManager.
        if (target >= 0) {
            // toMiddle false keeps the default fit, so the neighbour just comes into view at the
            // nearer edge.
            SpeedScroller scroller = new SpeedScroller(getContext(), speed, false);
            scroller.setTargetPosition(target);
            lm.startSmoothScroll(scroller);
        }
    }

    public void smartShowQuickly(int position) {
        int target = neighbourTarget(position);
        if (target >= 0) {
            // Jumps without animation; the target is only made visible, not centred.
            scrollToPosition(target);
        }
    }

    public void smoothScrollToMiddle(int position) {
        LayoutManager lm = getLayoutManager();
        if (lm == null || position < 0) {
            return;
        }
        // Unlike smartShow, this works with any layout manager and aims at the item itself,
        // centred.
        SpeedScroller scroller = new SpeedScroller(getContext(), speed, true);
        scroller.setTargetPosition(position);
        lm.startSmoothScroll(scroller);
    }

    public void scrollToMiddleQuickly(int position) {
        LayoutManager lm = getLayoutManager();
        if (!(lm instanceof LinearLayoutManager) || position < 0) {
            return;
        }
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        boolean horizontal = llm.getOrientation() == HORIZONTAL;
        int size = horizontal ? getWidth() : getHeight();
        View child = llm.findViewByPosition(position);
        // An item not laid out yet has no view, so its size counts as 0 and its start edge, not
        // its middle, lands at the centre.
        int itemSize = child == null ? 0 : (horizontal ? child.getWidth() : child.getHeight());
        // With a width of 1080 and a 200-wide item the offset is 440, leaving 440 on each side.
        llm.scrollToPositionWithOffset(position, (size - itemSize) / 2);
    }

    public void scrollToLeft(int position) {
        LayoutManager lm = getLayoutManager();
        // Offset 0 puts the item at the start edge: left when horizontal, top when vertical.
        if (lm instanceof LinearLayoutManager && position >= 0) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        }
    }

    private int neighbourTarget(int position) {
        LayoutManager lm = getLayoutManager();
        Adapter<?> adapter = getAdapter();
        if (!(lm instanceof LinearLayoutManager) || adapter == null || position < 0) {
            return -1;
        }
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        // Both return RecyclerView.NO_POSITION (-1) when no item is fully visible; then any
        // position counts as at or past the last, and the next item is targeted.
        int first = llm.findFirstCompletelyVisibleItemPosition();
        int last = llm.findLastCompletelyVisibleItemPosition();
        // With items 3 to 7 fully visible: position 3 aims at 2, position 8 aims at 9 (capped at
        // the last item), position 5 returns -1.
        if (position <= first) {
            return Math.max(0, position - 1);
        }
        if (position >= last) {
            return Math.min(adapter.getItemCount() - 1, position + 1);
        }
        return -1;
    }

    private static class SpeedScroller extends LinearSmoothScroller {

        private final float speed;
        private final boolean toMiddle;

        SpeedScroller(Context context, float speed, boolean toMiddle) {
            super(context);
            this.speed = speed;
            this.toMiddle = toMiddle;
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Dividing the per-pixel time by speed is what makes the speed field take effect.
            return super.calculateSpeedPerPixel(displayMetrics) / speed;
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            if (!toMiddle) {
                return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
            }
            // Distance from the view's centre to the box's centre: box 0 to 1000 and view 100 to
            // 300 give 500 - 200 = 300, moving the view so its centre reaches 500; the snap
            // preference is ignored in this mode.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }
    }
}
