/*
 * Runs a video export for an activity, from a free-storage check through an optional wait for
 * detection, encoding to a cache file, copying to the final video path and reporting the result.
 * start captures the size, frame rate, duration and project from ExportController, then calls
 * startExport directly or after a storage warning. startExport shows a progress dialog and
 * continues on a background thread: pollExportProgress waits for DetectManager and fills the first
 * progressOffset percent of the bar, then startEncoding runs an ExportTask whose callbacks fill
 * the rest and report success or failure through ExportListener. A shared cancelled flag, set by
 * the progress dialog, is checked between these stages. UI work is posted to the main thread and
 * skipped once the activity is destroyed or finishing.
 */
package com.calvinia.muscle.editor.agreement;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.util.Size;

import com.prilaren.utils.FileUtils;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.detectdata.DetectManager;
import com.calvinia.muscle.editor.dialog.DownloadProgressDialog;
import com.calvinia.muscle.editor.dialog.StorageLowDialog;
import com.calvinia.muscle.editor.dialog.TwoButtonDialog;
import com.calvinia.muscle.editor.dialog.WaitingDialog;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.ExportController;
import com.calvinia.muscle.editor.manager.ImageConfig;
import com.calvinia.muscle.editor.manager.MediaFiles;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.encode.ExportTask;
import com.calvinia.muscle.editor.video.player.BodyEffect;
import com.calvinia.muscle.editor.video.player.VideoPlayer;
import com.calvinia.muscle.editor.util.DeviceInfo;
import com.calvinia.muscle.editor.util.ThreadUtils;

import java.io.File;

public class ExportHelper {

    private Activity activity;
    private boolean hasAudio;
    /**
     * Holds the export duration read in start and is used as the divisor when sizing the detection
     * share of the progress bar.
     */
    private long startTime;
    private int width, height, frameRate;
    private VideoPlayer project;
    private DownloadProgressDialog progressDialog;
    private WaitingDialog loadingDialog;
    private ExportTask exporter;
    /**
     * Set by the progress dialog's cancel button and cleared by startExport; it is checked in the
     * background thread, the detection loop and the encoder callbacks.
     */
    private boolean cancelled;
    /**
     * Percentage of the bar (0 to 100) reserved for waiting on detection; encoding progress is
     * mapped into the range from this value to 100.
     */
    private int progressOffset;
    /**
     * Fraction of the detection stage already shown, from 0 to 1; the value is multiplied by
     * progressOffset for display.
     */
    private float progressFraction;
    /**
     * Cache file the encoder writes into; onFinished copies it to the final video path.
     */
    private File outputFile;
    private ExportListener listener;

    private void showStorageWarning(double freeSpace, StorageLowDialog.StorageListener storageListener) {
        StorageLowDialog storageLowDialog = new StorageLowDialog(activity);
        storageLowDialog.setFreeSpace(freeSpace);
        storageLowDialog.setListener(storageListener);
        storageLowDialog.show();
        // The warning dialog's buttons decide whether the export continues; see the listener built
        // in start.
        EventLogger.logEvent("manlook_android_video", "v_editpage_storage_popup", "1.0");
    }

