/*
 * Robolectric tests for DetectFrameView, the overlay where the user places a square box on the
 * photo by hand. show builds an activity holding a small clickable view, shows the overlay with
 * that view as a circular highlight target and photo bounds of (0,100)-(300,400), and makes the
 * detect button record getDetectRect and dismiss. Tests tap, drag and pinch through
 * dispatchTouchEvent. They compare the box, given relative to the photo bounds, with exact
 * rectangles.
 */
package com.calvinia.muscle.editor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectFrameViewTest {

    /**
     * Rects handed over by the detect button, one per press.
     */
    private final List<Rect> detected = new ArrayList<>();
    /**
     * One 'back' entry per click on the highlighted view.
     */
    private final List<String> clicks = new ArrayList<>();
    private Activity activity;
    private View back;

    /** As FaceBodyEditPanel.createDetectOverlay shows the manual detect box over the photo when detection failed. */
    private DetectFrameView show(boolean face) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        back = new View(activity);
        back.setOnClickListener(v -> clicks.add("back"));
        // A 12x12 target placed 100 px from the left and 40 px from the top; the last test taps 4
        // px beyond its bottom-right corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(12, 12);
        params.leftMargin = 100;
        params.topMargin = 40;
        root.addView(back, params);
        Flow.idle(50);

        DetectFrameView overlay = new DetectFrameView(activity, face);
        overlay.addTarget(new HighlightOverlay.HighlightBuilder().view(back, HighlightOverlay.ShapeType.Circle).build());
        // Photo bounds in overlay coordinates: 300 wide and 300 tall, starting 100 px down.
        overlay.setBounds(new RectF(0, 100, 300, 400));
        overlay.setTipText("No face found");
        overlay.show();
        // Replaces the button's click handler, so a press records the rect and the handler closes
        // the overlay itself.
        overlay.findViewById(R.id.tvBtnDetect).setOnClickListener(v -> {
            detected.add(overlay.getDetectRect());
            overlay.dismiss();
        });
        Flow.idle(50);
        return overlay;
    }

    private static MotionEvent event(int action, float... xy) {
        // Coordinates come as x,y pairs, one pair per finger, as the pinch test passes four values
        // for two fingers.
        return Flow.fingers(SystemClock.uptimeMillis(), action, xy);
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        Flow.idle(50);
    }

    @Test
    public void theBoxStartsCenteredAndTheDetectButtonSendsItsRect() {
        DetectFrameView overlay = show(true);
        View button = overlay.findViewById(R.id.tvBtnDetect);
        assertTrue(overlay.isShowing());

        // The tap goes to the overlay rather than the button, so the overlay must route it to its
        // own child.
        tap(overlay, button.getLeft() + 2, button.getTop() + 2);

        assertEquals(1, detected.size());
        // The starting box is 120 px square, centred in the 300x300 photo: (300 - 120) / 2 = 90 on
        // each side, ending at 210.
        assertEquals(new Rect(90, 90, 210, 210), detected.get(0));
        assertFalse(overlay.isShowing());
        assertNull(overlay.getParent());
    }

    @Test
    public void dragMovesTheBoxButKeepsItOnThePhoto() {
        DetectFrameView overlay = show(true);

        // A drag by (+30, -20) from (150,250) moves the box from (90,90) to (120,70) and keeps its
        // size.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 150, 250));
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 180, 230));
        assertEquals(new Rect(120, 70, 240, 190), overlay.getDetectRect());

        // This move would push the box off the photo, so it stops with its right and bottom edges
        // at 300, giving 300 - 120 = 180 for left and top.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 500, 900));
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 500, 900));
        assertEquals(new Rect(180, 180, 300, 300), overlay.getDetectRect());
    }

    @Test
    public void pinchResizesTheBoxUpToThePhoto() {
        DetectFrameView overlay = show(true);

        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 140, 250));
        // Second finger down, with pointer index 1 encoded in the action; the fingers start 20 px
        // apart.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                140, 250, 160, 250));
        // Spreading the fingers from 20 to 40 px doubles the box from 120 to 240 around its centre
        // 150: 150 - 120 = 30 and 150 + 120 = 270.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 130, 250, 170, 250));
        Rect bigger = overlay.getDetectRect();
        assertEquals(240, bigger.width());
        assertEquals(new Rect(30, 30, 270, 270), bigger);

        // A 400 px spread would ask for a box far larger than the photo, so the width stops at the
        // photo's 300.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 250, 400, 250));
        assertEquals(300, overlay.getDetectRect().width());
    }

    @Test
    public void aTapBesideASmallHighlightedButtonStillPressesItAndClosesTheOverlay() {
        DetectFrameView overlay = show(false);
        int[] at = new int[2];
        back.getLocationOnScreen(at);
        int[] mine = new int[2];
        overlay.getLocationOnScreen(mine);

        // Converts the target's screen position into overlay coordinates and taps 4 px past its
        // bottom-right corner, outside the 12 px view, yet the press still reaches it.
        tap(overlay, at[0] - mine[0] + 12 + 4, at[1] - mine[1] + 12 + 4);

        assertEquals(1, clicks.size());
        assertFalse(overlay.isShowing());
        // The detect button was never pressed, and back stays attached because only the overlay is
        // dismissed.
        assertTrue(detected.isEmpty());
        assertNotNull(back.getParent());
    }
}
