/*
 * Shows an AI result on a GPU preview, lets the user move and zoom it through a four-corner warp
 * and blend it with two sliders, then renders it at original size and saves it. onCreate reads the
 * media and result path from the intent, builds an ImagePreviewController with an EffectGroup
 * renderer and starts loading. processListener then feeds the result and second image into the
 * blend effect and, once ready, sizes the ImageTransformer and closes the progress dialog. Slider
 * and gesture changes update adjustState or the transformer, and applyAdjust and applyTransform
 * copy those values into runnables queued on the preview's render thread. Each finished slider
 * drag pushes a snapshot onto the history that undo and redo walk.
 */
package com.calvinia.muscle.aimuscle.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import com.prilaren.wxpay.billing.event.WxPayEvent;
import com.prilaren.wxpay.wx.wxbillingdialog.BillingActivity2;
import com.calvinia.muscle.editor.activity.AlbumActivity;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.activity.SubInfoActivity;
import com.calvinia.muscle.editor.bean.EditIntent;
import com.calvinia.muscle.editor.binding.ImageEditBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.ConfirmDialog2;
import com.calvinia.muscle.editor.dialog.LoadingDialog3;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.ImageConfig;
import com.calvinia.muscle.editor.manager.MediaFiles;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.render.preview.ImagePreviewController;
import com.calvinia.muscle.editor.render.preview.PreviewListener;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.MathUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.Throttle;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar3;
import com.calvinia.muscle.editor.view.manualadjust.TouchGestureHandler;

