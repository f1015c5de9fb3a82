/*
 * Tests the warp box of ManualAdjustView2 on a 400x600 view. The centre handle moves the whole
 * box, and pulling a side handle widens it evenly about the centre. Neither side can go below 60
 * px from the centre, and a touch away from the handles is not taken. attach builds the view and a
 * listener that logs each callback name into calls. drag sends a down event and, only if the view
 * takes it, moves and an up event, then lets the view settle.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.calvinia.muscle.editor.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManualAdjustView2Test {

    /**
     * Listener callback names in order; JUnit makes a new instance per test, so each test starts
     * with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private ManualAdjustView2 view;

    /** As LegsEditPanel.ensureManualView puts the warp box over a 400x600 preview. */
    private void attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        view = new ManualAdjustView2(activity, new ViewTransform());
        view.setViewSize(400, 600);
        layout.addView(view, new FrameLayout.LayoutParams(400, 600));
        view.setDragIconTransform(true);
        view.setControlListener(new TwoFingerGestureView.ControlListener() {
            @Override
            public void onControlStart() {
                calls.add("controlStart");
            }

            @Override
            public void onPointerDown() {
                calls.add("down");
            }

            @Override
            public void onPointerUp() {
                calls.add("up");
            }

            @Override
            public void onDragChanged() {
                calls.add("drag");
            }

            @Override
            public void onDragUpdate() {
            }

            @Override
            public void onControlEnd() {
                calls.add("end");
            }
        });
        // Idling lets the layout pass run before touches are sent.
        Flow.idle(50);
    }

    /**
     * Sends four moves at quarter steps 16 ms apart and an up at 80 ms. For example, 206 to 236
     * moves through 213.5, 221, 228.5 and 236. Returns whether the view took the down event.
     */
    private boolean drag(float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0);
        boolean taken = view.dispatchTouchEvent(down);
        if (taken) {
            for (int i = 1; i <= 4; i++) {
                float x = fromX + (toX - fromX) * i / 4, y = fromY + (toY - fromY) * i / 4;
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 16, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, toX, toY, 0));
        }
        // The 600 ms idle lets any posted work after the up event finish before the box is read.
        Flow.idle(600);
        return taken;
    }

    @Test
    public void theCenterHandleMovesTheWholeBoxAndTheSavedPositionBringsItBack() {
        attach();
        WarpGrid start = view.getCurrentPos();
        // The box starts centred at (200, 300), the middle of the 400x600 view.
        assertEquals(new PointF(200, 300), start.getOriginPoint());

        // The down at (206, 295) is near the centre handle; moving by (30, 20) puts the origin at
        // (230, 320).
        assertTrue(drag(206, 295, 236, 315));

        WarpGrid moved = view.getCurrentPos();
        assertEquals(230f, moved.getOriginPoint().x, 0.5f);
        assertEquals(320f, moved.getOriginPoint().y, 0.5f);
        // Both axis points shift by the same amounts as the origin, so the box is moved, not
        // resized.
        assertEquals(start.getXAxisPoint().x + 30, moved.getXAxisPoint().x, 0.5f);
        assertEquals(start.getYAxisPoint().y + 20, moved.getYAxisPoint().y, 0.5f);
        assertEquals("down", calls.get(0));
        assertTrue(calls.contains("drag"));
        assertEquals("up", calls.get(calls.size() - 1));

        // Setting the original position restores the start origin and x axis point exactly.
        view.setPos(view.getOriginalPos());
        assertEquals(new PointF(200, 300), view.getCurrentPos().getOriginPoint());
        assertEquals(start.getXAxisPoint(), view.getCurrentPos().getXAxisPoint());
    }

    @Test
    public void pullingTheRightHandleWidensTheBoxOnBothSides() {
        attach();
        WarpGrid start = view.getCurrentPos();
        // The corner point's x is the right edge and the x axis point's x is the left edge.
        float rightX = start.getCornerPoint().x;
        float leftX = start.getXAxisPoint().x;

        // The drag starts 8 px right of the edge and moves 40 px. The right edge gains 40, the
        // left loses 40 and the centre stays at 200.
        assertTrue(drag(rightX + 8, 306, rightX + 48, 306));

        WarpGrid wider = view.getCurrentPos();
        assertEquals(rightX + 40, wider.getCornerPoint().x, 1f);
        assertEquals(leftX - 40, wider.getXAxisPoint().x, 1f);
        assertEquals(200f, wider.getOriginPoint().x, 0.5f);
    }

    @Test
    public void theBoxCannotBeSqueezedBelowItsMinimumWidth() {
        attach();
        float rightX = view.getCurrentPos().getCornerPoint().x;

        // The right edge is dragged to x = 150, past the centre at 200, but each half stays 60 px
        // wide.
        drag(rightX, 300, 150, 300);

        WarpGrid narrow = view.getCurrentPos();
        assertEquals(60f, narrow.getCornerPoint().x - narrow.getOriginPoint().x, 1f);
        assertEquals(60f, narrow.getOriginPoint().x - narrow.getXAxisPoint().x, 1f);
    }

    @Test
    public void aHandleDraggedAfterTheOtherSideKeepsTheMinimumWidthOfTheBoxAsItIsNow() {
        attach();
        // Pulling the left handle in to the centre leaves the box at its minimum. Then the right
        // handle is pulled 45 px further in with a single move.
        drag(view.getCurrentPos().getXAxisPoint().x, 300, 200, 300);
        float rightX = view.getCurrentPos().getCornerPoint().x;

        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rightX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 16, MotionEvent.ACTION_MOVE, rightX - 45, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 32, MotionEvent.ACTION_UP, rightX - 45, 300, 0));
        Flow.idle(600);

        WarpGrid narrow = view.getCurrentPos();
        // The right half is still 60 px, so the minimum is held against the box's current
        // position.
        assertEquals(60f, narrow.getCornerPoint().x - narrow.getOriginPoint().x, 1f);
    }

    @Test
    public void aTouchOffTheHandlesIsLeftToThePhoto() {
        attach();
        WarpGrid start = view.getCurrentPos();

        // (40, 80) is far from the box, so the down is not taken, no moves are sent, no callback
        // runs and the box stays where it was.
        assertFalse(drag(40, 80, 90, 120));

        assertTrue(calls.isEmpty());
        assertEquals(start.getOriginPoint(), view.getCurrentPos().getOriginPoint());
    }
}
