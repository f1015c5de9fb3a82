/*
 * Picks a pose-detection mode for a video before editing work that depends on it runs. When
 * enabled, it plays the clip through a GL renderer and runs the pose detector on every tenth
 * rendered frame until six samples exist. It then tallies each sample's first value to recommend
 * mode 0 or 1, and a recommendation that differs from the saved mode is put to the user in a
 * dialog. The paths that settle a mode (no samples, matching mode, dialog answer, timeout, skip,
 * disabled start) end in applyMode, which saves the mode, closes dialogs and runs the queued
 * actions at most once. The public region and clip fields are read by initPlayer during start.
 */
package com.calvinia.muscle.editor.detect;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;

import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.DetectChangeDialog;
import com.calvinia.muscle.editor.dialog.WaitingDialog;
import com.calvinia.muscle.editor.landmark.tracking.frame.GlPlayer;
import com.calvinia.muscle.editor.landmark.tracking.frame.GlRenderer;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.UriUtils;

import androidx.core.util.Consumer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ChangeDetectController {

    /**
     * Number of detector results to collect before deciding. A frame whose detection throws adds
     * no sample, so only completed detections count toward it.
     */
    private static final long SAMPLE_FRAMES = 6;

    private final EditActivity activity;

    private boolean enabled;
    private boolean started;
    private int mode;
    /**
     * One entry per sampled frame: the detector's first output value cast to int, or 0 when it
     * returned nothing. Positive entries count as valid, and entries equal to 1 count as
     * single-body hints.
     */
    private final List<Integer> modeSamples = new ArrayList<>();
    /**
     * Work held until a mode is settled; applyMode runs it and then clears it. Seeded by the
     * constructor and extended by runWhenReady.
     */
    private final List<Runnable> pendingActions = new ArrayList<>();
    private boolean cancelled = false;

    /**
     * Crop region handed to the renderer in initPlayer during start; it defaults to the whole unit
     * rectangle.
     */
    public final RectF region = new RectF(0, 0, 1, 1);
    /**
     * Play range passed to GlPlayer.setPlayRange in initPlayer; -1 is the unset default for both
     * ends.
     */
    public long clipStart = -1;
    public long clipEnd = -1;

    private GlPlayer glPlayer;
    private GlRenderer glRenderer;

    private WaitingDialog loadingDialog;
    private DetectChangeDialog currentDialog;

    /**
     * Set by the first applyMode call. Afterwards applyMode, skipDetect and the timeout do
     * nothing, and runWhenReady returns false.
     */
    private boolean finished;

    public ChangeDetectController(EditActivity activity, Runnable pendingAction) {
        this.activity = activity;
        if (pendingAction != null) {
            pendingActions.add(pendingAction);
        }
    }

    /**
     * Falls back to the saved mode if no decision has begun within 5000 ms, so queued actions are
     * not held by a slow or stalled player. Once decideMode has started, the dialog path owns the
     * outcome and the timeout leaves it alone.
     */
    private void scheduleTimeout() {
        ThreadUtils.runDelayed(() -> {
            if (!activity.isGone()) {
                if (!started && !this.finished) {
                    applyMode(CustomDataSettings.detectMode);
                    releaseResources();
                }
            }
        }, 5000);
    }

    /**
     * Runs on the UI thread once sampling ends. Both onFinished and the sample limit can post it,
     * and the started flag limits it to one run.
     */
    private void decideMode() {
        if (cancelled || started || finished || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        started = true;
        int validSamples = 0;
        int singleHintCount = 0;
        for (int suggestion : modeSamples) {
            if (suggestion > 0) {
                validSamples++;
            }
            if (suggestion == 1) {
                singleHintCount++;
            }
        }
        if (validSamples == 0) {
            // 没有数据，保持用户选择
            applyMode(CustomDataSettings.detectMode);
            return;
        }
        // Example: samples 1,1,2,0,1,2 give five valid entries, three of them equal to 1, so the
        // ratio is 0.6 and mode 1 is chosen. An exact 0.5 also picks 1.
        float ratio = singleHintCount * 1f / validSamples;
        final int newMode = ratio < 0.5f ? 0 : 1;

        // 与当前一致，直接应用
        if (CustomDataSettings.detectMode == newMode) {
            applyMode(CustomDataSettings.detectMode);
            return;
        }

        // 推荐与当前不同，弹窗让用户决定
        showModeDialog(newMode, useSuggest -> {
            if (useSuggest) {
                applyMode(newMode);
            } else {
                applyMode(CustomDataSettings.detectMode);
            }
        });
    }

    private void dismissDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Stops further sampling and decisions; it does not itself run the queued actions.
     */
    public void cancel() {
        cancelled = true;
        releaseResources();
    }

    public void setClipRange(long start, long end) {
        clipStart = start;
        clipEnd = end;
    }

    public void setRegion(RectF rectF) {
        region.set(rectF);
    }

    private void releaseResources() {
        if (glPlayer != null) {
            glPlayer.release();
        }
        if (glRenderer != null) {
            glRenderer.release();
        }
    }

    /**
     * Player callback. onFinished covers clips that end before six samples are collected, and
     * shouldRender thins out the frames.
     */
    private final GlPlayer.Callback playerListener = new GlPlayer.Callback() {
        private int sampledFrames = 0;

        @Override
        public void onFinished() {
            glPlayer.finish();
            releaseResources();
            ThreadUtils.runOnUi(ChangeDetectController.this::decideMode);
        }

        @Override
        public boolean shouldRender(long frameTimeUs) {
            // Renders frames 0, 10, 20 and so on, so six successful samples need at least 51
            // frames offered to this check.
            boolean isSample = sampledFrames % 10 == 0;
            sampledFrames++;
            return isSample;
        }
    };

    /**
     * Runs for each rendered frame: reads the frame at the current backend's input size, runs pose
     * detection and records one sample.
     */
    private void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (cancelled) {
            return;
        }
        try {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(glRenderer.transformMatrix);
            int width = PoseDetector.getWidth();
            int height = PoseDetector.getHeight();
            ByteBuffer pixels = glRenderer.readPixelBuffer(width, height);
            float[] keyPoints = PoseDetector.detectFloats(pixels, width, height);
            int suggest = 0;
            if (keyPoints != null && keyPoints.length > 0) {
                suggest = (int) keyPoints[0];
            }
            modeSamples.add(suggest);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Requested in finally so a failing frame still advances playback. After the sixth
            // sample, the player is finished and released, and the decision is posted to the UI
            // thread.
            glPlayer.requestNextFrame();
            if (modeSamples.size() >= SAMPLE_FRAMES) {
                glPlayer.finish();
                releaseResources();
                ThreadUtils.runOnUi(this::decideMode);
            }
        }
    }

    /**
     * The dialog is created on first show and dropped on hide, so a later show builds a new one.
     */
    private void showLoading(boolean show) {
        if (loadingDialog == null && show) {
            loadingDialog = new WaitingDialog(activity);
        }
        if (show) {
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Both branches show the same dialog with different tip text and event names. The listener
     * clears currentDialog before calling back, so dismissDialog inside applyMode finds nothing
     * left to dismiss.
     */
    private void showModeDialog(int mode, Consumer<Boolean> callback) {
        EditStatus.updateChangeDetectModePopCount();
        // The never-show option is offered only once the pop count, read after the update call,
        // exceeds 2.
        boolean showNeverPop = EditStatus.changeDetectModePopCount > 2;
        if (mode == 1) {
            DetectChangeDialog dialog = new DetectChangeDialog(activity);
            dialog.setTip(activity.getString(R.string.change_to_single_body_mode_tip));
            dialog.setShowNeverPop(showNeverPop);
            dialog.setListener((isPositive, never) -> {
                currentDialog = null;
                trackModeChoice(true, isPositive, never);
                callback.accept(isPositive);
                if (never) {
                    EventLogger.logPair("manlook_android_video", "v_editpage_mode_popup_never", "1.0");
                    EditStatus.updateChangeDetectModeNeverPop();
                }
            });
            currentDialog = dialog;
            dialog.show();
            EventLogger.logPair("manlook_android_video", "v_editpage_singlemode_popup", "1.0");
        } else {
            DetectChangeDialog dialog = new DetectChangeDialog(activity);
            dialog.setTip(activity.getString(R.string.change_to_multi_body_mode_tip));
            dialog.setShowNeverPop(showNeverPop);
            dialog.setListener((isPositive, never) -> {
                trackModeChoice(false, isPositive, never);
                currentDialog = null;
                callback.accept(isPositive);
                if (never) {
                    EditStatus.updateChangeDetectModeNeverPop();
                }
            });
            currentDialog = dialog;
            dialog.show();
            EventLogger.logPair("manlook_android_video", "v_editpage_multimode_popup", "1.0");
        }
    }

    /**
     * Logs one yes or no event for the hint that was shown, then the never event when that box was
     * ticked.
     */
    private void trackModeChoice(boolean isSingleHint, boolean isPositive, boolean never) {
        if (isSingleHint) {
            if (isPositive) {
                EventLogger.logPair("manlook_android_video", "v_editpage_singlemode_yes", "1.0");
            } else {
                EventLogger.logPair("manlook_android_video", "v_editpage_singlemode_no", "1.0");
            }
        } else {
            if (isPositive) {
                EventLogger.logPair("manlook_android_video", "v_editpage_multimode_yes", "1.0");
            } else {
                EventLogger.logPair("manlook_android_video", "v_editpage_multimode_no", "1.0");
            }
        }
        if (never) {
            EventLogger.logPair("manlook_android_video", "v_editpage_mode_popup_never", "1.0");
        }
    }

    /**
     * Local URIs are parsed into a Uri, and others are passed as a string. Playback starts only in
     * the prepare callback, after the renderer's surface exists and the sampling callback is
     * attached; onFrameAvailable is the per-frame hook.
     */
    private void initPlayer(String uriString) {
        if (UriUtils.isLocalUri(uriString)) {
            Uri uri = Uri.parse(uriString);
            glPlayer = new GlPlayer(uri);
        } else {
            glPlayer = new GlPlayer(uriString);
        }
        glPlayer.setPlayRange(clipStart, clipEnd);
        glRenderer = new GlRenderer();
        glRenderer.setRegion(region);
        glRenderer.prepare(this::onFrameAvailable, () -> {
            glPlayer.setSurface(glRenderer.getSurface(), null);
            glPlayer.setCallback(playerListener);
            glPlayer.play();
        });
    }

    /**
     * Only the first call has any effect. It switches the detector backend only when the mode
     * actually changes, saves the choice, closes any dialog and spinner, then runs and clears the
     * queued actions.
     */
    private void applyMode(int actualMode) {
        if (finished) {
            return;
        }

        if (mode != actualMode) {
            mode = actualMode;
            PoseDetector.setBackend(actualMode);
        }
        CustomDataSettings.setDetectMode(actualMode);
        dismissDialog();
        showLoading(false);
        finished = true;
        for (Runnable pendingAction : pendingActions) {
            pendingAction.run();
        }
        pendingActions.clear();
    }

    /**
     * Queues the action and shows a spinner when detection is enabled and not yet deciding or
     * settled. A false return means the action was not queued.
     */
    public boolean runWhenReady(Runnable action) {
        if (!enabled || started || finished) {
            return false;
        }
        pendingActions.add(action);
        showLoading(true);
        return true;
    }

    /**
     * Settles on the saved mode at once and releases the player and renderer. Ignored when
     * detection is disabled or already settled.
     */
    public void skipDetect() {
        if (!enabled || finished) {
            return;
        }
        applyMode(CustomDataSettings.detectMode);
        releaseResources();
    }

    /**
     * Detection is enabled unless the never-show flag is set. When enabled, sampling runs with
     * backend 0 and the timeout is armed; otherwise the saved mode is applied at once, which runs
     * the constructor's action.
     */
    public void start(String uriString) {
        PoseDetector.setCpuCount(CustomDataSettings.detectThreadCount);
        this.enabled = !EditStatus.changeDetectModeNeverPop;

        if (enabled) {
            mode = 0;
            PoseDetector.setBackend(0);
            initPlayer(uriString);
            scheduleTimeout();
        } else {
            mode = CustomDataSettings.detectMode;
            PoseDetector.setBackend(mode);
            applyMode(mode);
        }
    }

    public boolean isDone() {
        return finished;
    }
}
