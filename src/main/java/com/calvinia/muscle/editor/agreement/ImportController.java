/*
 * Takes a picked image or video and prepares it on a background thread before opening the matching
 * screen: the image editor, the AI muscle process or no-body page, or the video crop screen.
 * dispatchImageEdit and prepareVideoEdit are the entry points. Each shows the loading dialog, does
 * its file and metadata work through ThreadUtils.runBackground, then hides the dialog and starts
 * the next activity through runOnUiThread. Image paths go through resizeOriginalImage, which
 * rewrites the media's URIs, sizes and degrees in place, so later steps read the updated
 * ImageEditMedia. The held activity is checked before UI work, and that work is dropped once the
 * activity is finishing or destroyed.
 */
package com.calvinia.muscle.editor.agreement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Size;

import com.prilaren.utils.FileUtils;
import com.calvinia.muscle.aimuscle.activity.AIMuscleNoBodyActivity;
import com.calvinia.muscle.aimuscle.activity.AIMuscleProcessActivity;
import com.calvinia.muscle.editor.activity.CropActivity;
import com.calvinia.muscle.editor.activity.imagepanel.ImageEditActivity;
import com.calvinia.muscle.editor.bean.EditIntent;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.bean.ImageEditMedia;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.LoadingDialog3;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.ImageConfig;
import com.calvinia.muscle.editor.manager.MediaFiles;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.UriUtils;
import com.calvinia.muscle.editor.view.TipToast;

import app.data.AIMuscleAccess;
import app.data.PhotoUtils;

import ai.processor.ProcessInput;

import java.io.File;

public class ImportController {
    private Activity activity;
    /**
     * Receives duration-exceeded, before-edit and read-error events; every call site checks it for
     * null first.
     */
    private ImportListener listener;
    /**
     * Created lazily by setLoadingVisible on show and set back to null once a delayed dismiss
     * runs, so the next show builds a new dialog.
     */
    private LoadingDialog3 loadingDialog;
    /**
     * Built once on the first showToast call and reused afterwards.
     */
    private TipToast toast;

    public ImportController(Activity activity) {
        this.activity = activity;
    }

    private void startAIMuscleProcess(ProcessInput processInput) {
        AIMuscleProcessActivity.start(activity, processInput);
    }

    /**
     * Reads the image size from a local URI or from an existing file path, and returns false when
     * neither yields a size. If ImageConfig.limitSize leaves the width unchanged, the source is
     * kept and only sizes and rotation are recorded. Otherwise a downscaled copy is written to
     * outputPath and the media is pointed at it. Only widths are compared, so a limited size that
     * differs only in height is treated as within limits.
     */
    @SuppressLint("NewApi")
    private boolean resizeOriginalImage(ImageEditMedia imageEditMedia, String outputPath) {
        Size size;
        // URIs that UriUtils marks as local are read through buildOriginalUri and the activity;
        // any other string must name an existing file.
        boolean isLocalUri = UriUtils.isLocalUri(imageEditMedia.originalUri);
        if (isLocalUri) {
            size = BitmapUtils.getImageSize(activity, imageEditMedia.buildOriginalUri());
        } else if (new File(imageEditMedia.originalUri).exists()) {
            size = BitmapUtils.getImageSizeFromPath(imageEditMedia.originalUri);
        } else {
            size = null;
        }
        if (size == null) {
            return false;
        }
        // Rotation is read the same way as the size, from the URI or from the path.
        int originalDegree = isLocalUri
                ? BitmapUtils.readRotationFromUri(activity, imageEditMedia.buildOriginalUri())
                : BitmapUtils.readRotationFromPath(imageEditMedia.originalUri);
        Size limitedSize = ImageConfig.limitSize(size.getWidth(), size.getHeight());
        if (limitedSize.getWidth() == size.getWidth()) {
            imageEditMedia.originalWidth = size.getWidth();
            imageEditMedia.originalHeight = size.getHeight();
            imageEditMedia.editWidth = size.getWidth();
            imageEditMedia.editHeight = size.getHeight();
            imageEditMedia.originalDegree = originalDegree;
            imageEditMedia.editDegree = originalDegree;
            return true;
        }
        // compress
        int width = limitedSize.getWidth();
        int height = limitedSize.getHeight();
        // For a rotation where degree % 180 != 0, such as 90 or 270, the limited width and height
        // trade places: a limited 2000x1500 becomes a 1500x2000 decode target, matching the
        // dimensions the copy is recorded with at degree 0.
        if (originalDegree % 180 != 0) {
            width = limitedSize.getHeight();
            height = limitedSize.getWidth();
        }
        Bitmap decodeUriSized;
        // On OutOfMemoryError the same decode is retried once with the last argument false; an
        // error thrown by the retry is not caught here and leaves the method.
        try {
            decodeUriSized = isLocalUri ?
                    BitmapUtils.decodeUriSized(activity, imageEditMedia.buildOriginalUri(), width, height, true) :
                    BitmapUtils.decodeFileScaled(imageEditMedia.originalUri, width, height, true);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            decodeUriSized = isLocalUri ?
                    BitmapUtils.decodeUriSized(activity, imageEditMedia.buildOriginalUri(), width, height, false) :
                    BitmapUtils.decodeFileScaled(imageEditMedia.originalUri, width, height, false);
        }
        if (decodeUriSized == null) {
            return false;
        }
        BitmapUtils.saveBitmap(decodeUriSized, outputPath);
        // The decoded bitmap is recycled once written, so only the file at outputPath carries the
        // pixels forward.
        if (!decodeUriSized.isRecycled()) {
            decodeUriSized.recycle();
        }
        // Both URIs now name the written copy and both degrees are 0, so later steps treat the
        // copy as already in its final orientation.
        imageEditMedia.originalUri = outputPath;
        imageEditMedia.editUri = outputPath;
        imageEditMedia.originalWidth = width;
        imageEditMedia.originalHeight = height;
        imageEditMedia.editWidth = width;
        imageEditMedia.editHeight = height;
        imageEditMedia.originalDegree = 0;
        imageEditMedia.editDegree = 0;
        return true;
    }

