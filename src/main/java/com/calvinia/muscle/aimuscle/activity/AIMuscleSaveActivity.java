/*
 * Shows the result of a photo edit next to the original, saves copies to the photo library, and
 * offers share, edit, home and next actions. onCreate reads the two image paths and builds an
 * image set in the background via prepareImages. Users without VIP get a watermarked set in
 * dstImages; VIP users get a plain set in srcImages. When that set is ready, the activity wires
 * the buttons, lays out the pager and exports the set automatically. VIP changes from onResume or
 * the event bus go through updateVipState, which can rebuild and re-export the plain set.
 */
package com.calvinia.muscle.aimuscle.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.weltetec.moledetect.R;
import com.prilaren.utils.FileUtils;
import com.prilaren.wxpay.billing.event.WxPayEvent;
import com.prilaren.wxpay.wx.wxbillingdialog.BillingActivity2;
import com.calvinia.muscle.aimuscle.view.MultiImagePager;
import com.calvinia.muscle.editor.activity.AlbumActivity;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.activity.imagepanel.ImageEditActivity;
import com.calvinia.muscle.editor.agreement.PermissionHelper;
import com.calvinia.muscle.editor.agreement.TrackerController;
import com.calvinia.muscle.editor.bean.EditIntent;
import com.calvinia.muscle.editor.bean.ImageEditMedia;
import com.calvinia.muscle.editor.binding.ActivityAimuscleSaveBinding;
import com.calvinia.muscle.editor.dialog.ConfirmDialog2;
import com.calvinia.muscle.editor.dialog.WaitingDialog;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.MediaFiles;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.StatusBarHelper;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.util.Throttle;
import com.calvinia.muscle.editor.util.UriUtils;
import app.share.ShareHelper;
import app.dorratra.BillingHelper;
import app.data.PhotoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AIMuscleSaveActivity extends BillingActivity2 {

    /**
     * Plain set built by prepareImages when unlocked: index 0 is the side-by-side image, index 1
     * is the edited image.
     */
    private final List<String> srcImages = new ArrayList<>(2);
    /**
     * Watermarked set built when locked: index 0 is the watermarked side-by-side image, index 1 is
     * the watermarked edited image.
     */
    private final List<String> dstImages = new ArrayList<>(2);
    /**
     * Library copies from the last fully successful export, in the same order as the exported set;
     * sharing reads index 1.
     */
    private final List<String> outputImages = new ArrayList<>(2);

    private ActivityAimuscleSaveBinding binding;

    // data
    private String srcImagePath;
    private String dstImagePath;

    /**
     * Starts as the opposite of the VIP status in onCreate and picks which image set is built,
     * shown, exported and shared.
     */
    private boolean vipLocked; // 是否锁定
    /**
     * Set to true by showSaveButton and to false by showSavedState; the home and share buttons
     * branch on it.
     */
    private boolean saved;

    private TrackerController lifecycleHelper;

    // navigate
    MultiImagePager pager;

    // dialog & helper
    private ConfirmDialog2 discardDialog;
    private PermissionHelper permissionHelper;

    private WaitingDialog loadingDialog;

    /**
     * The extra keys must match the ones onCreate reads. If either path is empty, the new activity
     * finishes at once.
     */
    public static void start(Activity activity, String srcImagePath, String dstImagePath) {
        Intent intent = new Intent(activity, AIMuscleSaveActivity.class);
        intent.putExtra("srcImg", srcImagePath);
        intent.putExtra("dstImg", dstImagePath);
        activity.startActivity(intent);
    }
    
    private void saveImages(List<String> imagePathList) {
        exportImages(imagePathList, null);
    }

    /**
     * Copies each path to a new library photo path on a background thread, then updates the UI on
     * the main thread. If any copy fails, the files that did copy are still scanned, but
     * outputImages and the callback are left alone. For example, with two paths where the second
     * fails, one file is scanned, the save button comes back and the error toast shows.
     */
    private void exportImages(List<String> imagePathList, Runnable runnable) {
        // Without this return, a null or empty list would leave the spinner running, because
        // neither end state would ever be shown.
        if (imagePathList == null || imagePathList.isEmpty()) return;
        showSavingState();
        ThreadUtils.runBackground(() -> {
            // 导出照片
            List<String> list = new ArrayList<>(imagePathList.size());
            boolean savedOk = true;
            for (String file : imagePathList) {
                String photoPath = MediaFiles.newPhotoPath();
                boolean b = FileUtils.copyFile(new File(file), new File(photoPath));
                if (!b) {
                    savedOk = false;
                    continue;
                }
                list.add(photoPath);
            }
            boolean finalSavedOk = savedOk;
            ThreadUtils.runUi(() -> {
                // The activity may be gone by the time the copy ends; touching views then would be
                // unsafe.
                if (isFinishing() || isDestroyed()) return;
                // 媒体库扫描
                for (String s : list) {
                    // Makes each new file visible to gallery apps through a media scanner
                    // broadcast on its file URI.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + s)));
                }

                // Only a full success replaces outputImages, so sharing never sees a partial set.
                if (finalSavedOk) {
                    outputImages.clear();
                    outputImages.addAll(list);
                    showSavedState();
                    if (runnable != null) {
                        runnable.run();
                    }
                } else {
                    showSaveButton();
                    ToastUtils.showShortToast("export error");
                }
            });
        });
    }

    /**
     * Redeems a fixed code through the billing helper; onRetryPay calls this.
     */
    protected void trackVipYear() {
        BillingHelper.getInstance().redeemCode("manlook_vip_year_1c917bbfa9fed865");
    }

    /**
     * A second call while the dialog is showing only closes it. The "no" label sits on the confirm
     * button and "yes" on the cancel button, so onCancel runs discardAction.
     */
    private void confirmDiscard(Runnable discardAction) {
        if (discardDialog != null && discardDialog.isShowing()) {
            discardDialog.dismissWithAnimation();
            return;
        }
        discardDialog = new ConfirmDialog2(this);
        discardDialog.setConfirmText(getString(R.string.no));
        discardDialog.setCancelText(getString(R.string.yes));
        discardDialog.setMessage(getString(com.calvinia.muscle.editor.cn.R.string.are_you_sure_to_discard_all_change));
        discardDialog.setHideTitle(true);
        discardDialog.setListener(new ConfirmDialog2.ButtonListener() {
            @Override
            public void onConfirm() {
                discardDialog.dismissWithAnimation();

            }

            @Override
            public void onCancel() {
                discardDialog.dismiss();
                if (discardAction != null) {
                    discardAction.run();
                }
            }
        });
        discardDialog.show();
    }
    
    private void dismissDiscardDialog() {
        if (discardDialog != null && discardDialog.isShowing()) {
            discardDialog.dismiss();
        }
    }

    /**
     * Creates the waiting dialog lazily on show and drops it on hide. Hiding when no dialog exists
     * does nothing, so onDestroy and prepareImages can call it without checking.
     */
    private void showLoading(boolean show) {
        if (loadingDialog == null && show) {
            loadingDialog = new WaitingDialog(this);
        }
        if (show) {
            loadingDialog.show();
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    /**
     * Restores the idle save button and stops the spinner; used at setup and after a failed
     * export.
     */
    private void showSaveButton() {
        binding.saveText.setText(com.calvinia.muscle.editor.cn.R.string.aiendpage_save);
        binding.saveButton.setImageResource(com.calvinia.muscle.editor.cn.R.drawable.save_btn_saved);
        binding.saveLoadingButton.clearAnimation();
        binding.saveLoadingButton.setVisibility(View.INVISIBLE);

        saved = true;
    }

    /**
     * Swaps in the loading background and spins the overlay view until showSavedState or
     * showSaveButton clears it.
     */
    private void showSavingState() {
        binding.saveButton.setImageResource(com.calvinia.muscle.editor.cn.R.drawable.save_btn_loading_bg);
        binding.saveLoadingButton.setVisibility(View.VISIBLE);
        startSpin(binding.saveLoadingButton);
    }

    private void showSavedState() {
        binding.saveText.setText(com.calvinia.muscle.editor.cn.R.string.aiendpage_saved);
        binding.saveButton.setImageResource(com.calvinia.muscle.editor.cn.R.drawable.save_btn_done);
        binding.saveLoadingButton.clearAnimation();
        binding.saveLoadingButton.setVisibility(View.INVISIBLE);

        saved = false;
    }

    /**
     * Rotates about the view's centre: 1000 ms per turn with 1000 repeats, so about 1001 turns
     * (roughly 16.7 minutes) unless cleared first.
     */
    private void startSpin(View view) {
        view.clearAnimation();
        // 旋转动画
        Animation rotateAnimation = new RotateAnimation(
                0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(1000);
        view.startAnimation(rotateAnimation);
    }

    private void openAlbum() {
        AlbumActivity.openImageAlbum(this, null, new EditIntent(3), true);
    }

    /**
     * Pager is null until layoutPager's posted callback runs; createPager calls this again then.
     * Locked mode prefers the watermarked set and unlocked mode the plain one, each falling back
     * to the other if its own set is empty.
     */
    private void refreshPagerImages() {
        if (pager == null) return;
        List<String> pagerImages = new ArrayList<>(2);
        if (vipLocked) {
            if (!dstImages.isEmpty()) {
                pagerImages.addAll(dstImages);
            } else if (!srcImages.isEmpty()) {
                pagerImages.addAll(srcImages);
            }
        }
        else {
            if (!srcImages.isEmpty()) {
                pagerImages.addAll(srcImages);
            } else if (!dstImages.isEmpty()) {
                pagerImages.addAll(dstImages);
            }
        }
        pager.setImages(pagerImages);
    }


    /**
     * Runs on every resume and VIP event. Only a change from locked to unlocked triggers new work.
     */
    private void updateVipState() {
        if (!VipManager.getInstance().isVip()) {
            binding.removeWatermarkText.setVisibility(View.VISIBLE);
            vipLocked = true;
        }
        else {
            // Stops detection in the tracker once the user is VIP.
            if (lifecycleHelper != null) {
                lifecycleHelper.setDetecting(false);
            }
            binding.removeWatermarkText.setVisibility(View.INVISIBLE);
            if (vipLocked) {
                vipLocked = false;
                // If the plain set was never built, it is built now without a loading dialog.
                // vipLocked is already false, so prepareImages takes the unwatermarked branch; the
                // set is saved unless saved is true, and then the pager is refreshed.
                if (srcImages.isEmpty()) {
                    prepareImages(() -> {
                        if (!saved && !srcImages.isEmpty()) {
                            saveImages(new ArrayList<>(srcImages));
                        }
                        refreshPagerImages();
                    }, false);
                } else {
                    // The plain set already exists, so it is exported straight away; the pager is
                    // not refreshed on this path.
                    saveImages(new ArrayList<>(srcImages));
                }
            }
        }
    }

    /**
     * Called only after the first image set is ready, so every handler can rely on the binding and
     * that set.
     */
    private void initViews() {
        binding.backButton.setOnClickListener(v -> {
            exitActivity();
            EventLogger.logValue("aiendpage_back", "1.2");
        });
        binding.homeButton.setOnClickListener(v -> {
            EventLogger.logValue("aiendpage_home", "1.2");
            // saved is true while the save button state is showing; in that state, leaving for
            // home asks for confirmation first.
            if (saved) {
                confirmDiscard(() -> {
                    MainActivity.startWithOption(this, -1);
                    Log.d("TAG", "kkkkkk: finish 4");
                    finish();
                });
            } else {
                MainActivity.startWithOption(this, -1);
                Log.d("TAG", "kkkkkk: finish 5");
                finish();
            }
        });
        binding.removeWatermarkText.setOnClickListener(v -> {
            EventLogger.logValue("aiendpage_watermark", "1.2");
            BillingActivity.startWithType(this, 14);
        });
        binding.saveButton.setOnClickListener(v -> {
        });
        binding.editButton.setOnClickListener(v -> {
            // Ignores taps that come within 500 ms of the last accepted one.
            if (!Throttle.isIntervalElapsedWithin(500)) {
                return;
            }
            EventLogger.logValue("aiendpage_edit", "1.2");
            ImageEditActivity.startEdit(this, new ImageEditMedia(dstImagePath, dstImagePath), null, false);
        });
        // Storage permission is needed to open the album. This activity finishes only after
        // permission is granted.
        binding.nextButton.setOnClickListener(v -> {
            requestStoragePermission(() -> {
                openAlbum();
                Log.d("TAG", "kkkkkk: finish 6");
                finish();
            });
            EventLogger.logValue("aiendpage_next", "1.2");
        });
        // If saved is true, the current set is exported again and the share runs after that export
        // succeeds; otherwise the last output is shared straight away.
        binding.shareButton.setOnClickListener(v -> {
            if (!Throttle.isIntervalElapsedWithin(500))return;
            EventLogger.logValue("aiendpage_osshare", "1.2");
            Runnable action = () -> {
                // Needs both exported files. Index 1 is the edited image: plain when unlocked,
                // watermarked when locked.
                if (outputImages.size() < 2) {
                    return;
                }
                String imgFile = outputImages.get(1);
                // A content-style URI is shared as a Uri; a plain path is shared as a file.
                if (UriUtils.isLocalUri(imgFile)) {
                    new ShareHelper(this).shareImage(Uri.parse(imgFile));
                }
                else {
                    new ShareHelper(this).shareImageFile(imgFile);
                }
            };
            if (saved) {
                if (vipLocked) {
                    if (!dstImages.isEmpty()) {
                        exportImages(new ArrayList<>(dstImages), action);
                    }
                }
                else {
                    if (!srcImages.isEmpty()) {
                        exportImages(new ArrayList<>(srcImages), action);
                    }
                }
            }
            else {
                action.run();
            }
        });

        showSaveButton();
    }

    /**
     * Keeps the helper in a field so onRequestPermissionsResult can pass results to it. If both
     * permissions are already granted, the runnable runs at once; otherwise it runs from the
     * helper callback. A denial shows a settings dialog that cannot be cancelled.
     */
    private void requestStoragePermission(Runnable runnable) {
        permissionHelper = new PermissionHelper(this, isSuccess -> {
            if (!isSuccess) {
                PermissionHelper.showSettingsDialogNotCancelable(this,getString(com.calvinia.muscle.editor.cn.R.string.no_permission_tip),
                    getString(com.calvinia.muscle.editor.cn.R.string.access_deny_pop), true);
                return;
            }
            if (runnable != null) {
                runnable.run();
            }
        });
        String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        if (permissionHelper.checkPermissions(permissions, false)) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            permissionHelper.requestPermissions(permissions);
        }
    }

    /**
     * Builds one image set off the main thread and stores it on the main thread before the
     * callback runs. If building fails, the activity finishes and the callback never runs.
     */
    private void prepareImages(Runnable runnable, boolean showLoading) {
        if (showLoading) {
            showLoading(true);
        }
        // Copies the fields into locals so the background work uses the values from the moment of
        // the call, even if vipLocked changes during the build.
        String srcPath = srcImagePath;
        String dstPath = dstImagePath;
        boolean locked = vipLocked;
        ThreadUtils.runBackground(() -> {
            if (!locked) {
                String showImage = PhotoUtils.joinSideBySide(srcPath, dstPath, false);
                ThreadUtils.runUi(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (showLoading) {
                        showLoading(false);
                    }
                    // An empty result means joining failed, so there is nothing to show and the
                    // screen closes.
                    if (TextUtils.isEmpty(showImage)) {
                        ThreadUtils.runBackground(() -> FileUtils.deleteFile(showImage));
                        Log.d("TAG", "kkkkkk: finish 2");
                        finish();
                        return;
                    }
                    srcImages.clear();
                    srcImages.add(showImage);
                    srcImages.add(dstPath);
                    if (runnable != null) {
                        runnable.run();
                    }
                });
            } else {
                // The locked branch makes two files, the watermarked edited image and the
                // watermarked side-by-side image. Both must succeed.
                String drawImage = PhotoUtils.drawWatermarked(dstPath, srcPath);
                String showImage = PhotoUtils.joinSideBySide(srcPath, dstPath, true);
                ThreadUtils.runUi(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Called whatever showLoading was, which is harmless because hiding a dialog
                    // that does not exist does nothing.
                    showLoading(false);
                    // If only one of the two files was produced, that file is deleted before
                    // finishing, so no half-built set is left behind.
                    if (TextUtils.isEmpty(drawImage) || TextUtils.isEmpty(showImage)) {
                        if (!TextUtils.isEmpty(drawImage)) {
                            ThreadUtils.runBackground(() -> FileUtils.deleteFile(drawImage));
                        }
                        if (!TextUtils.isEmpty(showImage)) {
                            ThreadUtils.runBackground(() -> FileUtils.deleteFile(showImage));
                        }
                        Log.d("TAG", "kkkkkk: finish 3");
                        finish();
                        return;
                    }
                    dstImages.clear();
                    dstImages.add(showImage);
                    dstImages.add(drawImage);
                    if (runnable != null) {
                        runnable.run();
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    /**
     * The layout is inflated before the path check. That way, even an early finish leaves the
     * binding set for any lifecycle callback that runs next.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setLightStatusBar(this);
        binding = ActivityAimuscleSaveBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // param
        srcImagePath = getIntent().getStringExtra("srcImg");
        dstImagePath = getIntent().getStringExtra("dstImg");

        if (TextUtils.isEmpty(srcImagePath) || TextUtils.isEmpty(dstImagePath)) {
            Log.d("TAG", "kkkkkk: finish 1");
            finish();
            return;
        }

        lifecycleHelper = new TrackerController();
        EventBus.getDefault().register(this);
        // Must be set before prepareImages, which copies it to choose the watermarked or plain
        // branch.
        vipLocked = !VipManager.getInstance().isVip();
        // 准备图片
        prepareImages(() -> {
            // Runs once the first set is stored, with the loading dialog shown during the build.
            initViews();
            layoutPager();
            saveAndReport();
        }, true);
        EventLogger.logValue("aiendpage_enter", "1.2");
    }

    /**
     * Exports whichever set matches the current lock state and logs a success event only when the
     * export fully succeeds.
     */
    private void saveAndReport() {
        // 自动保存
        if (vipLocked) {
            if (!dstImages.isEmpty()) {
                exportImages(new ArrayList<>(dstImages), () -> EventLogger.logValue("aiendpage_save_success", "1.2"));
            }
        } else {
            if (!srcImages.isEmpty()) {
                exportImages(new ArrayList<>(srcImages), () -> EventLogger.logValue("aiendpage_save_success", "1.2"));
            }
        }
    }

    @Override
    protected void onDialogAction(int dialogType) {
    }

    /**
     * A result code of 0 is treated as a successful payment and logged.
     */
    @Override
    protected void showPayResult(WxPayEvent event) {
        super.showPayResult(event);
        int errCode = event.resultCode;
        if (errCode == 0) {
            EventLogger.logValue("aiendpage_paypop_unlocksuccess", "1.2");
        }
    }

    /**
     * Overridden with an empty body, so a call from the base class does nothing here.
     */
    @Override
    protected void finishActivity() {

    }

    @Override
    protected void onRetryPay() {
        trackVipYear();
    }

    /**
     * Closes both dialogs before super.onDestroy so they do not outlive their window.
     */
    @Override
    protected void onDestroy() {
        dismissDiscardDialog();
        if (lifecycleHelper != null) {
            lifecycleHelper.stopTracking();
        }
        showLoading(false);
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (lifecycleHelper != null) {
            lifecycleHelper.onReset();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Refreshes the VIP items when the VIP manager is ready, starts tracking, then rechecks VIP
     * status after returning from places such as the billing screen.
     */
    @Override
    protected void onResume() {
        if (app.vip.VipManager.getInstance().isInitialized()) {
            app.vip.VipManager.getInstance().fetchVipItems(null);
        }
        if (lifecycleHelper != null) {
            lifecycleHelper.startTracking(this);
        }
        super.onResume();

        // Check VIP status on resume and update UI
        updateVipState();
    }

    private void exitActivity() {
        finish();
    }

    /**
     * Posts the work so it runs after layout, when the container has real width and height. The
     * pager's height is the container's height minus 24 dp; for example, a 1080 by 1600 px
     * container at density 3 gives 1080 by 1528.
     */
    private void layoutPager() {
        binding.showCenterLayout.post(() -> {
            if (isDestroyed() || isFinishing()) return;
            int w = binding.showCenterLayout.getWidth();
            int h = binding.showCenterLayout.getHeight();
            Size fixedPagerSize = new Size(w, h - ScreenUtils.dpToPx(24.0f));
            createPager(fixedPagerSize);
        });
    }

    private void createPager(Size fixedPagerSize) {
        pager = new MultiImagePager(this, fixedPagerSize);
        // The -1 values mean match_parent in both directions.
        binding.showCenterLayout.addView(pager, new RelativeLayout.LayoutParams(-1, -1));

        refreshPagerImages();
        pager.setPagerChangedListener((lastPosition, currentPosition) -> {

        });
    }

    /**
     * Delivered on the main thread, so updating the UI here is allowed; it is skipped once the
     * activity is closing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent event) {
        if (isDestroyed() || isFinishing()) return;
        updateVipState();
    }
}
