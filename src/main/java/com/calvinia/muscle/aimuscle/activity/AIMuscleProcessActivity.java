/*
 * Loading screen that runs the AI muscle processing on a source image and its mask. A blurred copy
 * of the photo is shown as the background, with progress driven by ProgressUpdater. Callbacks from
 * the shared AIMuscleProcessor singleton come back through taskListener. Errors open a
 * retry-or-cancel dialog; a status change updates progress, and status 6 opens the editor with the
 * task's result path. loadingDialog is shared between the back-confirm flow and the error path.
 * progressHelper is created in onCreate and driven from the resume, pause and destroy callbacks.
 */
package com.calvinia.muscle.aimuscle.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.calvinia.muscle.aimuscle.config.AIMuscleConfigParams;
import com.calvinia.muscle.editor.activity.AlbumActivity;
import com.calvinia.muscle.editor.activity.RedirectActivity;
import com.calvinia.muscle.editor.agreement.TrackerController;
import com.calvinia.muscle.editor.binding.ActivityAimuscleProcessBinding;
import com.calvinia.muscle.editor.bean.EditIntent;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.image2.ImageLoader;

import app.data.AIMuscleAccess;
import app.dialog.ExitConfirmDialog;
import app.dialog.FailProcessDialog;
import ai.processor.AIMuscleProcessor;
import ai.processor.ProcessInput;
import ai.processor.ProcessTask;
import ai.processor.ProgressUpdater;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AIMuscleProcessActivity extends RedirectActivity {

    private ActivityAimuscleProcessBinding binding;
    /**
     * Non-null while the exit-confirm dialog is open. showBackConfirm uses it to avoid stacking a
     * second dialog.
     */
    private ExitConfirmDialog loadingDialog;

    /**
     * Replaced by each startProcessing call, so a retry drives a fresh progress display.
     */
    private ProgressUpdater generator;
    private ProcessInput editMedia;

    private TrackerController progressHelper;

    /**
     * Kept in a field so every start, including retries, hands the same listener to the processor
     * singleton.
     */
    private final AIMuscleProcessor.ProcessListener taskListener = new AIMuscleProcessor.ProcessListener() {
        @Override
        public void onError(ProcessTask task, int status, String errorMsg) {
            // Callbacks can arrive after the screen is closing; they are then dropped to avoid
            // showing dialogs on a finishing activity.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            // An open exit-confirm dialog is closed first, so it cannot sit over the failure
            // dialog.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            FailProcessDialog dialog = new FailProcessDialog(AIMuscleProcessActivity.this);
            dialog.setListener(new FailProcessDialog.FailProcessListener() {
                @Override
                public void onConfirm() {
                    // A retry builds a whole new task with a new id rather than resuming the
                    // failed one.
                    startProcessing();
                }

                @Override
                public void onCancel() {
                    cancelAndOpenAlbum();
                }
            });
            dialog.show();
            EventLogger.logValue("loadingpage_processfail", "1.2");
        }

        @Override
        public void onStatusChanged(ProcessTask task, int leftQuota) {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            if (generator != null) {
                generator.updateProgress(task);
            }
            // Status 6 is the only status that leaves this screen. openEditPage reads
            // task.resultPath from that task.
            if (task.status == 6) {
                openEditPage(task);
            }
        }
    };

    private void showBackConfirm() {
        if (loadingDialog != null) {
            return;
        }
        loadingDialog = new ExitConfirmDialog(this);
        loadingDialog.setListener(new ExitConfirmDialog.ExitConfirmListener() {
            @Override
            public void onConfirm() {
                // The field is cleared after confirming or cancelling, so the back button can open
                // the dialog again.
                cancelAndOpenAlbum();
                loadingDialog = null;
                EventLogger.logValue("loadingpage_back_confirm", "1.2");
            }

            @Override
            public void onCancel() {
                loadingDialog = null;
                EventLogger.logValue("loadingpage_back_cancel", "1.2");
            }
        });
        loadingDialog.show();
    }

    private void initViews() {
        binding.backButton.setOnClickListener(v -> {
            showBackConfirm();
            EventLogger.logValue("loadingpage_back", "1.2");
        });
        loadBlurredBackground();
        ImageLoader.ofResource(R.drawable.aimuscle_loading).into(binding.loadingImage);
    }

    /**
     * Same downscale-and-blur approach as the no-body screen, but 120 px wide, so 1000x1500
     * becomes 120x180. The source bitmap is recycled right after conversion because only the
     * blurred copy is displayed.
     */
    private void loadBlurredBackground() {
        String imagePath = editMedia.name;
        ThreadUtils.runInBackground(() -> {
            int maxLongSide = 0;
            Bitmap srcBitmap = BitmapUtils.decodeFileWithOptions(imagePath, maxLongSide, 0, false, true);
            if (srcBitmap == null || srcBitmap.isRecycled()) {
                return;
            }

            int blurSize = 120;
            Mat srcMat = new Mat();
            Utils.bitmapToMat(srcBitmap, srcMat);
            float height = srcBitmap.getHeight() * (float) blurSize / srcBitmap.getWidth();
            height = Math.max(height, 1);
            Imgproc.resize(srcMat, srcMat, new Size(blurSize, height));
            Imgproc.GaussianBlur(srcMat, srcMat, new Size(5, 5), 5);
            Bitmap bitmap = Bitmap.createBitmap(srcMat.width(), srcMat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(srcMat, bitmap);
            BitmapUtils.recycleBitmap(srcBitmap);
            srcMat.release();

            ThreadUtils.runOnMainThread(() -> {
                if (isDestroyed() || isFinishing()) {
                    BitmapUtils.recycleBitmap(bitmap);
                    return;
                }
                binding.backgroundImage.setImageBitmap(bitmap);
            });
        });
    }

    public static void start(Activity activity, ProcessInput editMedia) {
        // Only a debug check; the real guard against missing paths is in onCreate.
        DebugAssert.checkConditionWithMessage(editMedia.hasPaths(), "srcPath & maskPath不可为空");
        Intent intent = new Intent(activity, AIMuscleProcessActivity.class);
        intent.putExtra("editMedia", editMedia);
        activity.startActivity(intent);
    }

    /**
     * editMedia.name is used as the source path and editMedia.path as the mask path. The prompt
     * and the two cfg values come from the current config params.
     */
    private void startProcessing() {
        ProcessTask task = new ProcessTask();
        task.id = UUID.randomUUID().toString();
        task.srcPath = editMedia.name;
        task.maskPath = editMedia.path;

        AIMuscleConfigParams params = AIMuscleAccess.getConfigParams();
        task.prompt = params.prompt;
        task.textCfg = params.textCfg;
        task.imgCfg = params.imgCfg;

        generator = new ProgressUpdater(this, binding);
        generator.startTimer(task);
        System.currentTimeMillis();

        // The processor is a singleton, so the listener is set again on every start, including
        // retries.
        AIMuscleProcessor.getInstance().setListener(taskListener);
        AIMuscleProcessor.getInstance().start(task);
    }

    /**
     * The processor is reset before the album opens, so the abandoned task's state is cleared.
     */
    private void cancelAndOpenAlbum() {
        AIMuscleProcessor.getInstance().reset();
        AlbumActivity.openImageAlbum(this, null, new EditIntent(3), true);
    }

    /**
     * The processor is reset and this screen finished, so back from the editor does not return to
     * a completed loading page.
     */
    private void openEditPage(ProcessTask task) {
        AIMuscleImageEditActivity.start(this, editMedia, task.resultPath);
        AIMuscleProcessor.getInstance().reset();
        finish();
    }

    /**
     * Only VIP users change the detector: setDetecting(false) is called for them, and non-VIP
     * users are left as they are.
     */
    private void updateProgressVisibility() {
        if (VipManager.getInstance().isVip()) {
            if (progressHelper != null) {
                progressHelper.setDetecting(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        showBackConfirm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAimuscleProcessBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        editMedia = getIntent().getParcelableExtra("editMedia");
        // Without a parcel or without both paths nothing can run. The early return also skips
        // creating progressHelper, which is why the lifecycle methods null-check it.
        if (editMedia == null || !editMedia.hasPaths()) {
            DebugAssert.checkCondition(false);
            finish();
            return;
        }
        // Processing starts before the views are wired. Both rely on editMedia, which has been
        // checked above.
        startProcessing();
        initViews();

        progressHelper = new TrackerController();
        EventBus.getDefault().register(this);
        EventLogger.logValue("loadingpage_enter", "1.2");
    }

    @Override
    protected void onDestroy() {
        if (progressHelper != null) {
            progressHelper.stopTracking();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (progressHelper != null) {
            progressHelper.onReset();
        }
        super.onPause();
        // The EventBus registration from onCreate is removed on pause.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        if (progressHelper != null) {
            progressHelper.startTracking(this);
        }
        super.onResume();
        // VIP status may have changed while the screen was away, so it is checked again on each
        // resume.
        updateProgressVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent event) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        updateProgressVisibility();
    }

}
