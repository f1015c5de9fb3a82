/*
 * Robolectric tests for VideoSeekBar, a scrolling thumbnail timeline where the time under the
 * middle line follows the scroll position. attach builds a ten-second bar, sets a speed factor,
 * loads a clip path from the cache directory and records callbacks in calls, with their times in
 * seeks. frames steps time in 16 ms slices and draws the decor view after each one. touch takes
 * explicit down and event times, so a test controls how long a finger is held. Times are compared
 * within one pixel's worth of microseconds, DURATION_US / width + 1.
 */
package com.calvinia.muscle.editor.view.seekbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.calvinia.muscle.editor.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoSeekBarTest {

    /**
     * Ten seconds in microseconds.
     */
    private static final long DURATION_US = 10_000_000L;

    private final List<String> calls = new ArrayList<>();
    /**
     * Times passed to onTimeChanged, onTimeChangeEnd and onTimeSeek, in call order.
     */
    private final List<Long> seeks = new ArrayList<>();
    private VideoSeekBar seekBar;
    private Activity activity;

    /** As VideoProgressPanel sets up the timeline under the video editor's preview. */
    private void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        seekBar = new VideoSeekBar(activity, null);
        root.addView(seekBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        Flow.idle(50);
        seekBar.setTimeRange(DURATION_US, 0);
        seekBar.setSpeedFactor(0.6f);
        seekBar.setCallback(new VideoSeekBar.SeekBarCallback() {
            @Override
            public void onScrollIdle(boolean isGenerate) {
                calls.add("idle");
            }

            @Override
            public void onScrollStart() {
                calls.add("start");
            }

            @Override
            public void onTimeChanged(long timeUs, boolean lock) {
                calls.add("changed");
                seeks.add(timeUs);
            }

            @Override
            public void onTimeChangeEnd(long timeUs) {
                calls.add("end");
                seeks.add(timeUs);
            }

            @Override
            public void onTimeSeek(long timeUs) {
                calls.add("seek");
                seeks.add(timeUs);
            }
        });
        seekBar.loadSource(activity.getCacheDir() + "/clip.mp4");
        Flow.idle(300);
    }

    /** Lets the screen draw frames for {@code ms}, as the display would while the timeline scrolls. */
    private void frames(long ms) {
        View decor = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps the bitmap valid if the decor view has no size yet, since
        // Bitmap.createBitmap rejects zero dimensions.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 16) {
            Flow.idle(16);
            decor.draw(canvas);
        }
    }

    private void touch(View view, int action, float x, long downTime, long eventTime) {
        // downTime stays fixed across a gesture while eventTime advances, which is how a held
        // finger is shown to the view.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theTimeUnderTheMiddleLineFollowsTheScroll() {
        attach();
        int width = seekBar.thumbnailView.getWidth();
        assertTrue(width > 0);
        // Before any scroll the time under the line is 0.
        assertEquals(0, seekBar.getCurrentTimeUs());

        // Scrolls to a quarter of the clip, then draws frames for 400 ms before reading the time.
        seekBar.scrollToTime(DURATION_US / 4);
        frames(400);
        // The time comes from a whole-pixel scroll, so the allowed error is one pixel's share of
        // the duration plus one.
        assertEquals(DURATION_US / 4, seekBar.getCurrentTimeUs(), DURATION_US / width + 1);

        // A target past the end leaves the position at a quarter.
        seekBar.scrollToTime(DURATION_US + 1);
        frames(400);
        assertEquals(DURATION_US / 4, seekBar.getCurrentTimeUs(), DURATION_US / width + 1);

        // Scrolling the inner view to three widths, beyond the end, reads back exactly the full
        // duration.
        seekBar.scrollView.scrollTo(width * 3, 0);
        assertEquals(DURATION_US, seekBar.getCurrentTimeUs());
    }

    @Test
    public void aFingerDragReportsStartEndAndTheNewTime() {
        attach();
        int width = seekBar.thumbnailView.getWidth();
        MScrollView scroll = seekBar.scrollView;
        long down = SystemClock.uptimeMillis();
        // Starts at three quarters of the scroll view's width and moves 60 px left in two 20 ms
        // steps; the test expects scrollX above 0 afterwards.
        float x = scroll.getWidth() * 0.75f;

        touch(scroll, MotionEvent.ACTION_DOWN, x, down, down);
        touch(scroll, MotionEvent.ACTION_MOVE, x - 30, down, down + 20);
        touch(scroll, MotionEvent.ACTION_MOVE, x - 60, down, down + 40);
        touch(scroll, MotionEvent.ACTION_UP, x - 60, down, down + 60);
        frames(400);

        assertEquals("start", calls.get(calls.indexOf("start")));
        assertTrue(calls.toString(), calls.indexOf("end") > calls.indexOf("start"));
        assertTrue(calls.toString(), calls.contains("changed"));
        // Expected time is the scrolled share of the thumbnail width times the duration: scrollX /
        // width * DURATION_US.
        long expected = (long) (scroll.getScrollX() * 1f / width * DURATION_US);
        assertTrue(scroll.getScrollX() > 0);
        assertEquals(expected, seeks.get(seeks.size() - 1), DURATION_US / width + 1);
    }

    @Test
    public void holdingTheFingerStillSeeksTheFrameUnderTheLine() {
        attach();
        // Puts the middle line at five seconds first.
        seekBar.scrollToTime(DURATION_US / 2);
        frames(400);
        MScrollView scroll = seekBar.scrollView;
        long down = SystemClock.uptimeMillis();
        float x = scroll.getWidth() / 2f;

        touch(scroll, MotionEvent.ACTION_DOWN, x, down, down);
        // A finger held still for 100 ms has not sought yet; at 400 ms it has, to the time under
        // the line.
        touch(scroll, MotionEvent.ACTION_MOVE, x, down, down + 100);
        assertTrue(calls.toString(), !calls.contains("seek"));
        touch(scroll, MotionEvent.ACTION_MOVE, x, down, down + 400);

        assertTrue(calls.toString(), calls.contains("seek"));
        assertEquals(DURATION_US / 2, seeks.get(seeks.size() - 1), DURATION_US / seekBar.thumbnailView.getWidth() + 1);
    }
}
