/*
 * Drives the seek bar and the elapsed/total time label for the trimmed clip. onEnter wires the
 * seek bar to the clip range, hides detection progress and shows a waiting dialog; playback
 * progress scrolls the bar and updates the label, while seek-bar drags stop playback and seek the
 * player at absolute time, that is bar time plus clip start. The dialog is closed from
 * onScrollIdle, and the activity finishes when that call reports an untouched scroll.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.widget.TextView;

import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.WaitingDialog;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.TimeFormatter;
import com.calvinia.muscle.editor.view.seekbar.VideoSeekBar;

public class VideoProgressPanel extends EditorPanel {
    private WaitingDialog loadingDialog;
    private VideoSeekBar seekBar;
    private TextView timeText;
    /**
     * Flips between 1 and 0 on each playback update so only every second update is drawn.
     */
    private int toggleCounter = 0;
    private long lastRefreshMs = 0L;
    /**
     * Fallback of about 41,666 µs (24 fps); onEnter replaces it with the player's interval.
     */
    private long frameIntervalUs = 1_000_000L / 24;
    public VideoProgressPanel(EditActivity act) { super(act); }

    @Override
    public void onEnter() {
        // Runs setup once; onExit nulls seekBar so the next onEnter rebuilds it. Needs editor set
        // beforehand.
        if (seekBar != null) {
            return;
        }
        seekBar = (VideoSeekBar) findView(R.id.seekBarVideo);
        timeText = (TextView) findView(R.id.tvPlayTime);
        frameIntervalUs = editor.getFrameIntervalUs();
        VideoEditMedia media = activity.getEditMedia();
        long startUs = media.startTimeUs;
        // Example: start 2,000,000 µs and end 12,000,000 µs give a 10,000,000 µs bar range offset
        // by 2,000,000 µs; the initial label reads 0 over 10,000 ms.
        long rangeUs = media.endTimeUs - media.startTimeUs;
        seekBar.setTimeRange(rangeUs, startUs);
        seekBar.setSpeedFactor(0.6f);
        seekBar.setFrameRate(editor.getFrameRate());
        seekBar.setCallback(seekListener);
        seekBar.setThumbCropRect(media.cropRect);
        seekBar.loadSource(activity.getEditMedia().editUri);
        // 只改时间文本
        updateTimeText(media.startTimeUs, editor.getPlayTimeUs(), media.startTimeUs, media.endTimeUs);
        // 先隐藏检测进度
        showDetectProgress(null);
        showLoadingDialog();
    }

    @Override
    public void onExit() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (seekBar != null) {
            seekBar.release();
            seekBar = null;
        }
    }

    public void onPlayProgress(long currUs, long startUs, long baseUs, long totalUs) {
        toggleCounter = (++toggleCounter) % 2;
        // The first call sets the counter to 1 and draws, the second sets it to 0 and returns, and
        // so on.
        if (toggleCounter == 0 || isActivityUnavailable()) {
            return;
        }
        if (seekBar != null) {
            seekBar.scrollToTime(currUs - baseUs);
        }
        updateTimeText(currUs, startUs, baseUs, totalUs);
    }

    public void onTrimProgress(long currUs, long startUs, long baseUs,
                               long totalUs, long extraUs) {
        // Arguments move one place, so the label shows currUs minus totalUs over extraUs minus
        // totalUs, in milliseconds.
        updateTimeText(currUs, baseUs, totalUs, extraUs);
    }

    public void closeDialog(boolean cancelled) {
        if (loadingDialog != null) {
            loadingDialog.setOnCancelListener(null);
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Passing false, as an untouched scroll idle does, finishes the activity after the dialog
        // is gone.
        if (!cancelled) {
            activity.finish();
        }
    }

    public void refreshProgress() {
        long nowMs = System.currentTimeMillis();
        // Throttles seek-bar detection redraws to one per 10 ms; the absolute value also lets a
        // backwards clock change through.
        if (isActivityUnavailable() || Math.abs(lastRefreshMs - nowMs) < 10) {
            return;
        }
        lastRefreshMs = nowMs;
        if (seekBar != null) {
            seekBar.refreshDetectView();
        }
    }
    public void showDetectProgress(VideoSeekBar.DetectMode mode) {
        showDetectProgressView(mode, false);
    }

    public void showDetectProgressView(VideoSeekBar.DetectMode mode, boolean animate) {
        if (seekBar == null) {
            return;
        }
        if (mode == null) {
            seekBar.setDetectProgressViewVisibility(false);
            return;
        }
        seekBar.setDetectProgressViewVisibility(true);
        seekBar.setDetectMode(mode, animate);
    }

    private void showLoadingDialog() {
        loadingDialog = new WaitingDialog(activity);
        // Cancelling the dialog leaves the editor through exitEditor.
        loadingDialog.setOnCancelListener(dialog -> activity.exitEditor());
        loadingDialog.show();
        scheduleDialogDismiss();
    }

    private void scheduleDialogDismiss() {
        // 5 秒后显示取消按钮
        ThreadUtils.runDelayed(() -> {
            if (isActivityUnavailable()) {
                return;
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.showCancelButton();
            }
        }, 5000L);
    }

    private void updateTimeText(long currUs, long startUs, long baseUs, long totalUs) {
        // Both sides are taken relative to baseUs and turned into milliseconds; for example curr
        // 5,500,000 and base 2,000,000 give 3,500 ms on the left.
        String timeLeft = TimeFormatter.formatTimeWithRounding((currUs - baseUs) / 1000, true);
        String timeRight = TimeFormatter.formatTimeWithRounding((totalUs - baseUs) / 1000, true);
        String play_time = timeLeft + "/" + timeRight;
        if (timeText != null) {
            timeText.setText(play_time);
        }
    }

    private final VideoSeekBar.SeekBarCallback seekListener = new VideoSeekBar.SeekBarCallback() {
        private long lastSeekUs;

        @Override
        public void onScrollStart() {
            // Stopping playback at drag start means no playback progress moves the bar while the
            // user scrolls.
            activity.stopPlayback();
        }

        @Override
        public void onTimeSeek(long timeUs) {
            // Moves smaller than one frame interval from the last seek are dropped; with 41,666
            // µs, going from 1,000,000 to 1,030,000 is ignored.
            if (Math.abs(timeUs - lastSeekUs) < frameIntervalUs) {
                return;
            }
            long clipStartUs = activity.getEditMedia().startTimeUs;
            // Bar time is clip-relative; adding the clip start gives the player's absolute time.
            long absUs = timeUs + clipStartUs;
            activity.seekPlayer(absUs, false);
            activity.onTimeChanged(absUs);
            lastSeekUs = timeUs;
        }

        @Override
        public void onTimeChanged(long timeUs, boolean touched) {
            long absUs = timeUs + activity.getEditMedia().startTimeUs;
            activity.seekPlayer(absUs, true);
            lastSeekUs = absUs;
        }

        @Override
        public void onScrollIdle(boolean touched) {
            closeDialog(touched);
        }

        @Override
        public void onTimeChangeEnd(long timeUs) {
        }
    };
}
