/*
 * Drives AdjustSeekBar3 with synthetic touches in a Robolectric activity and checks three things:
 * its two-way progress, the snap to zero in the middle, and the vibration that comes with a snap.
 * attach() builds a 420 px wide bar with popupSymmetric set, records every progress the listener
 * reports, and finds the inner SeekBar used to place touches. touch() sends one event to the bar
 * and then calls Flow.idle(50). vibrator() reads the shadow of the app's vibrator service so the
 * tests can see how long it buzzed.
 */
package com.calvinia.muscle.editor.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdjustSeekBar3Test {

    private final List<Integer> changes = new ArrayList<>();
    private AdjustSeekBar3 bar;
    private SeekBar track;

    /** The AI muscle page's offset slider: a two-way bar that snaps to its middle (sbVibrance.setAutoAlign(true)). */
    private void attach(boolean autoAlign) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        bar = new AdjustSeekBar3(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.popupSymmetric, "true").build());
        bar.setAutoAlign(autoAlign);
        bar.setSeekBarListener(new AdjustSeekBar3.SeekBarListener() {
            @Override
            public void onProgressChanged(AdjustSeekBar3 seekBar, int progress, boolean fromUser) {
                changes.add(progress);
            }

            @Override
            public void onStartTracking(AdjustSeekBar3 seekBar) {
            }

            @Override
            public void onStopTracking(AdjustSeekBar3 seekBar) {
            }
        });
        root.addView(bar, new FrameLayout.LayoutParams(420, FrameLayout.LayoutParams.WRAP_CONTENT));
        Flow.idle(50);
        // The inner track's left, width and max are what touch() uses to turn a raw value into an
        // x position.
        track = bar.findViewById(R.id.seek_bar);
    }

    private void touch(int action, float absProgress) {
        // x = track left + raw / track max × track width. The raw values used map to bar progress
        // as raw minus 100, rounded down: 150.5 gives 50, 101.5 gives 1 and 97.5 gives -3.
        float x = track.getLeft() + absProgress / track.getMax() * track.getWidth();
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(event);
        event.recycle();
        Flow.idle(50);
    }

    private static ShadowVibrator vibrator() {
        Context context = com.calvinia.muscle.editor.App.appContext;
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void dragIntoTheMiddleSnapsToZeroAndBuzzesOnce() {
        attach(true);
        // A max of 100 on this two-way bar, with 0 in the middle.
        assertEquals(100, bar.getMax());
        ShadowVibrator.reset();

        touch(MotionEvent.ACTION_DOWN, 150.5f);
        assertEquals(50, bar.getProgress());
        // Touching down at 50, far from the middle, must not buzz.
        assertEquals(0, vibrator().getMilliseconds());

        touch(MotionEvent.ACTION_MOVE, 101.5f);
        assertEquals(0, bar.getProgress());
        // Moving to raw 101.5, which would be 1, is expected to snap to 0 and buzz for 30 ms.
        assertEquals(30, vibrator().getMilliseconds());

        // The vibrator is reset so the next steps can show that staying in the snapped zone and
        // lifting do not buzz again. The last reported change must also be 0.
        ShadowVibrator.reset();
        touch(MotionEvent.ACTION_MOVE, 99.5f);
        touch(MotionEvent.ACTION_UP, 99.5f);
        assertEquals(0, bar.getProgress());
        assertEquals(0, vibrator().getMilliseconds());
        assertEquals(Integer.valueOf(0), changes.get(changes.size() - 1));

        touch(MotionEvent.ACTION_DOWN, 97.5f);
        // A new touch at -3 is expected to stay at -3, so the snap only catches values right next
        // to the middle.
        assertEquals(-3, bar.getProgress());
    }

    @Test
    public void withoutAlignTheSameDragKeepsTheSmallValue() {
        attach(false);
        ShadowVibrator.reset();

        touch(MotionEvent.ACTION_DOWN, 150.5f);
        touch(MotionEvent.ACTION_MOVE, 101.5f);
        touch(MotionEvent.ACTION_UP, 101.5f);

        // Without auto-align the same drag ends at 1 and never buzzes.
        assertEquals(1, bar.getProgress());
        assertEquals(0, vibrator().getMilliseconds());
    }
}