    /**
     * Acts only when editUri is a HEIF file: it decodes that image, writes it to outputPath and
     * repoints the media at the copy with the decoded size and degree 0. The decode route depends
     * on whether originalUri, not editUri, is a local URI. A failed decode or save returns early
     * and leaves the media unchanged.
     */
    private void refreshEditImage(ImageEditMedia imageEditMedia, String outputPath) {
        String editUri = imageEditMedia.editUri;
        boolean isLcl = UriUtils.isLocalUri(imageEditMedia.originalUri);
        if (BitmapUtils.isHeifFile(editUri)) {
            Bitmap decodeUriOriented = isLcl
                    ? BitmapUtils.decodeUriOriented(activity, Uri.parse(editUri))
                    : BitmapUtils.decodeFileDefault(editUri);
            if (decodeUriOriented == null || decodeUriOriented.isRecycled()) {
                return;
            }
            Size size = new Size(decodeUriOriented.getWidth(), decodeUriOriented.getHeight());
            if (!BitmapUtils.saveBitmap(decodeUriOriented, outputPath)) {
                return;
            }
            imageEditMedia.originalUri = outputPath;
            imageEditMedia.editUri = outputPath;
            imageEditMedia.originalWidth = size.getWidth();
            imageEditMedia.originalHeight = size.getHeight();
            imageEditMedia.editWidth = size.getWidth();
            imageEditMedia.editHeight = size.getHeight();
            imageEditMedia.originalDegree = 0;
            imageEditMedia.editDegree = 0;
        }
    }

    /**
     * Writes any downscaled copy to a fresh cache path; when no scaling is needed that path is
     * left unused.
     */
    private boolean prepareImage(ImageEditMedia imageEditMedia) {
        return resizeOriginalImage(imageEditMedia, MediaFiles.newCachePhotoPath());
    }

    /**
     * True when there is no activity or it is finishing or destroyed; UI work and activity starts
     * are skipped in that state.
     */
    private boolean isActivityInvalid() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    private String getMaxDurationSeconds() {
        return "5";
    }

    public boolean isVideoTooLong(long duration) {
        return false;
    }

    /**
     * Formats duration_beyond_format with the seconds string from getMaxDurationSeconds.
     */
    public void showDurationExceeded() {
        showToast(String.format(getStringRes(R.string.duration_beyond_format), getMaxDurationSeconds()));
    }

