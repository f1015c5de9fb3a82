/*
 * Full-window touch overlay that reports which rectangle, if any, a finger lands on. Callers add
 * HitArea rectangles in view coordinates, optionally set a height, then call show, which attaches
 * the view to the activity's decor view and takes focus. On ACTION_DOWN the listener gets the
 * index of the first matching area or -1, and dismiss detaches the view and empties the list.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class HitOverlayView extends View {

    protected final List<HitArea> rects = new ArrayList<>(3);
    private Activity activity;
    private OnHitListener listener;
    /**
     * -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so by default the overlay fills the decor
     * view in both directions; only height has a setter.
     */
    private int width = -1, height = -1;

    public HitOverlayView(Activity activity, OnHitListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Areas are tested in insertion order, so overlaps resolve to the lower index: if areas 0 and
     * 2 both contain the touch, 0 is reported. The listener's return value becomes the touch
     * handler's result.
     */
    private boolean hitTest(MotionEvent event) {
        if (rects == null) {
            return listener.onItemHit(-1);
        }
        final int size = rects.size();
        for (int i = 0; i < size; i++) {
            final HitArea r = rects.get(i);
            if (containsPoint(r, event.getX(), event.getY())) {
                return listener.onItemHit(i);
            }
        }
        return listener.onItemHit(-1);
    }

    private void clearRects() {
        if (rects != null) {
            rects.clear();
        }
    }

    /**
     * Appends rather than replaces, so two calls before show keep both batches, until dismiss
     * clears them.
     */
    public HitOverlayView addRects(List<HitArea> rects) {
        this.rects.addAll(rects);
        return this;
    }

    public HitOverlayView show() {
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        rootView.addView(this, new ViewGroup.LayoutParams(width, height));
        requestFocus();
        return this;
    }

    public void dismiss() {
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        rootView.removeView(this);
        clearRects();
    }

    public HitOverlayView setHeight(int height) {
        this.height = height;
        return this;
    }

    protected boolean containsPoint(HitArea area, float x, float y) {
        float width = area.width;
        float height = area.height;
        float right = area.x + width;
        float bottom = area.y + height;
        // Edges count as inside: for x=10 and width=20 the right edge is 30, so a touch at 30 hits
        // and one at 30.1 misses.
        return area.x <= x && right >= x && area.y <= y && bottom >= y;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN consults the listener; if it returns false the framework stops
        // delivering the rest of that gesture here, otherwise later actions fall through and are
        // consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return hitTest(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public static class HitArea {
        public float x;
        public float y;
        public float width;
        public float height;
    }

    public interface OnHitListener {
        /**
         * {@link HitOverlayView} When you click
         *
         * @param position Respond to the position on the button, or - 1 if there is no response
         * @return true 消耗事件, 否则传递到父级 View
         */
        boolean onItemHit(int position);
    }
}