    private void updateProgress(int progress) {
        // Progress that arrives after the dialog is dismissed or before it is shown is dropped.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(progress);
        }
    }

    private void startExport() {
        // Cleared here so a retry after a cancelled run does not stop at once.
        cancelled = false;

        showProgress(activity.getString(R.string.export_tip));
        // The screen stays on while the export runs.
        ScreenUtils.keepScreenOn(activity, true);

        ThreadUtils.runInBackground(() -> {
            pollExportProgress();

            // While no exporter exists yet, the cancel handler in showProgress only sets the flag,
            // so the progress dialog is dismissed here instead.
            if (cancelled) {
                ThreadUtils.runOnMainThread(this::dismissProgress);
                return;
            }

            String directory = MediaFiles.newCacheVideoPath();
            outputFile = new File(directory);
            // Any existing file at the cache path is deleted first so the encoder starts from an
            // empty file.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            startEncoding(outputFile.getAbsolutePath(), width, height, frameRate);
        });
    }

    // 等待识别完成，识别阶段占总进度的一部分
    private void pollExportProgress() {
        // The bar is only split when face or body detection is not ready. The detection share is
        // 40% of the still-undetected part of the video. Example: duration 10000 and lastTime 5000
        // give leftDuration 5000 and progressOffset = 0.4 * 5000 / 10000 * 100 = 20, so detection
        // fills 0 to 20 and encoding fills 20 to 100.
        long exportDuration = ExportController.getInstance().getDuration();
        long startProgress = DetectManager.getInstance().lastTime;
        if (!DetectManager.getInstance().faceReady || !DetectManager.getInstance().bodyReady) {
            double identifyFraction = 0.4;
            long leftDuration = exportDuration - startProgress;
            progressOffset = (int) (identifyFraction * leftDuration / startTime * 100);

            int retryCount = 0;
            long identifyProgress = DetectManager.getInstance().lastTime;
            long preProgress = identifyProgress;
            // Polls every 100 ms while face detection is not ready and stops as soon as faceReady
            // turns true. The loop does not check bodyReady.
            while (identifyProgress < exportDuration) {
                if (cancelled) return;

                if (!DetectManager.getInstance().faceReady) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    identifyProgress = DetectManager.getInstance().lastTime;

                    // If lastTime does not advance for 11 polls in a row (about 1.1 s), the wait
                    // ends and the export goes on without it.
                    if (preProgress == identifyProgress) {
                        retryCount++;
                        if (retryCount > 10) {
                            break;
                        }
                        continue;
                    }

                    // Example: with startProgress 5000, leftDuration 5000 and lastTime 7500, the
                    // fraction is 0.5, so an offset of 20 shows 10%.
                    float displayFraction = (float) ((identifyProgress - startProgress) * 1.0 / leftDuration);
                    ThreadUtils.runOnMainThread(() -> {
                        if (isActivityGone()) {
                            return;
                        }

                        progressFraction = displayFraction;
                        int progress = (int) (progressOffset * displayFraction);
                        updateProgress(progress);
                    });

                    preProgress = identifyProgress;
                    retryCount = 0;
                } else {
                    break;
                }
            }

            // Once the wait ends, for any reason, the bar jumps to the full detection share before
            // encoding starts.
            progressFraction = 1.0f;
            ThreadUtils.runOnMainThread(() -> {
                if (isActivityGone()) {
                    return;
                }

                int progress = (int) (progressOffset * progressFraction);
                updateProgress(progress);
            });
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            // The listener is removed before dismissing, and the field is nulled, so the next
            // showProgress builds a new dialog with a new cancel handler.
            progressDialog.setListener(null);
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void startEncoding(String directory, int width, int height, int rate) {
        BodyEffect renderer = project.getEffect();
        if (renderer != null) {
            // Audio is turned on only for the export when the caller asked for it;
            // resetEditorState turns it off again afterward.
            renderer.getAudioConfig().setAudioEnabled(hasAudio);
        }

        exporter = new ExportTask(project);
        exporter.setListener(new com.calvinia.muscle.editor.encode.ExportListener() {

            @Override
            public void onStarted() {
                Log.d("ExportHelper", "onExportPrepared: ");

                // If the user cancelled while the encoder was starting, the editor state is
                // restored and nothing else is done.
                if (cancelled) {
                    resetEditorState();
                    return;
                }

                if (isActivityGone()) {
                    return;
                }

                exporter.seek(rate);
            }

            @Override
            public void onPaused() {
                Log.d("ExportHelper", "onExportStart: ");
            }

            @Override
            public void onProgress(long cur, long all, long start, long end) {
                if (isActivityGone()) {
                    return;
                }

                // Maps encoder position into the range that remains after detection. Example:
                // offset 20 and cur halfway between start and end give 0.5 * 80 + 20 = 60.
                float encodingProgress = (float) (cur - start) / (end - start);
                int progress = (int) (encodingProgress * (100 - progressOffset)) + progressOffset;
                updateProgress(progress);
            }

            @Override
            public void onFinished(boolean success) {
                if (isActivityGone()) {
                    return;
                }

                resetEditorState();

                // The copy runs on the thread that delivers this callback, before the result is
                // posted to the main thread.
                File des = new File(MediaFiles.newVideoPath());
                boolean copied = false;
                // The file is copied only when the encoder reports success and the user did not
                // cancel. A cancelled run reports neither success nor failure to the listener.
                if (!cancelled && success) {
                    copied = FileUtils.copyFile(outputFile, des);
                }
                final boolean finalCopied = copied;
                ThreadUtils.runOnMainThread(() -> {
                    hideLoadingDialog();
                    dismissProgress();

                    if (!finalCopied && !cancelled) {
                        EventLogger.logEvent("manlook_android_video", "v_editpage_save_fail", "1.0");

                        showRetryDialog();
                        if (listener != null) {
                            // Failure code 3 means encoding ended but no file reached the final
                            // path; code 2, from onInitError, means the encoder failed or stopped.
                            listener.onExportFailed(3);
                        }
                        return;
                    }

                    if (listener != null && !cancelled) {
                        listener.onExported(des.getAbsolutePath());
                    }
                });
            }

            // Failure and stop are handled the same way: both log the failure, restore the editor
            // and offer a retry.
            @Override
            public void onFailed() {
                onInitError();
            }

            @Override
            public void onStopped() {
                onInitError();
            }

            private void onInitError() {
                Log.d("ExportHelper", "onExportInitError: ");

                EventLogger.logValue("v_editpage_save_fail", "1.0");
                EventLogger.logEvent("manlook_android_video", "v_editpage_save_fail", "1.0");
                // The failure events are logged even when the activity is gone; only the UI
                // handling is skipped.
                if (isActivityGone()) {
                    return;
                }

                resetEditorState();
                ThreadUtils.runOnMainThread(() -> {
                    dismissProgress();
                    showRetryDialog();
                    if (listener != null) {
                        listener.onExportFailed(2);
                    }
                });
            }
        });
        exporter.start(directory, width, height, rate);
    }

    /**
     * Shared cleanup for cancel, finish and failure: turns renderer audio off and lets an
     * EditActivity host update its UI on the main thread.
     */
    private void resetEditorState() {
        BodyEffect renderer = project.getEffect();
        if (renderer != null) {
            renderer.getAudioConfig().setAudioEnabled(false);
        }

        ThreadUtils.runOnMainThread(() -> {
            if (isActivityGone()) {
                return;
            }

            if (activity instanceof EditActivity) {
                ((EditActivity) activity).onExportEnded();
            }
        });
    }

    private void showProgress(String info) {
        // The dialog and its cancel handler are built only when no dialog exists; otherwise the
        // current one is shown again.
        if (progressDialog == null) {
            progressDialog = new DownloadProgressDialog(activity, info);
            progressDialog.setListener(() -> {
                EventLogger.logEvent("manlook_android_video", "v_editpage_save_cancel", "1.0");

                // Cancelling pauses the encoder instead of stopping it; the remaining callbacks
                // check cancelled. A non-EditActivity host gets a waiting dialog, which onFinished
                // hides.
                cancelled = true;
                if (exporter != null) {
                    exporter.pause();
                    dismissProgress();
                    if (activity instanceof EditActivity) {
                        ((EditActivity) activity).onExportCancelled();
                    } else {
                        showLoadingDialog();
                    }
                }
            });
        }
        progressDialog.show();
        EventLogger.logEvent("manlook_android_video", "v_editpage_save_popup", "1.0");
    }

    private void showRetryDialog() {
        TwoButtonDialog exportDialog = new TwoButtonDialog(activity);
        exportDialog.setListener(new TwoButtonDialog.TwoButtonListener() {
            @Override
            public void onConfirm() {
                EventLogger.logEvent("manlook_android_video", "v_editpage_save_fail_try", "1.0");

                // A retry calls startExport directly, so the storage check is not repeated and the
                // settings captured by the last start are reused.
                startExport();
            }
        });
        exportDialog.show();
        EventLogger.logEvent("manlook_android_video", "v_editpage_save_fail_popup", "1.0");
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(activity);
        }
        loadingDialog.show();
    }

    /**
     * Used as a guard before every UI step, because background and encoder callbacks can arrive
     * after the activity is closed.
     */
    public boolean isActivityGone() {
        return activity == null || activity.isDestroyed() || activity.isFinishing();
    }

    public void start(Activity activity, boolean hasAudio, ExportListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.startTime = ExportController.getInstance().getDuration();
        this.frameRate = ExportController.getInstance().getFrameRate();
        this.hasAudio = hasAudio;

        // The output size comes from ImageConfig.calculateSize applied to the controller's width
        // and height, not from the raw values.
        Size size = ImageConfig.calculateSize(ExportController.getInstance().getWidth(), ExportController.getInstance().getHeight());
        this.width = size.getWidth();
        this.height = size.getHeight();
        project = ExportController.getInstance().getProject();

        long videoSpace = FileUtils.getFileSize(activity, ExportController.getInstance().getSourcePath());

        // This free-space figure, in MB, is only logged; the decision below uses
        // DeviceInfo.getAvailableStorageBytes.
        float space = (float) Environment.getExternalStorageDirectory().getFreeSpace();
        space = space / 1024 / 1024;
        Log.e("ExportHelper", "exportVideo: " + videoSpace + "  " + DeviceInfo.getAvailableStorageBytes() + " " + space);
        // The export is gated on the source file's size in bytes being no larger than the
        // available storage.
        if (videoSpace > DeviceInfo.getAvailableStorageBytes()) {
            // Converts bytes to MB rounded to one decimal: 150000000 bytes gives 143.05, times 10
            // is 1430.5, which rounds to 1431, giving 143.1.
            double requiredStorage = Math.round(videoSpace / 1024f / 1024 * 10) / 10f;
            showStorageWarning(requiredStorage, new StorageLowDialog.StorageListener() {
                @Override
                public void onConfirm() {
                    EventLogger.logEvent("manlook_android_video", "v_editpage_storage_close", "1.0");
                }

                @Override
                public void onCancel() {
                    EventLogger.logEvent("manlook_android_video", "v_editpage_storage_export", "1.0");
                    startExport();
                }
            });
        } else {
            startExport();
        }
    }

    public void hideLoadingDialog() {
        // The waiting dialog is hidden and dropped only while it is showing; an instance that is
        // not showing is kept for reuse.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.hide();
            loadingDialog = null;
        }
    }

    /**
     * Callback for the export result: a path to the saved video, or a numeric failure code (2 or
     * 3, as set in the encoder listener).
     */
    public interface ExportListener {
        void onExported(String path);

        void onExportFailed(int failure);
    }
}