    /**
     * Reads the video's dimensions, rotation and duration on a background thread, stores them as
     * both original and edit values, then hides the loading dialog and opens CropActivity. Any
     * exception during reading or parsing lands in the catch block, which hides the dialog, shows
     * a toast and calls listener.onReadError.
     */
    public void prepareVideoEdit(VideoEditMedia videoEditMedia, FeatureIntent featureIntent, EditIntent editIntent) {
        showLoading(true);
        ThreadUtils.runBackground(() -> {
            MediaMetadataRetriever mediaMetadataRetriever = null;
            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();

                // 初始化视频文件信息
                if (UriUtils.isLocalUri(videoEditMedia.originalUri)) {
                    // Local URIs go through the overload that takes the activity; other strings
                    // are passed as a path.
                    mediaMetadataRetriever.setDataSource(activity, Uri.parse(videoEditMedia.originalUri));
                } else {
                    mediaMetadataRetriever.setDataSource(videoEditMedia.originalUri);
                }
                // If a metadata value is absent or not an integer, parseInt throws, which sends
                // the whole import to the read-error branch.
                int width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(18));
                int height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(19));
                int rotation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(24));
                int duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(9));
                videoEditMedia.originalWidth = width;
                videoEditMedia.originalHeight = height;
                videoEditMedia.editWidth = width;
                videoEditMedia.editHeight = height;
                videoEditMedia.originalDegree = rotation;
                videoEditMedia.editDegree = rotation;

                // 限制视频时长
                if (isVideoTooLong(duration)) {
                    if (isActivityInvalid())
                        return;

                    runOnUiThread(() -> {
                        showLoading(false);
                        showDurationExceeded();
                        if (listener != null) {
                            listener.onDurationExceeded();
                        }
                    });
                    return;
                }

                // 视频编辑页
                if (isActivityInvalid())
                    return;

                runOnUiThread(() -> {
                    setLoadingVisible(false, 0);
                    openVideoCrop(videoEditMedia, featureIntent);
                });

            } catch (Exception exception) {
                exception.printStackTrace();

                if (isActivityInvalid())
                    return;

                runOnUiThread(() -> {
                    showLoading(false);
                    // MP4 files get the read-error message; other containers get the
                    // unsupported-format message.
                    showToast(getStringRes(videoEditMedia.isMp4() ?
                            R.string.video_read_err_tip :
                            R.string.video_format_unsupported));
                    if (listener != null) {
                        listener.onReadError();
                    }
                });
            } finally {
                // The retriever is released on every exit, including the early returns and the
                // error path.
                if (mediaMetadataRetriever != null) {
                    try {
                        mediaMetadataRetriever.release();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Places the picked image at a new AI media path, builds a ProcessInput naming that path and
     * asks PhotoUtils.makeMask to process it. A false result opens the no-body page; otherwise
     * AIMuscleAccess.checkAccess decides whether AIMuscleProcessActivity starts. A failed resize
     * or copy ends with the read-error toast.
     */
    private void startAIMuscleImport(ImageEditMedia imageEditMedia) {
        EventLogger.logValue("aienhancer_album_import", "1.2");
        showLoading(true);
        ThreadUtils.runBackground(() -> {
            MediaFiles.clearAimuscleMedia();
            String newAimuscleMediaPath = MediaFiles.newAimuscleMediaPath();
            // If scaling is needed, the downscaled copy is written straight to the AI path.
            if (!resizeOriginalImage(imageEditMedia, newAimuscleMediaPath)) {
                runOnUiThread(() -> {
                    showLoading(false);
                    showToast(getStringRes(R.string.image_read_err_tip));
                });
                return;
            }
            // 适配本地文件
            refreshEditImage(imageEditMedia, newAimuscleMediaPath);
            // 拷贝原始文件到AI目录下
            if (!imageEditMedia.originalUri.equals(newAimuscleMediaPath)) {
                // When resizing or the HEIF rewrite already wrote the AI path, originalUri equals
                // it and no copy happens; otherwise the unchanged source is copied there, and a
                // failed copy ends the import.
                if (!FileUtils.copyFile(imageEditMedia.originalUri, newAimuscleMediaPath)) {
                    runOnUiThread(() -> {
                        showLoading(false);
                        showToast(getStringRes(R.string.image_read_err_tip));
                    });
                    return;
                }
            }
            // AI参数
            ProcessInput processInput = new ProcessInput();
            processInput.name = newAimuscleMediaPath;
            processInput.addFlag(1);
            // A false result from makeMask leads to the no-body page instead of the process
            // screen.
            if (!PhotoUtils.makeMask(processInput)) {
                // 无人体提示页
                runOnUiThread(() -> {
                    if (isActivityInvalid())
                        return;

                    showLoading(false);
                    openNoBodyPage(processInput);
                    EventLogger.logValue("aienhancer_album_import_nobody", "1.2");
                });
                return;
            }
            // The callback hides the loading dialog and starts processing only when flag is true;
            // with false nothing further opens.
            AIMuscleAccess.checkAccess(activity, flag -> {
                showLoading(false);
                if (flag)
                    startAIMuscleProcess(processInput);
            });
        });
    }

    /**
     * Prepares the image off the UI thread, then opens ImageEditActivity. With no FeatureIntent
     * supplied, it decodes the image and picks one from the area ratio: above 0.1 gives a detected
     * intent, so 0.25 selects it, while 0.05 only logs the body event and leaves the intent null.
     */
    private void startImageEdit(ImageEditMedia imageEditMedia, FeatureIntent featureIntent) {
        showLoading(true);
        ThreadUtils.runBackground(() -> {
            if (!prepareImage(imageEditMedia)) {
                if (isActivityInvalid())
                    return;

                runOnUiThread(() -> {
                    showLoading(false);
                    showToast(getStringRes(R.string.image_read_err_tip));
                });
                return;
            }
            FeatureIntent featureIntent2 = featureIntent;
            if (featureIntent2 == null) {
                boolean localUri = UriUtils.isLocalUri(imageEditMedia.originalUri);
                Bitmap placeBitmap = localUri
                        ? BitmapUtils.decodeUriOriented(activity, imageEditMedia.buildOriginalUri())
                        : BitmapUtils.decodeFileSimple(imageEditMedia.originalUri);
                // A local URI is decoded through decodeUriOriented and so is passed degree 0; a
                // file path is decoded with decodeFileSimple and is passed its stored
                // originalDegree.
                float computeAreaRatio = com.calvinia.muscle.editor.image.BitmapUtils.computeAreaRatio(placeBitmap,
                        localUri ? 0 : imageEditMedia.originalDegree);
                if (computeAreaRatio > 0.1f) {
                    EventLogger.logValue("album_phototarget_face", "1.0");
                    featureIntent2 = FeatureIntent.detectIntent("", 2, false);
                } else if (computeAreaRatio > 0) {
                    EventLogger.logValue("album_phototarget_body", "1.0");
                } else {
                    EventLogger.logValue("album_phototarget_nopeople", "1.0");
                }
            }
            if (isActivityInvalid())
                return;

            // Copied to an effectively final local so the lambda can capture it.
            FeatureIntent finalFeatureIntent = featureIntent2;
            runOnUiThread(() -> {
                showLoading(false);
                openImageEditor(imageEditMedia, finalFeatureIntent);
            });
        });
    }

    // activity
    private void openImageEditor(ImageEditMedia imageEditMedia, FeatureIntent featureIntent) {
        // Calls onBeforeEdit right before the activity starts, and does neither when the activity
        // is no longer valid.
        if (isActivityInvalid())
            return;
        if (listener != null) {
            listener.onBeforeEdit();
        }
        ImageEditActivity.start(activity, imageEditMedia, featureIntent);
    }

    private void openNoBodyPage(ProcessInput processInput) {
        AIMuscleNoBodyActivity.start(activity, processInput);
    }

    private void openVideoCrop(VideoEditMedia videoEditMedia, FeatureIntent featureIntent) {
        CropActivity.start(activity, videoEditMedia, featureIntent);
    }

    /**
     * Runnables posted while the activity is invalid are dropped, so their dialog hiding or
     * navigation never happens.
     */
    private void runOnUiThread(Runnable runnable) {
        if (!isActivityInvalid()) {
            activity.runOnUiThread(runnable);
        }
    }

    private String getStringRes(int resId) {
        return activity.getString(resId);
    }

    // UI
    public void showLoading(boolean show) {
        setLoadingVisible(show, 0);
    }

    /**
     * Showing takes effect at once. Hiding is posted through ThreadUtils.runDelayed after delay
     * and then clears the field. When no dialog exists, a hide request does nothing.
     */
    public void setLoadingVisible(boolean show, long delay) {
        if (show && loadingDialog == null) {
            loadingDialog = new LoadingDialog3(activity);
        }
        if (show) {
            loadingDialog.show();
        } else if (loadingDialog != null) {
            ThreadUtils.runDelayed(() -> {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }, delay);
        }
    }

    /**
     * The vertical offset is 45% of the screen height, truncated to an int: a 2000-pixel-tall
     * screen gives 900.
     */
    public void showToast(String text) {
        if (toast == null) {
            TipToast toast = new TipToast(activity);
            toast.setTextColor2("#FF6B6B6B");
            toast.setTextSize(16);
            toast.setPadding(30, 15);
            toast.setOffsetY((int) (ScreenUtils.getScreenHeight() * 0.45f));
            this.toast = toast;
        }
        toast.show(text, 1000);
    }

    // 公开
    public void dispatchImageEdit(ImageEditMedia imageEditMedia, FeatureIntent featureIntent, EditIntent editIntent) {
        // A null EditIntent, or one whose toEdit is true, goes to the image editor, and toAIMuscle
        // goes to the AI import. Any other intent only triggers DebugAssert.checkCondition(false),
        // and nothing opens.
        if (editIntent == null || editIntent.toEdit()) {
            startImageEdit(imageEditMedia, featureIntent);
        } else if (editIntent.toAIMuscle()) {
            startAIMuscleImport(imageEditMedia);
        } else {
            DebugAssert.checkCondition(false);
        }
    }

    /**
     * Callbacks for import outcomes: onDurationExceeded and onReadError come from
     * prepareVideoEdit, and onBeforeEdit comes from openImageEditor.
     */
    public interface ImportListener {
        void onDurationExceeded();

        void onBeforeEdit();

        void onReadError();
    }

}
