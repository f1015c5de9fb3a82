/*
 * Lazily creates one BannerAdHelper on the first startTracking, refreshes it on each start, and
 * forwards setDetecting to its setBannerShown flag.
 */
package com.calvinia.muscle.editor.agreement;

import android.app.Activity;

import com.calvinia.muscle.editor.util.DebugAssert;

import app.banner.BannerAdHelper;

public class TrackerController {
    private BannerAdHelper tracker;

    public void onReset() {

    }

    public void stopTracking() {
        // Calling stopTracking or setDetecting before any startTracking fails
        // DebugAssert.checkCondition and returns without effect.
        if (tracker == null) {
            DebugAssert.checkCondition(false);
            return;
        }
        tracker.destroy();
    }

    public void startTracking(Activity act) {
        if (tracker == null) {
            tracker = new BannerAdHelper(act);
        }
        tracker.refresh();
    }

    public void setDetecting(boolean detecting) {
        if (tracker == null) {
            DebugAssert.checkCondition(false);
            return;
        }
        tracker.setBannerShown(detecting);
    }

}
