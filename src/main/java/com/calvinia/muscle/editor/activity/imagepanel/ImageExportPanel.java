/*
 * Renders the edited image at its clamped original size, writes it to a cache file and, for
 * gallery saves, copies it into the photo library and opens a preview screen. exportBitmap
 * switches the engine sizes for the capture, restores them, then reports through an
 * ExportCallback: onBitmapReady receives a copy, followed by onSaved or onError. exportToCache
 * posts the capture to the render thread and saves in the background. saveToGallery saves on the
 * capture callback's thread; for non-VIP users onBitmapReady writes a watermarked file into
 * resultPath, which onSaved then copies to the gallery. Failed gallery saves show a dialog that
 * can retry.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import com.prilaren.utils.FileUtils;
import com.calvinia.muscle.editor.UserSettings;
import com.calvinia.muscle.editor.activity.SavePreviewActivity;
import com.calvinia.muscle.editor.agreement.ActivityHelper;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.ConfirmDialog2;
import com.calvinia.muscle.editor.dialog.LoadingDialog3;
import com.calvinia.muscle.editor.manager.CpuLevelChecker;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.MediaFiles;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.sticker.render.PreviewRenderFilter;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.DeviceInfo;
import com.calvinia.muscle.editor.util.ThreadUtils;

import java.io.File;

public class ImageExportPanel extends PanelHost {
    private static final String TAG = "x6";

    /**
     * Holds the watermarked cache file written by onBitmapReady and read by onSaved; empty means
     * none. In gallery saves both callbacks run in sequence on one thread, so the field is set
     * before it is read.
     */
    private String resultPath;

    public ImageExportPanel(ImageEditActivity host) {
        super(host);
    }

    // 判断可导出内存空间是否够
    private boolean isStorageEnough() {
        //判断空间是否足够
        return FileUtils.getFileSize(activity, activity.getMedia().editUri)
                < DeviceInfo.getAvailableStorageBytes();
    }

    // 从seeker请求渲染输出
    @SuppressLint("NewApi")
    private void exportBitmap(boolean exportSave, ExportCallback callback) {
        // 存储进config的尺寸，需要还原
        Size sizeRevert = engine.getClampedOriginalSize();
        // The viewport and view size are saved so they can be restored once the capture arrives.
        Size sizePrevRevert = engine.getViewport();
        Size previewSizeRevert = engine.getViewSize();
        // 更新output尺寸
        engine.setSizes(sizeRevert, sizeRevert);
        // Both output sizes are set to the clamped original size, so the captured bitmap has that
        // resolution.
        renderer.createFrontAdapter().requestCapture(new PreviewRenderFilter.Callback() {
            @Override
            protected void onBitmap(Bitmap bitmap) {
                // A null or recycled capture is reported as code 2.
                if (bitmap == null || bitmap.isRecycled()) {
                    callback.onError(2);
                    Log.e(TAG, "exportInternal: bitmap read failed!");
                    return;
                }
                // 尺寸复原
                engine.setSizes(previewSizeRevert, sizePrevRevert);

                Bitmap bitmapCopy;
                try {
                    // 新的bitmap 保证和其他元素无引用
                    bitmapCopy = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), null, false);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    bitmapCopy = bitmap;
                }
                callback.onBitmapReady(bitmapCopy, bitmapCopy.getWidth(), bitmapCopy.getHeight());
                // 保存图像
                Runnable saveTask = () -> {
                    // Width and height are read before the bitmap is recycled below.
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    String path;
                    // The WebP cache path applies only to cache exports on devices matching that
                    // check; gallery exports always use the photo path.
                    if (CpuLevelChecker.isPbam00Device() && !exportSave) {
                        path = MediaFiles.newCacheWebpPath();
                    } else {
                        path = MediaFiles.newCachePhotoPath();
                    }
                    // The bitmap is recycled after the save attempt whatever its outcome, and the
                    // result is then reported as onSaved or onError(3).
                    boolean isSaved = BitmapUtils.saveBitmap(bitmap, path);
                    if (BitmapUtils.isValidBitmap(bitmap)) {
                        bitmap.recycle();
                    }
                    if (isSaved) {
                        callback.onSaved(path, w, h);
                    } else {
                        callback.onError(3);
                    }
                };
                // Gallery saves run synchronously on the capture callback's thread; cache exports
                // move the encoding to a background thread.
                if (exportSave) {
                    saveTask.run();
                } else {
                    ThreadUtils.runBackground(saveTask);
                }
            }
        });
    }

    // 保存图片失败弹窗
    private void showSaveFailDialog() {
        ConfirmDialog2 dialog = new ConfirmDialog2(activity);
        dialog.setMessage(activity.getString(R.string.fail_to_save_tip));
        dialog.setCancelText(activity.getString(R.string.try_again));
        dialog.setConfirmText(activity.getString(R.string.cancel));
        dialog.setHideTitle(true);
        // The confirm button, labelled cancel, only dismisses the dialog. The cancel button,
        // labelled try again, restarts saveToGallery before dismissing.
        dialog.setListener(new ConfirmDialog2.ButtonListener() {
            @Override
            public void onConfirm() {
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    dialog.dismissWithAnimation();
                }
            }

            @Override
            public void onCancel() {
                saveToGallery();
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    dialog.dismissWithAnimation();
                }
            }
        });
        dialog.show();
    }

    // 打开保存预览页
    private void openSavePreview(String saveDest, String savedCache, int w, int h) {
        // path is the gallery copy and oriPath is the unwatermarked cache file.
        Intent intent = new Intent(activity, SavePreviewActivity.class);
        intent.putExtra("path", saveDest);
        intent.putExtra("oriPath", savedCache);
        intent.putExtra("width", w);
        intent.putExtra("height", h);
        activity.startActivity(intent);
    }

    // 导出编辑结果至缓存文件夹
    public void exportToCache(ExportCallback callback) {
        // Does nothing without a renderer. Low storage is reported as code 1 before any rendering
        // happens.
        if (renderer == null) return;

        if (!isStorageEnough()) {
            Log.e(TAG, "cache: not enough storage");
            callback.onError(1);
            return;
        }
        // The capture, together with its size changes, is run on the render thread.
        engine.postToRenderThread(() -> exportBitmap(false, callback));
    }

    // 导出编辑结果至相册
    public void saveToGallery() {
        if (activity == null || renderer == null) return;

        // 丢弃所有选择
        activity.refreshPreview(false);
        // Input stays intercepted until the error or saved handler clears it on the UI thread.
        activity.setIntercept(true);
        LoadingDialog3 dialog = new LoadingDialog3(activity);
        dialog.show();
        EventLogger.logEvent("manlook_android_photo", "p_editpage_save_popup", "1.1");
        // 导出图片，保存到相册
        exportBitmap(true, new ExportCallback() {
            @Override
            public void onError(int errCode) {
                if (isActivityGone()) {
                    return;
                }
                EventLogger.logEvent("manlook_android_photo", "p_editpage_save_fail", "1.1");
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    activity.setIntercept(false);
                    showSaveFailDialog();
                });
            }

            @Override
            public void onBitmapReady(Bitmap bitmap, int w, int h) {
                // resultPath is reset on every save. VIP users return early with it empty, because
                // onSaved copies the cache file directly for them.
                resultPath = "";
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }
                if (VipManager.getInstance().isVip()) {
                    return;
                }
                try {
                    bitmap = BitmapUtils.addWatermark(bitmap);
                    if (bitmap == null || bitmap.isRecycled()) {
                        return;
                    }
                    // On devices matching this check the watermarked file is WebP; elsewhere it
                    // uses the photo path.
                    if (CpuLevelChecker.isPbam00Device()) {
                        resultPath = MediaFiles.newCacheWebpPath();
                    } else {
                        resultPath = MediaFiles.newCachePhotoPath();
                    }
                    if (!TextUtils.isEmpty(resultPath)) {
                        boolean saveOk = BitmapUtils.saveBitmap(bitmap, resultPath);
                        // The watermarked bitmap is recycled once it has been written; a failed
                        // write clears resultPath.
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        if (!saveOk) {
                            resultPath = "";
                        }
                    }
                } catch (Exception e) {
                    // Any exception leaves resultPath empty, which makes the non-VIP copy in
                    // onSaved fail.
                    resultPath = "";
                }
            }

            @Override
            public void onSaved(String savedCache, int w, int h) {
                if (isActivityGone()) {
                    return;
                }
                String saveDest = MediaFiles.newPhotoPath();
                boolean success;
                // Non-VIP saves copy the watermarked file, and an empty resultPath counts as
                // failure. VIP saves copy the cache file written by exportBitmap.
                if (!VipManager.getInstance().isVip()) {
                    success = !TextUtils.isEmpty(resultPath)
                            && FileUtils.copyFile(new File(resultPath), new File(saveDest));
                } else {
                    success = FileUtils.copyFile(new File(savedCache), new File(saveDest));
                }
                activity.runOnUiThread(() -> {
                    // Checked again because the activity may have gone away before the UI thread
                    // runs this.
                    if (isActivityGone()) {
                        return;
                    }
                    dialog.dismiss();
                    activity.setIntercept(false);
                    if (success) {
                        // 扫描图库
                        activity.sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://" + saveDest)
                        ));
                        // The cache path is passed on so the preview screen gets the unwatermarked
                        // file as well as the gallery copy.
                        activity.onSaveSuccess();
                        openSavePreview(saveDest, savedCache, w, h);
                        // 保存广告
                        int saveTimes = UserSettings.incrementUserSaveTime();
                        // The save counter is incremented first, so the ad prompt appears on every
                        // even-numbered save for non-VIP users, for example the 2nd and 4th.
                        if (saveTimes % 2 == 0) {
                            if (!VipManager.getInstance().isVip()) {
                                ActivityHelper.canDisplay(activity);
                                EventLogger.logEvent("manlook_android_video", "saveads_popup", "1.0");
                            }
                        }
                    } else {
                        showSaveFailDialog();
                        EventLogger.logEvent("manlook_android_photo", "p_editpage_save_fail", "1.1");
                    }
                });
            }
        });
    }

    /**
     * onBitmapReady always comes before onSaved or onError(3). A failed capture reports onError(2)
     * with no other callback, and low storage reports onError(1) from exportToCache before
     * rendering.
     */
    public interface ExportCallback {
        // 1存储空间不足 2读取bitmap失败 3保存失败
        void onError(int code);

        void onBitmapReady(Bitmap bitmap, int w, int h);

        void onSaved(String path, int w, int h);
    }
}