import app.data.AppPrefs;
import app.data.HistoryStack;
import app.data.ImageTransformer;
import app.dialog.SaveBillingDialog;
import app.image.effect.EffectGroup;
import app.image.effect.math.Vector2;
import app.image.effect.pipeline.PointWarpEffect.BitmapCallback;
import ai.processor.ProcessInput;
import app.dorratra.BillingHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AIMuscleImageEditActivity extends BillingActivity2 {

    private ImageEditBinding binding;
    /**
     * Its name field is loaded into the preview and passed to the save screen, while its path
     * field is decoded as the second image of the blend effect.
     */
    private ProcessInput editMedia;
    /**
     * Required: onCreate finishes the activity when this extra is empty.
     */
    private String resultPath;

    private ImagePreviewController imageEditor;
    private EffectGroup renderer;

    /**
     * Turns zoom and translate gestures into four corner points for the warp effect; it can only
     * be sized after the preview reports ready.
     */
    private final ImageTransformer transformer = new ImageTransformer();
    private TouchGestureHandler gestureHandler;
    /**
     * offsetX holds the matte slider and offsetY the vibrance slider, each as progress divided by
     * the slider maximum.
     */
    private final Vector2 adjustState = new Vector2();
    /**
     * Holds copies of adjustState, so later edits to the live state never alter stored entries.
     */
    private final HistoryStack<Vector2> history = new HistoryStack<>();

    private LoadingDialog3 progressDialog;

    /**
     * Set once the save screen has opened; exitToAlbum then leaves without a discard prompt.
     */
    private boolean saved = false;
    /**
     * Makes release run once, since onPause (when finishing) and onDestroy both call it.
     */
    private boolean released = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ImageEditBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        editMedia = getIntent().getParcelableExtra("editMedia");
        resultPath = getIntent().getStringExtra("resultPath");
        // Without a result path there is nothing to blend, so the activity finishes before
        // registering for events or creating the editor.
        if (TextUtils.isEmpty(resultPath)) {
            DebugAssert.checkConditionWithMessage(false, "结果图路径为空！！！");
            finish();
            return;
        }
        EventBus.getDefault().register(this);
        initViews();
        initEditor();
        // The starting slider state becomes the first history entry, which also sets the undo and
        // redo button states.
        pushHistory();
        syncSeekBars();

        EventLogger.logValue("airesultedit_enter", "1.3");
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // Each of the four top buttons returns early unless the Throttle check over 500 ms passes,
        // and hides the edit tip before acting.
        binding.ivBtnBack.setOnClickListener(v -> {
            if (!Throttle.isIntervalElapsedWithin(500L)) {
                return;
            }
            binding.tvEditTip.setVisibility(View.GONE);
            exitToAlbum();
        });
        binding.ivBtnVip.setOnClickListener(v -> {
            if (!Throttle.isIntervalElapsedWithin(500L)) {
                return;
            }
            binding.tvEditTip.setVisibility(View.GONE);
            openBilling();
        });
        binding.ivBtnEdit.setOnClickListener(v -> {
            if (!Throttle.isIntervalElapsedWithin(500L)) {
                return;
            }
            binding.tvEditTip.setVisibility(View.GONE);
            openMaskEdit();
        });
        binding.ivBtnSave.setOnClickListener(v -> {
            if (!Throttle.isIntervalElapsedWithin(500L)) {
                return;
            }
            binding.tvEditTip.setVisibility(View.GONE);
            saveResult();
        });

        binding.ivBtnVip.setVisibility(VipManager.getInstance().isVip() ? View.GONE : View.VISIBLE);
        // The edit tip is shown only on the first visit; the flag is stored before the tip
        // appears.
        if (!AppPrefs.isReeditTipShown()) {
            AppPrefs.setReeditTipShown(true);
            binding.tvEditTip.setVisibility(View.VISIBLE);
        } else {
            binding.tvEditTip.setVisibility(View.GONE);
        }

        binding.ivBtnUndo.setOnClickListener(v -> undo());
        binding.ivBtnRedo.setOnClickListener(v -> redo());

        // Holding this button shows the original image and UP or CANCEL restores the edited one;
        // returning true keeps the gesture on this view so the release arrives here.
        binding.ivBtnContrast.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                setTouchEditing(true);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                setTouchEditing(false);
            }
            return true;
        });

        binding.sbMatte.setSeekBarListener(seekBarListener);
        binding.sbVibrance.setSeekBarListener(seekBarListener);
        binding.sbVibrance.setAutoAlign(true);

        gestureHandler = new TouchGestureHandler(this, touchListener);
        // Every touch on the render surface goes to gestureHandler, which reports back through
        // touchListener.
        binding.svRender.setOnTouchListener((v, event) -> {
            boolean dispatched = gestureHandler.onTouchEvent(event);
            return dispatched;
        });
    }

    /**
     * Loading is asynchronous: the progress dialog shown here is closed from
     * processListener.onReady after the first render.
     */
    private void initEditor() {
        showProgress();
        imageEditor = new ImagePreviewController();
        renderer = new EffectGroup();

        // 限制图片的最大输入大小
        imageEditor.setMaxSize(ImageConfig.getMaxTextureSize());
        // 裁剪，而非不裁剪
        imageEditor.setFitToView(true);
        // 图像渲染到视图
        imageEditor.bindSurfaceView(binding.svRender);
        // 设置渲染器
        imageEditor.setRenderer(renderer, true);
        imageEditor.setListener(processListener);
        // 开始加载输入图片
        imageEditor.loadFromPath(editMedia.name);
    }

    /**
     * Needs the view size and the fitted image viewport, both known only once the preview is
     * ready, which is why onReady calls it. The initial corners are then pushed with a flush.
     */
    private void initTransformer() {
        Size parentSize = imageEditor.getViewSize();
        Size imageSize = imageEditor.getViewport();
        transformer.setSize(parentSize.getWidth(), parentSize.getHeight()
            , imageSize.getWidth(), imageSize.getHeight());
        transformer.setListener(springBackListener);

        applyTransform(true);
    }

    /**
     * Users who are not VIP get the pay popup first, while VIP users go straight to saveImage. The
     * analytics below are logged whatever the popup outcome.
     */
    private void saveResult() {
        showPayPopup(!VipManager.getInstance().isVip(), this::saveImage);

        EventLogger.logValue("airesultedit_save", "1.3");
        if (MathUtils.isNonZero(adjustState.offsetX)) {
            EventLogger.logValue("airesultedit_savewith_matte", "1.3");
        }
        if (MathUtils.isNonZero(adjustState.offsetY)) {
            EventLogger.logValue("airesultedit_savewith_vibrance", "1.3");
        }
        if (editMedia.hasFlag()) {
            EventLogger.logValue("maskedit_result_save", "1.3");
        }
    }

    /**
     * Temporarily sets the view size to the clamped original size so the warp effect renders at
     * full resolution. The callback restores the previous sizes, writes and recycles the bitmap
     * off the main thread, then returns to the main thread to show the result.
     */
    private void saveImage() {
        if (imageEditor == null) {
            DebugAssert.checkCondition(false);
            return;
        }
        showProgress();
        // 计算原图尺寸
        Size imageSize = imageEditor.getClampedOriginalSize();
        // 记录原图比例视图尺寸
        Size oldSize = imageEditor.getViewport();
        Size oldViewSize = imageEditor.getViewSize();
        // 设置视图尺寸为原图尺寸，按原图尺寸渲染
        imageEditor.setViewSize(imageSize);
        //请求直接渲染原图尺寸的位图
        renderer.getWarpEffect().requestBitmap(new BitmapCallback() {
            @Override
            protected void onBitmap(Bitmap bitmap) {
                // Restored first so the preview returns to its on-screen size whether or not the
                // save succeeds.
                imageEditor.setSizes(oldViewSize, oldSize);
                String path = null;
                if (BitmapUtils.isValidBitmap(bitmap)) {
                    path = MediaFiles.newAimuscleMediaPath();
                    boolean saved = BitmapUtils.saveBitmap(bitmap, path);
                    BitmapUtils.recycleBitmap(bitmap);
                    if (!saved) {
                        // A failed write clears the path, so an invalid bitmap and a write failure
                        // both lead to showSaveFailed.
                        path = null;
                    }
                }
                String finalPath = path;
                ThreadUtils.runOnMain(() -> {
                    if (isFinishingOrDestroyed()) {
                        return;
                    }
                    dismissProgress();
                    if (TextUtils.isEmpty(finalPath)) {
                        showSaveFailed();
                    } else {
                        goToSave(finalPath);
                    }
                });
            }
        });
    }

    /**
     * With discard false the action runs at once. Otherwise the dialog's confirm button, labelled
     * with the "no" string, only dismisses, and its cancel button, labelled "yes", dismisses and
     * runs the action.
     */
    private void confirmDiscard(boolean discard, Runnable action) {
        if (!discard) {
            action.run();
            return;
        }
        ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setConfirmText(getString(com.weltetec.moledetect.R.string.no));
        dialog.setCancelText(getString(com.weltetec.moledetect.R.string.yes));
        dialog.setMessage(getString(R.string.are_you_sure_to_discard_all_change));
        dialog.setHideTitle(true);
        dialog.setListener(new ConfirmDialog2.ButtonListener() {
            @Override
            public void onConfirm() {
                dialog.dismissWithAnimation();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                action.run();
            }
        });
        dialog.show();
    }

    /**
     * The cancel button, labelled try again, reruns saveImage; the confirm button, labelled
     * cancel, only closes the dialog.
     */
    private void showSaveFailed() {
        ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setMessage(getString(R.string.fail_to_save_tip));
        dialog.setCancelText(getString(R.string.try_again));
        dialog.setConfirmText(getString(R.string.cancel));
        dialog.setHideTitle(true);
        dialog.setListener(new ConfirmDialog2.ButtonListener() {
            @Override
            public void onConfirm() {
                if (isFinishingOrDestroyed()) {
                    return;
                }
                dialog.dismissWithAnimation();
            }

            @Override
            public void onCancel() {
                if (isFinishingOrDestroyed()) {
                    return;
                }
                dialog.dismissWithAnimation();
                saveImage();
            }
        });
        dialog.show();
    }

    /**
     * Reuses the dialog while the field is non-null; dismissProgress clears it, so the next call
     * creates a new one.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog3(this);
        }
        progressDialog.show();
    }

    /**
     * The field is cleared only when the dialog was showing; a dialog that is not showing is kept
     * for reuse.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        exitToAlbum();
    }

    /**
     * When nothing has been saved the user must confirm the discard before the album opens; the
     * back event is logged either way.
     */
    private void exitToAlbum() {
        confirmDiscard(!saved, () -> {
            AlbumActivity.openImageAlbum(this, null, new EditIntent(3), true);
        });

        EventLogger.logValue("airesultedit_back", "1.3");
    }

    /**
     * Marking saved means later back presses skip the discard prompt.
     */
    private void goToSave(String path) {
        AIMuscleSaveActivity.start(this, editMedia.name, path);
        saved = true;
    }

    private void setTouchEditing(boolean touchEditing) {
        if (imageEditor == null) {
            return;
        }
        imageEditor.showOriginalImage(touchEditing, null);
    }

    private void openMaskEdit() {
        AIMuscleMaskEditActivity.start(this, editMedia);

        EventLogger.logValue("airesultedit_maskedit", "1.3");
    }

    private void openBilling() {
        BillingActivity.startWithType(this, 16);
    }

    /**
     * Redeems a fixed code through BillingHelper; both tryWxPay and onRetryPay lead here.
     */
    private void buyVipYear() {
        BillingHelper.getInstance().redeemCode("manlook_vip_year_1c917bbfa9fed865");
    }

    /**
     * No-op override of the BillingActivity2 hook.
     */
    @Override
    protected void finishActivity() {
    }

    @Override
    protected void onDialogAction(int action) {
    }

    /**
     * Shows a toast and stops when BillingHelper.isRestoring() is false; otherwise it redeems
     * through buyVipYear.
     */
    private void tryWxPay() {
        if (!BillingHelper.getInstance().isRestoring()) {
            ToastUtils.showShortToast(getString(R.string.cn_no_wxapp));
            return;
        }
        buyVipYear();
    }

    private void requestWxPay() {
        BillingHelper.getInstance().showWxDialog(this);
    }

    @Override
    protected void showPayResult(WxPayEvent event) {
        super.showPayResult(event);
        // Only result code 0 logs an unlock success; super handles the rest of the result display.
        if (event.resultCode == 0) {
            EventLogger.logValue("airesultedit_paypop_unlocksuccess", "1.3");
        }
    }

    @Override
    protected void onRetryPay() {
        buyVipYear();
    }

    /**
     * Closing the popup still runs after, so a user who declines can save. Continue and restore
     * dismiss it and go to payment without saving, and subscribe opens SubInfoActivity.
     */
    public void showPayPopup(boolean showPopup, Runnable after) {
        if (!showPopup) {
            after.run();
            return;
        }
        SaveBillingDialog dialog = new SaveBillingDialog(this);
        dialog.setCloseAction(() -> {
            after.run();
            EventLogger.logValue("airesultedit_paypop_cross", "1.3");
        });
        dialog.setContinueAction(() -> {
            dialog.dismiss();
            tryWxPay();
            EventLogger.logValue("airesultedit_paypop_continue", "1.3");
        });
        dialog.setRestoreAction(() -> {
            dialog.dismiss();
            requestWxPay();
        });
        dialog.setSubscribeAction(() -> startActivity(new Intent(this, SubInfoActivity.class)));

        dialog.show();

        dialog.show();
        EventLogger.logValue("airesultedit_paypop", "1.3");
    }

    private void pushHistory() {
        history.push(adjustState.copy());
        updateUndoRedoButtons();
    }

    /**
     * Redo and undo restore a snapshot, flush it to the renderer, refresh the buttons and move the
     * sliders to match.
     */
    private void redo() {
        if (!history.hasNext()) {
            return;
        }
        adjustState.set(history.next());
        applyAdjust(true);
        updateUndoRedoButtons();
        syncSeekBars();
    }

    private void undo() {
        if (!history.hasPrevious()) {
            return;
        }
        adjustState.set(history.previous());
        applyAdjust(true);
        updateUndoRedoButtons();
        syncSeekBars();
    }

    private void syncSeekBars() {
        // Converts fractions back to slider units, for example offsetX 0.357 with max 100 gives
        // progress 35 because the int cast truncates.
        binding.sbMatte.setProgress((int) (adjustState.offsetX * binding.sbMatte.getMax()));
        binding.sbVibrance.setProgress((int) (adjustState.offsetY * binding.sbVibrance.getMax()));
    }

    /**
     * Copies the state so the render-thread runnable sees a fixed snapshot and not later edits
     * made on the main thread. Drags pass false and finished actions pass true to queueRunnable.
     */
    private void applyAdjust(boolean flush) {
        if (imageEditor == null) {
            return;
        }
        Vector2 newState = adjustState.copy();
        imageEditor.queueRunnable(() -> {
            renderer.getBlendEffect().setParams(newState); // 设置调节参数
        }, flush);
    }

    private void applyTransform(boolean flush) {
        if (imageEditor == null) {
            return;
        }
        // Eight floats receive the four corners as x,y pairs.
        float[] points = new float[8];
        transformer.getCorners(points); // 新点
        imageEditor.queueRunnable(() -> {
            renderer.getWarpEffect().setPoints(points); // 设定形变点
        }, flush);
    }

    /**
     * Unregisters from EventBus and releases the preview; the null check keeps later calls to the
     * editor from reaching a released controller.
     */
    private void release() {
        if (released) {
            return;
        }
        released = true;
        EventBus.getDefault().unregister(this);

        if (imageEditor != null) {
            imageEditor.release();
            imageEditor = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause when finishing frees render resources before onDestroy, which would
        // otherwise do it.
        if (isFinishing()) {
            release();
        }
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed before the window goes away.
        dismissProgress();
        super.onDestroy();
        release();
    }

    private void updateUndoRedoButtons() {
        binding.ivBtnUndo.setEnabled(history.hasPrevious());
        binding.ivBtnRedo.setEnabled(history.hasNext());
    }

    /**
     * Posts through the render thread and then to the main thread, so the runnable runs after the
     * render thread reaches this task. It is skipped when the editor is gone or the activity is
     * finishing.
     */
    private void renderThen(Runnable runnable) {
        if (imageEditor != null) {
            imageEditor.postToRenderThread(() -> {
                ThreadUtils.runOnMain(() -> {
                    if (isFinishingOrDestroyed()) {
                        return;
                    }
                    if (runnable != null) {
                        runnable.run();
                    }
                });
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent event) {
        if (isFinishingOrDestroyed()) {
            return;
        }
        binding.ivBtnVip.setVisibility(VipManager.getInstance().isVip() ? View.GONE : View.VISIBLE);
    }

    /**
     * onImageLoaded decodes both bitmaps at full size on the callback thread and sets them even
     * when loading failed. Failure then routes through exitToAlbum, which asks for a discard
     * confirmation because saved is still false.
     */
    private final PreviewListener processListener = new PreviewListener() {
        @Override
        public void onImageLoaded(boolean success) {
            // 加载结果和原图
            Bitmap resultBitmap = BitmapUtils.decodeFileWithOptions(resultPath, 0, 0, false, true);
            Bitmap originalBitmap = BitmapUtils.decodeFileWithOptions(editMedia.path, 0, 0, false, true);
            // 设置溶图效果图的原图和结果图
            renderer.getBlendEffect().setImages(resultBitmap, originalBitmap);

            ThreadUtils.runOnMain(() -> {
                if (isFinishingOrDestroyed()) {
                    return;
                }
                if (!success) {
                    DebugAssert.checkConditionWithMessage(false, "为何初始化失败？？？");
                    ToastUtils.showShortToast(getString(R.string.image_read_err_tip));
                    exitToAlbum();
                }
            });
        }

        @Override
        public void onPreviewUpdated() {
        }

        @Override
        public void onReady() {
            ThreadUtils.runOnMain(() -> {
                if (isFinishingOrDestroyed()) {
                    return;
                }
                // 初始化四点变换
                initTransformer();
                // 渲染完成后关闭加载框
                renderThen(AIMuscleImageEditActivity.this::dismissProgress);
            });
        }
    };

    /**
     * Spring-back and transform frames are queued without a flush, and only the final spring-back
     * frame is flushed.
     */
    private final ImageTransformer.TransformListener springBackListener = new ImageTransformer.TransformListener() {
        @Override
        public void onSpringBack() {
            applyTransform(false);
        }

        @Override
        public void onSpringBackFinish() {
            applyTransform(true);
        }

        @Override
        public void onTransform() {
            applyTransform(false);
        }
    };

    private final TouchGestureHandler.OnGestureListener touchListener = new TouchGestureHandler.OnGestureListener() {
        @Override
        public void onMove(float dx, float dy, float ds, float dr) {
            PointF center = gestureHandler.getCenter();
            transformer.zoom(ds, center.x, center.y);
            transformer.translate(dx, dy);
        }

        @Override
        public void onTouchDown(float x, float y) {
            binding.tvEditTip.setVisibility(View.GONE);
            // A new touch stops any running spring-back so the finger controls the transform.
            transformer.cancelSpringBack();
        }

        @Override
        public void onTouchUp(float x, float y) {
            // When springBack starts no animation, the current corners are flushed here; otherwise
            // onSpringBackFinish flushes them.
            if (!transformer.springBack()) {
                applyTransform(true);
            }
        }

        @Override
        public boolean handleEvent(MotionEvent event) {
            return true;
        }

        @Override
        public void onSingleTap(float x, float y) {
        }

        @Override
        public void onPointerChanged(int pointerCount) {
        }
    };

    private final AdjustSeekBar3.SeekBarListener seekBarListener = new AdjustSeekBar3.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar3 seekBar, int progress, boolean fromUser) {
            // Only sbMatte and sbVibrance use this listener, so any bar other than sbMatte updates
            // offsetY.
            if (seekBar == binding.sbMatte) {
                adjustState.offsetX = (float) progress / seekBar.getMax();
            } else {
                adjustState.offsetY = (float) progress / seekBar.getMax();
            }
            applyAdjust(false);
        }

        @Override
        public void onStartTracking(AdjustSeekBar3 seekBar) {
            binding.tvEditTip.setVisibility(View.GONE);
        }

        @Override
        public void onStopTracking(AdjustSeekBar3 seekBar) {
            // History is pushed only when a drag ends, so each drag is one undo step.
            pushHistory();
            applyAdjust(true);
        }
    };

    /**
     * Both extras are needed: onCreate finishes at once without resultPath.
     */
    public static void start(Activity activity, ProcessInput media, String resultPath) {
        Intent intent = new Intent(activity, AIMuscleImageEditActivity.class);
        intent.putExtra("editMedia", media);
        intent.putExtra("resultPath", resultPath);
        activity.startActivity(intent);
    }
}
