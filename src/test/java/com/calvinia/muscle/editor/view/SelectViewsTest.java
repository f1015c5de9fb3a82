/*
 * Robolectric tests for two small choice views. FaceSelectView has three options: a tapped option
 * reports a mode number and becomes the only selected one. ZoomSelectView is a switch whose
 * callback runs on taps but not when code sets its state. screen gives each test a fresh activity
 * with an empty FrameLayout to host the view.
 */
package com.calvinia.muscle.editor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectViewsTest {

    private static FrameLayout screen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        return root;
    }

    @Test
    public void halfFaceChoiceReportsTheTappedSideAndMarksOnlyIt() {
        FrameLayout root = screen();
        FaceSelectView select = new FaceSelectView(root.getContext());
        root.addView(select);
        List<Integer> modes = new ArrayList<>();
        select.setCallback(modes::add);
        View whole = select.findViewById(R.id.rl_whole);
        View left = select.findViewById(R.id.rl_left);
        View right = select.findViewById(R.id.rl_right);
        // The whole-face option starts selected.
        assertTrue(whole.isSelected());

        Flow.click(left);
        Flow.click(right);

        // Tapping left reports mode 2 and tapping right reports mode 3, and after the second tap
        // only right stays marked.
        assertEquals(Arrays.asList(2, 3), modes);
        assertTrue(right.isSelected());
        assertFalse(left.isSelected());
        assertFalse(whole.isSelected());
    }

    @Test
    public void zoomSwitchFlipsOnEachTapButNotWhenThePanelSetsIt() {
        FrameLayout root = screen();
        ZoomSelectView zoom = new ZoomSelectView(root.getContext());
        root.addView(zoom);
        List<Boolean> states = new ArrayList<>();
        // The callback reads the view's state when it fires, so states holds the value after each
        // flip.
        zoom.setCallBack(() -> states.add(zoom.isSelected()));
        View toggle = zoom.findViewById(R.id.switch_parent);

        Flow.click(toggle);
        assertTrue(toggle.isSelected());
        Flow.click(toggle);
        assertEquals(Arrays.asList(true, false), states);

        // Setting the state from code marks the toggle selected without a callback, so states
        // keeps two entries; the next tap flips true to false and reports it.
        zoom.setChecked(true);
        Flow.idle(300);
        assertTrue(toggle.isSelected());
        assertEquals(2, states.size());
        Flow.click(toggle);
        assertEquals(Boolean.FALSE, states.get(2));
    }
}
