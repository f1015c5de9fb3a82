/*
 * Turns a raw MotionEvent stream into down, tap, up and move callbacks. A gesture goes from idle
 * to touched-down on ACTION_DOWN, then to moving once pointer 0 strays beyond the system touch
 * slop; only the moving state produces onMove, and a lift that never left the slop yields
 * onSingleTap. Moves are reported as deltas from the previous event, using one tracked pointer for
 * panning or two for pan, scale and rotation. Every event is also passed to handleEvent, whose
 * result is returned.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TouchGestureHandler {
    private static final int STATE_IDLE = 0;
    private static final int STATE_TOUCH_DOWN = 1;
    private static final int STATE_MOVING = 2;

    private final OnGestureListener listener;
    /**
     * Scaled touch slop in pixels, taken from ViewConfiguration.
     */
    private final int touchSlop;

    private int state = STATE_IDLE;
    private final PointF downPoint = new PointF();
    /**
     * Positions of the tracked pointers at the previous move; each onMove is measured from these.
     */
    private final PointF primaryPoint = new PointF();
    private final PointF secondaryPoint = new PointF();
    /**
     * Tracked pointer ids; INVALID_POINTER_ID makes the next move re-seed from the current event.
     */
    private int primaryPointerId = MotionEvent.INVALID_POINTER_ID;
    private int secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * The most recent event given to onTouchEvent, read back by getCenter and getLastEvent.
     */
    private MotionEvent lastEvent;
    private int pointerCount = 0;


    public interface OnGestureListener {
        boolean handleEvent(MotionEvent event);
        void onTouchDown(float touchX, float touchY);
        void onSingleTap(float touchX, float touchY);
        void onTouchUp(float touchX, float touchY);
        void onMove(float dx, float dy, float scale, float rotation);
        void onPointerChanged(int pointerCount);
    }

    public TouchGestureHandler(Context context, OnGestureListener listener) {
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MotionEvent getLastEvent() {
        return lastEvent;
    }

    public PointF getCenter() {
        if (lastEvent == null) {
            return new PointF(0, 0);
        }
        // Looks fingers up by tracked id rather than index, so the centre follows the same fingers
        // handleMove measures.
        if (lastEvent.getPointerCount() >= 2) {
            final int primaryPointerIndex = lastEvent.findPointerIndex(primaryPointerId);
            final int secondaryPointerIndex = lastEvent.findPointerIndex(secondaryPointerId);
            float x0 = lastEvent.getX(primaryPointerIndex);
            float y0 = lastEvent.getY(primaryPointerIndex);
            float x1 = lastEvent.getX(secondaryPointerIndex);
            float y1 = lastEvent.getY(secondaryPointerIndex);

            return new PointF((x0 + x1) / 2, (y0 + y1) / 2);
        }
        int primaryPointerIndex = lastEvent.findPointerIndex(primaryPointerId);
        float x0 = lastEvent.getX(primaryPointerIndex);
        float y0 = lastEvent.getY(primaryPointerIndex);
        return new PointF(x0, y0);
    }


    public boolean onTouchEvent(MotionEvent event) {
        lastEvent = event;

        final float x = event.getX();
        final float y = event.getY();

        // Fires only when the count differs from the previous event: counts 1, 2, 2, 1 give calls
        // for 1, 2 and 1.
        if (event.getPointerCount() != pointerCount) {
            pointerCount = event.getPointerCount();
            listener.onPointerChanged(pointerCount);
        }

        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                state = STATE_TOUCH_DOWN;
                downPoint.set(x, y);
                listener.onTouchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // x and y belong to pointer 0. With slop 16 and down at (100, 100), a move to
                // (110, 110) is 14.1 away and keeps waiting, while (120, 100) is 20 away and
                // starts moving.
                if (state == STATE_TOUCH_DOWN && (distance(x, y, downPoint.x, downPoint.y) > touchSlop)) {
                    state = STATE_MOVING;
                    // Ids are still invalid here, so handleMove re-seeds from this event and the
                    // first onMove reports zero movement.
                    primaryPoint.set(x, y);
                }
                if (state == STATE_MOVING) {
                    handleMove(event);
                }
                return listener.handleEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onTouchUp(x, y);
                // CANCEL takes the same path, so it too can report a tap.
                if (state == STATE_TOUCH_DOWN && distance(x, y, downPoint.x, downPoint.y) <= touchSlop) {
                    listener.onSingleTap(x, y);
                }
                state = STATE_IDLE;
                resetPointers();
                return listener.handleEvent(event);
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Clearing the ids makes the next move re-seed both points, so a finger joining or
                // leaving does not appear as a jump in pan or scale.
                resetPointers();
                return listener.handleEvent(event);
        }

        return listener.handleEvent(event);
    }

    private float distance(float x0, float y0, float x1, float y1) {
        float dx = x0 - x1;
        float dy = y0 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float angle(float x0, float y0, float x1, float y1) {
        return (float) Math.atan2(y0 - y1, x0 - x1);
    }

    private void handleMove(MotionEvent event) {
        updatePointers(event);
        if (event.getPointerCount() >= 2) {
            final int primaryPointerIndex = event.findPointerIndex(primaryPointerId);
            final int secondaryPointerIndex = event.findPointerIndex(secondaryPointerId);
            float x0 = event.getX(primaryPointerIndex);
            float y0 = event.getY(primaryPointerIndex);
            float x1 = event.getX(secondaryPointerIndex);
            float y1 = event.getY(secondaryPointerIndex);
            // Pan is the shift of the midpoint, scale the ratio of finger distances and rotation
            // the change in atan2 angle in radians. Fingers moving from (0,0),(100,0) to
            // (0,0),(200,0) give dx 50, dy 0, scale 2, rotation 0.
            float dx = (x0 + x1 - (primaryPoint.x + secondaryPoint.x)) / 2;
            float dy = (y0 + y1 - (primaryPoint.y + secondaryPoint.y)) / 2;
            float scale = distance(x0, y0, x1, y1) / distance(primaryPoint.x, primaryPoint.y, secondaryPoint.x, secondaryPoint.y);
            float rotation = angle(x0, y0, x1, y1) - angle(primaryPoint.x, primaryPoint.y, secondaryPoint.x, secondaryPoint.y);
            listener.onMove(dx, dy, scale, rotation);

            // Storing the current points makes the next event's values incremental.
            primaryPoint.set(x0, y0);
            secondaryPoint.set(x1, y1);
        } else {
            final int primaryPointerIndex = event.findPointerIndex(primaryPointerId);
            float x0 = event.getX(primaryPointerIndex);
            float y0 = event.getY(primaryPointerIndex);
            float dx = x0 - primaryPoint.x;
            float dy = y0 - primaryPoint.y;
            // One finger only pans, so scale 1 and rotation 0 are sent.
            listener.onMove(dx, dy, 1, 0);

            primaryPoint.set(x0, y0);
        }
    }

    private void resetPointers() {
        primaryPointerId = MotionEvent.INVALID_POINTER_ID;
        secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
    }

    private void updatePointers(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            final int primaryPointerIndex = event.findPointerIndex(primaryPointerId);
            final int secondaryPointerIndex = event.findPointerIndex(secondaryPointerId);
            // If either tracked finger is gone, tracking restarts on indices 0 and 1 with their
            // current positions as the baseline.
            if (primaryPointerIndex < 0 || secondaryPointerIndex < 0) {
                primaryPointerId = event.getPointerId(0);
                secondaryPointerId = event.getPointerId(1);
                primaryPoint.set(event.getX(0), event.getY(0));
                secondaryPoint.set(event.getX(1), event.getY(1));
            }
        } else {
            // A primary that is still present keeps its baseline; the secondary is dropped because
            // only one pointer remains.
            if (event.findPointerIndex(primaryPointerId) < 0) {
                primaryPointerId = event.getPointerId(0);
                primaryPoint.set(event.getX(0), event.getY(0));
            }
            secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
        }
    }
}
