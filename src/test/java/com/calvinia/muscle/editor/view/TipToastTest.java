/*
 * Robolectric tests for TipToast, which shows a text tip as the last child of the activity's decor
 * view and removes it after the given time. shownTip returns that TextView, or null when the last
 * child is some other view.
 */
package com.calvinia.muscle.editor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvinia.muscle.editor.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TipToastTest {

    private static TextView shownTip(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        android.view.View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof TextView ? (TextView) last : null;
    }

    @Test
    public void aNewTipReplacesTheTextAndKeepsItUpForItsOwnTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TipToast toast = new TipToast(activity);

        // Shown for 1000 ms.
        toast.show("Choose a face", 1000);
        TextView tip = shownTip(activity);
        assertEquals("Choose a face", tip.getText().toString());

        Flow.idle(600);
        // A second tip 600 ms in reuses the same TextView and restarts the timer: 500 ms later,
        // past the first tip's 1000 ms, it is still attached, and 600 ms after that it is gone.
        toast.show("Choose a body", 1000);
        assertSame(tip, shownTip(activity));
        assertEquals("Choose a body", tip.getText().toString());

        Flow.idle(500);
        assertSame(tip, shownTip(activity));
        Flow.idle(600);
        assertNull(tip.getParent());
    }

    @Test
    public void anEmptyTipShowsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();

        // An empty string adds no child to the decor view.
        new TipToast(activity).show("", 1000);

        assertEquals(children, decor.getChildCount());
    }
}
