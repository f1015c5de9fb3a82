/*
 * Starts video detection for the clip being edited and relays its frame events to the activity.
 * onEnter configures the VideoDetectManager singleton with the clip's crop rect and time range,
 * opens the video, registers playbackListener, then starts a ChangeDetectController on the same
 * range and region whose stop callback launches the analyzer. onExit cancels that controller; each
 * frame or ready event updates the activity and refreshes the progress panel.
 */
package com.calvinia.muscle.editor.activity.tone;

import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.detect.ChangeDetectController;
import com.calvinia.muscle.editor.detectdata.VideoDetectManager;

public class PlaybackPanel extends EditorPanel {
    private ChangeDetectController trimmer;

    public PlaybackPanel(EditActivity act) {
        super(act);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        VideoEditMedia media = activity.getEditMedia();
        // 初始化剪裁范围
        VideoDetectManager.getInstance().setCropRect(media.cropRect);
        VideoDetectManager.getInstance().setTimeRange(media.startTimeUs, media.endTimeUs);

        VideoDetectManager.getInstance().initVideo(media.editUri, media.useModel);
        VideoDetectManager.getInstance().setCallback(playbackListener);

        // A new controller is built on each onEnter; stopRunnable only starts the analyzer while
        // the activity is still alive.
        trimmer = new ChangeDetectController(activity, stopRunnable);
        trimmer.setClipRange(media.startTimeUs, media.endTimeUs);
        trimmer.setRegion(media.cropRect);
        trimmer.start(media.editUri);
    }

    @Override
    public void onExit() {
        super.onExit();
        if (trimmer != null) {
            trimmer.cancel();
            trimmer = null;
        }
    }

    public void onPause() {
        // Skipping is asked for only while detection is still running; after onExit the field is
        // null and this does nothing.
        if (trimmer != null && !trimmer.isDone()) {
            trimmer.skipDetect();
        }
    }

    public void seekTo(long timeUs) {
        VideoDetectManager.getInstance().seek(timeUs);
    }

    public boolean startTrimmer(Runnable r) {
        // False when no controller exists, otherwise whatever runWhenReady reports.
        return trimmer != null && trimmer.runWhenReady(r);
    }

    private final Runnable stopRunnable = () -> {
        if (isActivityUnavailable()) {
            return;
        }
        VideoDetectManager.getInstance().startAnalyzer();
    };

    private final VideoDetectManager.Callback playbackListener = new VideoDetectManager.Callback() {
        @Override
        public void onFrame(long timeUs) {
            if (isActivityUnavailable()) {
                return;
            }
            activity.onFrame(timeUs);
            if (activity.getProgressPanel() != null) {
                activity.getProgressPanel().refreshProgress();
            }
        }

        @Override
        public void onReady() {
            if (isActivityUnavailable()) {
                return;
            }
            // Ready is reported to the activity as a frame at time 0.
            activity.onFrame(0L);
            if (activity.getProgressPanel() != null) {
                activity.getProgressPanel().refreshProgress();
            }
        }
    };
}
