/*
 * Opens the shared picker library in single-select mode, adds bundled model media to the top of
 * the loaded lists, and sends a picked item to image or video editing. The static open methods
 * record the media type and pass feature and edit intents as extras, which onSingleSelectFinish
 * reads back. For non-VIP users a top banner leads to the billing screen; it is inflated on
 * demand, shown only on pager page 1, and hidden when VIP status is reported through EventBus.
 * Each import is logged with type, duration and resolution buckets.
 */
package com.calvinia.muscle.editor.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.prilaren.album.Album;
import com.prilaren.album.R;
import com.prilaren.album.activity.MediasActivity;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.bean.MediaType;
import com.prilaren.album.bean.MediasBundle;
import com.prilaren.album.dialog.CommonTipDialog;
import com.prilaren.utils.b;
import com.calvinia.muscle.editor.agreement.ImportController;
import com.calvinia.muscle.editor.agreement.PermissionHelper;
import com.calvinia.muscle.editor.agreement.TrackerController;
import com.calvinia.muscle.editor.bean.EditIntent;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.bean.ImageEditMedia;
import com.calvinia.muscle.editor.bean.ModelBean;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.ModelRepository;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.util.DeviceInfo;
import com.calvinia.muscle.editor.util.StatusBarHelper;
import com.calvinia.muscle.editor.util.Throttle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlbumActivity extends MediasActivity {

    /**
     * Static, so it outlives any single screen: openAlbum reuses the type stored by the last
     * openAlbumOfType or openImageAlbum call, and falls back to ALL only if neither has run in
     * this process.
     */
    private static MediaType albumMediaType;

    private ImportController editLauncher;
    private CommonTipDialog tipDialog;
    private TrackerController adBanner;

    public static void openAlbum(Activity activity, Intent intent) {
        Album.create()
                .useAndroidQ(DeviceInfo.isFeatureDisabled())
                .canPreview(false)
                .single(true)
                .mediaType(albumMediaType != null ? albumMediaType : MediaType.ALL)
                .canPreview(true)
                .useCamera(true)
                .open(activity, AlbumActivity.class, intent);
    }

    public static void openAlbumOfType(Activity activity, MediaType mediaType, Intent intent) {
        albumMediaType = mediaType;
        MediasActivity.clearAlbumState();
        Album.create()
                .useAndroidQ(DeviceInfo.isFeatureDisabled())
                .canPreview(false)
                .single(true)
                .mediaType(mediaType)
                .canPreview(true)
                .useCamera(true)
                .open(activity, AlbumActivity.class, intent);
    }

    public static void openFeatureAlbum(Activity activity, FeatureIntent featureIntent, EditIntent editIntent) {
        openImageAlbum(activity, featureIntent, editIntent, false);
    }

    /**
     * Stores both intents as extras under the keys that onSingleSelectFinish reads back, and
     * limits the picker to images; enableVip is forwarded to Album.open.
     */
    public static void openImageAlbum(Activity activity, FeatureIntent featureIntent, EditIntent editIntent, boolean enableVip) {
        final Intent intent = new Intent();
        intent.putExtra("featureIntent", featureIntent);  // 放入功能相关信息
        intent.putExtra("editIntent", editIntent);  // 放入编辑信息

        albumMediaType = MediaType.IMAGE;
        MediasActivity.clearAlbumState();
        Album.create()
                .useAndroidQ(DeviceInfo.isFeatureDisabled())
                .canPreview(false)
                .single(true)
                .mediaType(MediaType.IMAGE)
                .canPreview(true)
                .useCamera(true)
                .open(activity, AlbumActivity.class, intent, enableVip);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so that it already exists if the base class delivers a
        // selection during its own setup.
        editLauncher = new ImportController(this);
        super.onCreate(savedInstanceState);
        StatusBarHelper.resetStatusBar(this);

        // The tracker is started on each onResume, reset in onPause and stopped in onDestroy,
        // alongside the EventBus registration that onDestroy undoes.
        adBanner = new TrackerController();
        EventBus.getDefault().register(this);
        EventLogger.logValue("album_enter", "1.0");
    }

    @Override
    protected void onResume() {
        if (adBanner != null) {
            adBanner.startTracking(this);
            refreshBannerVisibility();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adBanner != null) {
            adBanner.onReset();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (adBanner != null) {
            adBanner.stopTracking();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When other activities sit below this one, finishing returns to them; as the task root,
        // MainActivity is started first so closing the album does not leave the task without a
        // screen, followed by a slide transition.
        if (!isTaskRoot()) {
            finish();
        } else {
            MainActivity.start(this);
            finish();
            overridePendingTransition(com.calvinia.muscle.editor.cn.R.anim.x_right_in,
                    com.calvinia.muscle.editor.cn.R.anim.x_left_out);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent event) {
        refreshBannerVisibility();
    }

    /**
     * Only ever hides: for VIP users it stops detection and hides the banner; for other users the
     * visibility is left unchanged and onPagerChanged decides it.
     */
    public void refreshBannerVisibility() {
        if (VipManager.getInstance().isVip()) {
            if (adBanner != null) {
                adBanner.setDetecting(false);
            }
            findViewById(R.id.fl_top_banner).setVisibility(View.GONE);
        }
    }

    @Override
    public void showTipDialog(int tipType) {
        super.showTipDialog(tipType);
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }

        if (tipType == 1) {
            tipDialog = new CommonTipDialog(this)
                    .setTitleText(getString(com.calvinia.muscle.editor.cn.R.string.audio_permission_tip))
                    .setMessageText(String.format(getString(com.calvinia.muscle.editor.cn.R.string.audio_permission_message),
                            getString(org.litepal.R.string.app_name)));
        } else {
            tipDialog = new CommonTipDialog(this)
                    .setTitleText(getString(com.calvinia.muscle.editor.cn.R.string.camera_permission_tip))
                    .setMessageText(String.format(getString(com.calvinia.muscle.editor.cn.R.string.camera_permission_message),
                            getString(org.litepal.R.string.app_name)));
        }
        tipDialog.show();
    }

    @Override
    public void hideTipDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
    }

    @Override
    public void onPermissionNeverAsk() {
        super.onPermissionNeverAsk();
        PermissionHelper.showSettingsDialog(this,
                getString(com.calvinia.muscle.editor.cn.R.string.please_enable_the_camera),
                getString(com.calvinia.muscle.editor.cn.R.string.camera_no_premission_message));
    }

    @Override
    protected void onFoldersLoaded(MediasBundle bundle) {
        super.onFoldersLoaded(bundle);
        List<AlbumMedia> videoList = new ArrayList<>(3);
        List<AlbumMedia> imageList = new ArrayList<>(2);
        List<ModelBean> modelBeanList = ModelRepository.getModels();
        for (int i = 0; i < modelBeanList.size(); i++) {
            ModelBean modelBean = modelBeanList.get(i);
            File modelFile = new File(modelBean.path);
            if (modelFile.exists()) {
                Uri modelUri = Uri.fromFile(modelFile);
                String uri = modelUri != null ? modelUri.toString() : "";
                String mimeType = modelBean.video ? "video/" : "image/";
                // Takes the text after the last dot as the format, so a path ending in clip.mp4
                // gives mp4; with no dot, lastIndexOf returns -1 and the whole path is used.
                int start = modelBean.path.lastIndexOf(".");
                String fileFormat = modelBean.path.substring(start + 1);
                AlbumMedia albumMedia = new AlbumMedia(modelFile.getPath(), uri, modelBean.duration, mimeType,
                        modelBean.width, modelBean.height, 0, fileFormat);
                albumMedia.model = true;
                if (albumMedia.isMp4()) {
                    videoList.add(albumMedia);
                } else {
                    imageList.add(albumMedia);
                }
            }
        }

        // If no model video was found, nothing is inserted, not even the model images.
        if (videoList.isEmpty()) {
            return;
        }

        // Each addAll at index 0 goes in front of what is already there, so the images added
        // second end up first: with images [i1] and videos [v1, v2], allMedias starts i1, v1, v2,
        // followed by the device media.
        bundle.allMedias.addAll(0, videoList);
        bundle.allMedias.addAll(0, imageList);
        bundle.videoMedias.addAll(0, videoList);
        bundle.imageMedias.addAll(0, imageList);
    }

    @Override
    protected void onPagerChanged(int position) {
        if (VipManager.getInstance().isVip()) {
            FrameLayout bannerLayout = findViewById((R.id.fl_top_banner));
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.GONE);
            }
            return;
        }
        showTopBanner();
        FrameLayout topBannerLayout = findViewById((R.id.fl_top_banner));
        topBannerLayout.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
    }

    private void showTopBanner() {
        FrameLayout topBannerLayout = (FrameLayout) findViewById(R.id.fl_top_banner);
        // Returns early once the banner view has been added, so repeated page changes do not stack
        // copies.
        if (topBannerLayout.getChildCount() > 0) {
            return;
        }

        View bannerView = LayoutInflater.from(this)
                .inflate(com.calvinia.muscle.editor.cn.R.layout.view_album_pro, null);
        topBannerLayout.addView(bannerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        topBannerLayout.setOnClickListener(v -> {
            // Ignores taps that Throttle reports as coming within 200 ms of a recent call, so a
            // quick double tap does not start billing twice.
            if (Throttle.isRecentlyCalledWithin(200L)) {
                return;
            }
            BillingActivity.start(this);
            EventLogger.logValue("album_paymentbanner", "1.1.0");
            EventLogger.logValue("paypage_albumlimit", "1.1.0");
        });
    }

    @Override
    protected void onSingleSelectFinish(AlbumMedia selectResult) {
        // Logging happens before validation, so an import rejected for length is still counted.
        logImportEvents(selectResult);

        // Over-long videos stop here after the duration notice is shown; nothing is sent to
        // editing.
        if (editLauncher.isVideoTooLong(selectResult.duration)) {
            editLauncher.showDurationExceeded();
            return;
        }

        String path;
        // The same DeviceInfo flag that was passed to useAndroidQ when opening chooses the content
        // URI over the file path.
        if (DeviceInfo.isFeatureDisabled()) {
            path = selectResult.uri;
        } else {
            path = selectResult.path;
        }

        if (selectResult.isVideo()) {
            VideoEditMedia videoMedia = new VideoEditMedia(path, path);
            videoMedia.useModel = selectResult.model;
            videoMedia.fileFormat = selectResult.fileFormat;
            // Album durations are in milliseconds, as the buckets in logImportEvents show;
            // multiplying by 1000 gives microseconds, so 15 000 ms becomes 15 000 000, and the
            // whole clip is selected from 0 to that end.
            videoMedia.durationUs = selectResult.duration * 1000;
            videoMedia.startTimeUs = 0;
            videoMedia.endTimeUs = videoMedia.durationUs;
            // 设置视频标记
            if (albumConfig.mediaType == MediaType.ALL) {
                videoMedia.flags |= 2;
            }

            // Reads back the extras stored by openImageAlbum; they are null unless the Intent
            // given when opening carried them.
            FeatureIntent featureIntent = getIntent().getParcelableExtra("featureIntent");
            EditIntent editIntent = getIntent().getParcelableExtra("editIntent");
            editLauncher.prepareVideoEdit(videoMedia, featureIntent, editIntent);
        } else {
            ImageEditMedia imageMedia = new ImageEditMedia(path, path);
            imageMedia.useModel = selectResult.model;
            // 设置图片标记
            if (albumConfig.mediaType == MediaType.ALL) {
                imageMedia.flags |= 2;
            } else if (albumConfig.mediaType == MediaType.IMAGE) {
                imageMedia.flags |= 4;
            } else if (albumConfig.mediaType == MediaType.VIDEO) {
                imageMedia.flags |= 8;
            }

            FeatureIntent featureIntent = getIntent().getParcelableExtra("featureIntent");
            EditIntent editIntent = getIntent().getParcelableExtra("editIntent");
            editLauncher.dispatchImageEdit(imageMedia, featureIntent, editIntent);
        }
    }

    /**
     * Sends one event for each category that applies: import, media type, model, duration bucket
     * with device memory size, and resolution bucket.
     */
    private void logImportEvents(AlbumMedia albumMedia) {
        EventLogger.logValue("album_import", "1.0");
        if (albumMedia.isVideo()) {
            EventLogger.logValue("album_import_video", "1.0");
        } else {
            EventLogger.logValue("album_import_photo", "1.1");
        }

        if (albumMedia.model) {
            EventLogger.logValue("album_import_model", "1.0");
            EventLogger.logValue("album_import_" + b.k(albumMedia.path), "1.0");
        }

        if (albumMedia.isVideo()) {
            long duration = albumMedia.duration;
            // Buckets by milliseconds with inclusive upper bounds: 30 000 ms logs 0_30s, 30 001 ms
            // logs 30_60s, and every duration above 240 000 ms logs the 240_300s event.
            if (duration <= 30 * 1000) {
                EventLogger.logValue("album_videolength_0_30s", "1.0");
            } else if (duration <= 60 * 1000) {
                EventLogger.logValue("album_videolength_30_60s", "1.0");
            } else if (duration <= 120 * 1000) {
                EventLogger.logValue("album_videolength_60_120s", "1.0");
            } else if (duration <= 180 * 1000) {
                EventLogger.logValue("album_videolength_120_180s", "1.0");
            } else if (duration <= 240 * 1000) {
                EventLogger.logValue("album_videolength_180_240s", "1.0");
            } else {
                EventLogger.logValue("album_videolength_240_300s", "1.0");
            }

            EventLogger.logValue("video_import_" + DeviceInfo.getTotalMemoryGb() + "g", "1.0");
        }

        int width = albumMedia.width;
        int height = albumMedia.height;
        // Uses OR, so the smaller side picks the bucket: 1080x1920 logs the 720p event because its
        // width is at most 1080, 4000x3000 logs the 4k event, and when both sides exceed 3840 no
        // resolution event is sent.
        if (width < 720 || height < 720) {
            EventLogger.logValue(albumMedia.isVideo() ? "video_import_720less" : "photo_import_720less", "1.0");
        } else if (width <= 1080 || height <= 1080) {
            EventLogger.logValue(albumMedia.isVideo() ? "video_import_720p" : "photo_import_720p1080p", "1.0");
        } else if (width <= 1920 || height <= 1920) {
            EventLogger.logValue(albumMedia.isVideo() ? "video_import_1080p" : "photo_import_1080p1920p", "1.0");
        } else if (width <= 2560 || height <= 2560) {
            EventLogger.logValue(albumMedia.isVideo() ? "video_import_2k" : "photo_import_1920p2560p", "1.0");
        } else if (width <= 3840 || height <= 3840) {
            EventLogger.logValue(albumMedia.isVideo() ? "video_import_4k" : "photo_import_2560p4k", "1.0");
        }
    }

}
