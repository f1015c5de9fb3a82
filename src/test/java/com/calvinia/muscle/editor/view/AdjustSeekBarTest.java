/*
 * Robolectric tests that drive an AdjustSeekBar with synthetic touches and direct setter calls.
 * They check the bar's reported progress, the inner SeekBar's primary and secondary progress, the
 * thumb position and the listener calls. attach builds a fresh activity, puts a 420-pixel-wide bar
 * in it and records each listener callback as a string in calls, which each test then inspects in
 * order. touch sends a single-pointer event at a view's vertical middle. JUnit makes a new
 * instance for each test, so calls always starts empty.
 */
package com.calvinia.muscle.editor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdjustSeekBarTest {

    /**
     * Callbacks in arrival order, formatted as 'changed <progress> <fromMotion>', 'started' or
     * 'stopped'; tests check the first entry, the last entry and membership.
     */
    private final List<String> calls = new ArrayList<>();

    /** As the photo panels build their intensity bar: new AdjustSeekBar(activity, null, bidirectional, noIcon). */
    private AdjustSeekBar attach(boolean bidirectional) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        AdjustSeekBar bar = new AdjustSeekBar(activity, null, bidirectional, true);
        // A fixed 420-pixel width gives the track a real width, so fractions of it map to distinct
        // progress values.
        root.addView(bar, new FrameLayout.LayoutParams(420, FrameLayout.LayoutParams.WRAP_CONTENT));
        bar.setSeekBarListener(new AdjustSeekBar.SeekBarListener() {
            @Override
            public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromMotion) {
                calls.add("changed " + progress + " " + fromMotion);
            }

            @Override
            public void onTrackingStarted(AdjustSeekBar seekBar) {
                calls.add("started");
            }

            @Override
            public void onTrackingStopped(AdjustSeekBar seekBar) {
                calls.add("stopped");
            }
        });
        Flow.idle(50);
        return bar;
    }

    private static boolean touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The y coordinate is the view's vertical middle, so only x decides where along the track
        // the touch falls.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        boolean handled = view.dispatchTouchEvent(event);
        // The event came from the MotionEvent.obtain pool, so it is handed back once it has been
        // dispatched.
        event.recycle();
        return handled;
    }

    private static SeekBar track(AdjustSeekBar bar) {
        return bar.findViewById(R.id.seek_bar);
    }

    @Test
    public void dragOnATwoWayBarReportsSignedProgressFromTheMiddle() {
        AdjustSeekBar bar = attach(true);
        SeekBar track = track(bar);
        View thumb = bar.findViewById(R.id.iv_thumb);
        assertTrue(track.getWidth() > 0);
        assertEquals(100, bar.getMax());

        // On a two-way bar with max 100, progress runs from -100 at the left end through 0 in the
        // middle to +100 at the right, so a touch at 75% gives (0.75 - 0.5) * 200 = 50. The down
        // lands on the track itself, so dragging starts at once.
        assertTrue(touch(bar, MotionEvent.ACTION_DOWN, track.getLeft() + track.getWidth() * 0.75f));
        assertTrue(bar.isDragging());
        assertEquals(50, bar.getProgress());
        touch(bar, MotionEvent.ACTION_MOVE, track.getLeft() + track.getWidth() * 0.25f);
        touch(bar, MotionEvent.ACTION_UP, track.getLeft() + track.getWidth() * 0.25f);

        // The release at 25% gives (0.25 - 0.5) * 200 = -50.
        assertEquals(-50, bar.getProgress());
        // The inner SeekBar holds the signed value shifted by the max, -50 + 100 = 50, and its
        // secondary progress sits at 100, the zero point in the middle.
        assertEquals(50, track.getProgress());
        assertEquals(100, track.getSecondaryProgress());
        assertFalse(bar.isDragging());
        assertTrue(bar.hasProgressChanged());
        assertEquals("started", calls.get(0));
        assertTrue(calls.contains("changed -50 true"));
        assertEquals("stopped", calls.get(calls.size() - 1));
        // The thumb's left edge travels over the track width minus the thumb width, so 25% puts it
        // at track.getLeft() + 0.25 * that travel, within one pixel.
        float thumbTravel = track.getWidth() - thumb.getWidth();
        assertEquals(track.getLeft() + 0.25f * thumbTravel, thumb.getX(), 1f);
    }

    @Test
    public void dragPastTheEndsStopsAtTheLimits() {
        AdjustSeekBar bar = attach(true);
        SeekBar track = track(bar);
        // Five pixels inside the track's left edge keeps the down on the track, so a drag starts.
        touch(bar, MotionEvent.ACTION_DOWN, track.getLeft() + 5);
        // A move far past the right edge clamps to +100, and the release at x = -300 clamps to
        // -100.
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() + 300);
        assertEquals(100, bar.getProgress());
        touch(bar, MotionEvent.ACTION_UP, -300);
        assertEquals(-100, bar.getProgress());
    }

    @Test
    public void aTouchBesideTheTrackIsRefused() {
        AdjustSeekBar bar = attach(false);
        SeekBar track = track(bar);
        // Guards that the bar has room left of the track, so the touch two pixels to its left
        // still falls inside the bar.
        assertTrue(track.getLeft() > 2);

        // A down beside the track is not handled, so no drag starts, no listener fires and the
        // progress stays 0.
        assertFalse(touch(bar, MotionEvent.ACTION_DOWN, track.getLeft() - 2));

        assertFalse(bar.isDragging());
        assertTrue(calls.isEmpty());
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void progressSetByThePanelShowsOnTheBarAndNotifiesOnlyWhenAsked() {
        AdjustSeekBar bar = attach(false);
        assertEquals(100, bar.getMax());

        // setProgress notifies with fromMotion false, while setProgressInternal with false changes
        // the value silently, so one call is recorded and the value ends at 60.
        bar.setProgress(30);
        bar.setProgressInternal(60, false);

        assertEquals(60, bar.getProgress());
        // On a one-way bar the secondary progress follows the value itself.
        assertEquals(60, track(bar).getSecondaryProgress());
        assertEquals(1, calls.size());
        assertEquals("changed 30 false", calls.get(0));
    }
}
