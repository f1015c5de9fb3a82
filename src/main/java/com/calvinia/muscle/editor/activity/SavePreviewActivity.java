/*
 * Final screen after an edit, sized to the media's aspect ratio and showing the result image or a
 * looping, paused video. It offers save, share, next-edit and home actions. For non-VIP users a
 * remove-watermark button opens billing. Once VIP is detected, on resume or through a
 * VipChangeEvent, a pending watermark triggers one re-save: the image is copied from oriPath, or
 * the video is exported again. The file path in use is then switched to the new file. A rate
 * prompt may also appear on the second and fifth visit.
 */
package com.calvinia.muscle.editor.activity;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.prilaren.utils.FileUtils;
import com.calvinia.muscle.editor.UserSettings;
import com.calvinia.muscle.editor.agreement.ExportHelper;
import com.calvinia.muscle.editor.agreement.TrackerController;
import com.calvinia.muscle.editor.binding.ActivitySavePreviewBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.ConfirmDialog;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.manager.ConfigManager;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.MediaFiles;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.Throttle;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.util.UriUtils;

import java.io.File;

import app.share.ShareHelper;
import store.StoreLauncher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SavePreviewActivity extends AppCompatActivity {

    private ActivitySavePreviewBinding binding;
    private TextureView textureView;

    private boolean isVideo;
    private String filePath;
    /**
     * Source file that saveImageToGallery copies into a new gallery path.
     */
    private String oriPath;
    /**
     * width and height only set the preview aspect ratio; both default to 1080 when the extra is
     * absent.
     */
    private int width;
    private int height;

    private ImageView imageView;
    /**
     * Built from the TextureView's SurfaceTexture once it is available, and reused by
     * preparePlayer when the video is reloaded after export.
     */
    private Surface surface;
    private MediaPlayer mediaPlayer;
    /**
     * The play button ignores taps until the current player reports prepared.
     */
    private boolean videoPrepared;
    /**
     * True while the shown result carries a watermark for a non-VIP user; cleared after the first
     * VIP refresh, so the re-save happens at most once.
     */
    private boolean watermarkPending;
    /**
     * Starts false and only showSaveButton sets it, so the save button does nothing until a VIP
     * refresh has handled a pending watermark.
     */
    private boolean canSave;

    /**
     * Created in onCreate; tracking starts in onResume, resets in onPause, stops in onDestroy, and
     * detection is turned off once the user is VIP.
     */
    private TrackerController playbackController;
    /**
     * Releases any previous player, then builds a new one for path on the existing surface. When
     * prepared it is started and immediately paused, so nothing plays until the play button is
     * tapped. If setDataSource or prepareAsync throws, the player is released and nulled, which
     * makes the play button a no-op.
     */
    private void preparePlayer(String path) {
        try {
            videoPrepared = false;
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(player -> {
                // The flag is set before start and pause, so a tap arriving during this callback
                // already sees a prepared player.
                videoPrepared = true;
                mediaPlayer.start();
                mediaPlayer.pause();
            });
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            mediaPlayer.setSurface(surface);
        } catch (Exception ignored) {
        }
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception releaseError) {
                releaseError.printStackTrace();
            }
        }
    }
    private void showRatePopup() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onLeftClick() {
                StoreLauncher.openAppStore(SavePreviewActivity.this, getPackageName());
                // Marking the user as rated makes the isUserRateUs check in onCreate suppress
                // later prompts; "later" only logs.
                UserSettings.markUserRated();
                EventLogger.logTotal("rate_pop_rate");
            }
            @Override
            public void onRightClick() {
                EventLogger.logTotal("rate_pop_later");
            }
        });
        dialog.show();
        EventLogger.logTotal("rate_pop");
    }
    private void showSaveButton() {
        binding.tvBtnSave.setText(R.string.save);
        binding.ivBtnSave.setImageResource(R.drawable.save_btn_saved);
        // canSave tracks the label: "save" accepts taps, "saved" ignores them.
        canSave = true;
    }
    private void showSavedButton() {
        binding.tvBtnSave.setText(R.string.saved);
        binding.ivBtnSave.setImageResource(R.drawable.save_btn_saved_done);
        canSave = false;
    }
    /**
     * Non-VIP: shows the remove button and marks the watermark pending. VIP: turns off detection
     * and hides the button. If a watermark was pending, it logs the removal, starts a re-save and
     * enables the save button. That save finishes asynchronously and its callback switches the
     * button to "saved".
     */
    private void refreshWatermarkState() {
        if (!VipManager.getInstance().isVip()) {
            binding.tvBtnRemoveWaterMask.setVisibility(View.VISIBLE);
            watermarkPending = true;
        } else {
            if (playbackController != null && VipManager.getInstance().isVip()) {
                playbackController.setDetecting(false);
            }
            binding.tvBtnRemoveWaterMask.setVisibility(View.INVISIBLE);
            if (watermarkPending) {
                EventLogger.logEvent(isVideo ? "manlook_android_video" : "manlook_android_photo", isVideo ? "v_endpage_watermark_removesuccess" : "p_endpage_watermark_removesuccess", "1.0");
                if (isVideo) {
                    exportVideoToGallery();
                } else {
                    saveImageToGallery();
                }
                showSaveButton();
            }
            // Cleared on every VIP pass, so later resumes or VIP events do not save again.
            watermarkPending = false;
        }
    }
    private void saveImageToGallery() {
        // The copy runs off the UI thread; all view and field updates are posted back to it.
        ThreadUtils.runBackground(() -> {
            String savePath = MediaFiles.newPhotoPath();
            boolean ret = FileUtils.copyFile(new File(oriPath), new File(savePath));
            ThreadUtils.runOnUi(() -> {
                if (ret) {
                    // The media-scan broadcast makes the new file visible to gallery apps.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath)));
                    Glide.with(imageView).load(savePath).into(imageView);
                    showSavedButton();
                    // Later shares use the saved copy rather than the original result path.
                    filePath = savePath;
                    EventLogger.logEvent("manlook_android_photo", "p_endpage_watermark_savesuccess", "1.0");
                } else {
                    ToastUtils.showShortToast("export error");
                }
            });
        });
    }
    private void initView() {
        binding.ivBtnBack.setOnClickListener(v -> {
            EventLogger.logEvent(isVideo ? "manlook_android_video" : "manlook_android_photo", isVideo ? "v_endpage_back" : "p_endpage_back", "1.0");
            onBackPressed();
        });
        binding.ivBtnHome.setOnClickListener(v -> {
            EventLogger.logEvent(isVideo ? "manlook_android_video" : "manlook_android_photo", isVideo ? "v_endpage_home" : "p_endpage_home", "1.0");
            // -1 makes MainActivity only come to the front, while the next button's 1 makes it
            // open the album after the permission check.
            MainActivity.startWithOption(this, -1);
        });
        binding.rlBtnNext.setOnClickListener(v -> {
            EventLogger.logEvent(isVideo ? "manlook_android_video" : "manlook_android_photo", isVideo ? "v_endpage_next" : "p_endpage_next", "1.0");
            MainActivity.startWithOption(this, 1);
        });
        binding.rlBtnShare.setOnClickListener(v -> {
            EventLogger.logEvent(isVideo ? "manlook_android_video" : "manlook_android_photo", isVideo ? "v_endpage_osshare" : "p_endpage_osshare", "1.0");
            // Paths that UriUtils.isLocalUri accepts are shared as parsed Uris; other paths go
            // through the file-based share methods.
            if (UriUtils.isLocalUri(filePath)) {
                if (isVideo) {
                    new ShareHelper(this).shareVideo(Uri.parse(filePath));
                } else {
                    new ShareHelper(this).shareImage(Uri.parse(filePath));
                }
            } else {
                if (isVideo) {
                    new ShareHelper(this).shareVideoFile(filePath);
                } else {
                    new ShareHelper(this).shareImageFile(filePath);
                }
            }
        });
        binding.rlBtnIns.setOnClickListener(v -> {
            EventLogger.logEvent(isVideo ? "manlook_android_video" : "manlook_android_photo", isVideo ? "v_endpage_ins" : "p_endpage_ins", "1.0");
            // Both app-specific shares call shareVideoToApp for images too; a false return, taken
            // as no matching app, shows a toast.
            if (!new ShareHelper(this).shareVideoToApp(filePath, ShareHelper.TYPE_INSTAGRAM_STORY)) {
                ToastUtils.showShortToast("Unable to find application to perform this action");
            }
        });
        binding.rlBtnWhatsapp.setOnClickListener(v -> {
            EventLogger.logEvent(isVideo ? "manlook_android_video" : "manlook_android_photo", isVideo ? "v_endpage_whatsapp" : "p_endpage_whatsapp", "1.0");
            if (!new ShareHelper(this).shareVideoToApp(filePath, ShareHelper.TYPE_WHATSAPP)) {
                ToastUtils.showShortToast("Unable to find application to perform this action");
            }
        });
        binding.flBtnPlay.setOnClickListener(v -> {
            // A null player covers image results and failed loads; taps before preparation are
            // ignored too.
            if (mediaPlayer == null) return;
            if (videoPrepared) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    // The overlay icon is visible exactly while the video is paused by this
                    // button.
                    binding.ivPlayIcon.setVisibility(View.VISIBLE);
                    EventLogger.logEvent("manlook_android_video", "v_endpage_stopplay", "1.0");
                } else {
                    mediaPlayer.start();
                    binding.ivPlayIcon.setVisibility(View.INVISIBLE);
                    EventLogger.logEvent("manlook_android_video", "v_endpage_play", "1.0");
                }
            }
        });
        binding.tvBtnRemoveWaterMask.setOnClickListener(v -> {
            EventLogger.logEvent(isVideo ? "manlook_android_video" : "manlook_android_photo", isVideo ? "v_endpage_watermark_click" : "p_endpage_watermark_click", "1.0");
            // Pausing first stops the video from playing behind the billing screen.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            // Billing type 1 is used for videos and 10 for photos.
            BillingActivity.startWithType(this, isVideo ? 1 : 10);
        });
        binding.ivBtnSave.setOnClickListener(v -> {
            // Taps for which the throttle reports false are ignored, so a double tap cannot start
            // two saves.
            if (!Throttle.isIntervalElapsedWithin(500L)) {
                return;
            }
            if (canSave) {
                if (isVideo) {
                    exportVideoToGallery();
                } else {
                    saveImageToGallery();
                }
            }
        });

        // Runs after the listeners are set; it only posts the sizing work until the layout has
        // measured.
        adjustPreviewSize();
    }
    /**
     * On success, the UI-thread part switches filePath to the exported file and reloads the player
     * for it on the existing surface. It then shows "saved" and broadcasts a media scan. The
     * success event is logged on whatever thread the callback runs on.
     */
    private void exportVideoToGallery() {
        new ExportHelper().start(this, false, new ExportHelper.ExportListener() {
            @Override
            public void onExported(String path) {
                ThreadUtils.runOnUi(() -> {
                    filePath = path;
                    preparePlayer(path);
                    showSavedButton();
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
                });
                EventLogger.logEvent("manlook_android_video", "v_endpage_watermark_savesuccess", "1.0");
            }
            @Override
            public void onExportFailed(int code) {
                ToastUtils.showShortToast("export error");
            }
        });
    }
    private void readIntentExtras() {
        isVideo = getIntent().getBooleanExtra("isVideo", false);
        filePath = getIntent().getStringExtra("path");
        oriPath = getIntent().getStringExtra("oriPath");
        width = getIntent().getIntExtra("width", 1080);
        height = getIntent().getIntExtra("height", 1080);
        // A non-VIP start marks the watermark pending, which onCreate logs and
        // refreshWatermarkState later resolves.
        if (!VipManager.getInstance().isVip()) {
            watermarkPending = true;
        }
    }
    private void adjustPreviewSize() {
        // Posting waits for layout, so rlShowCenter has real sizes; the guard skips the work if
        // the activity is already closing.
        binding.rlContain.post(() -> {
            if (isDestroyed() || isFinishing()) return;
            float ratio = width * 1f / height;
            int availableWidth = binding.rlShowCenter.getWidth();
            // 155dp of the center area is held back from the preview height.
            int availableHeight = binding.rlShowCenter.getHeight() - ScreenUtils.dpToPx(155.0F);
            // Fits the media into the free area while keeping its ratio. A 1080×1920 video gives
            // 0.5625; a 1000×1400 area gives 0.714, which is wider, so the width becomes 1400 ×
            // 0.5625 = 787. A 1920×1080 image (1.778) in the same area keeps the width and gets a
            // height of 1000 / 1.778 = 562.
            if ((availableWidth * 1f / availableHeight) < ratio) {
                availableHeight = (int) (availableWidth / ratio);
            } else {
                availableWidth = (int) (availableHeight * ratio);
            }
            if (isVideo) {
                showVideoPreview(availableWidth, availableHeight);
            } else {
                showImagePreview(availableWidth, availableHeight);
            }
        });
    }
    private void showImagePreview(int tvWidth, int tvHeight) {
        imageView = new ImageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tvWidth, tvHeight);
        // Index 0 puts the preview below the other children of rlContain, so overlays such as the
        // play button stay on top.
        binding.rlContain.addView(imageView, 0, params);
        Glide.with(imageView).load(filePath).into(imageView);

        // The container shrinks to the preview size and is centered horizontally.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) binding.rlContain.getLayoutParams();
        layoutParams.width = tvWidth;
        layoutParams.height = tvHeight;
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        binding.rlContain.setLayoutParams(layoutParams);
        // Images have no playback, so the play overlay is removed from layout.
        binding.flBtnPlay.setVisibility(View.GONE);
        binding.tvNext.setText(R.string.next_image);
    }
    private void showVideoPreview(int tvWidth, int tvHeight) {
        textureView = new TextureView(this);
        // The player can only be created once the TextureView supplies a SurfaceTexture, which
        // happens after the view is attached.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                SavePreviewActivity.this.surface = new Surface(surface);
                mediaPlayer = new MediaPlayer();

                if (SavePreviewActivity.this.surface != null) {
                    mediaPlayer.setSurface(SavePreviewActivity.this.surface);
                    // Looping keeps the preview cycling once the user starts it.
                    mediaPlayer.setLooping(true);
                    try {
                        mediaPlayer.setDataSource(filePath);
                        mediaPlayer.prepareAsync();
                        mediaPlayer.setOnPreparedListener(player -> {
                            mediaPlayer.start();
                            mediaPlayer.pause();
                            videoPrepared = true;
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false leaves releasing the SurfaceTexture to the app, which is why it
                // is released here after the player.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
                surface.release();
                return false;
            }
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tvWidth, tvHeight);
        binding.rlContain.addView(textureView, 0, params);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) binding.rlContain.getLayoutParams();
        layoutParams.width = tvWidth;
        layoutParams.height = tvHeight;
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        binding.rlContain.setLayoutParams(layoutParams);
        // The play overlay covers exactly the video area, so a tap anywhere on the video toggles
        // playback.
        ViewGroup.LayoutParams layoutParams1 = binding.flBtnPlay.getLayoutParams();
        layoutParams1.width = tvWidth;
        layoutParams1.height = tvHeight;
        binding.flBtnPlay.setLayoutParams(layoutParams1);
    }
    @Override
    public void finish() {
        super.finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySavePreviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        readIntentExtras();
        // Without a result path there is nothing to show, so the screen closes before any views or
        // listeners are set up.
        if (TextUtils.isEmpty(filePath)) {
            finish();
            return;
        }
        initView();

        // The counter is incremented before the check, so this visit counts. The prompt shows on
        // counts 2 and 5 only, when config allows it and the user has not rated; count 3, for
        // example, shows nothing.
        int saveWorkTime = UserSettings.incrementSaveWorkTime();
        if (ConfigManager.shouldShowRateUs() && (saveWorkTime == 2 || saveWorkTime == 5) && !UserSettings.isUserRateUs()) {
            showRatePopup();
        }

        playbackController = new TrackerController();
        EventBus.getDefault().register(this);

        EventLogger.logEvent(isVideo ? "manlook_android_video" : "manlook_android_photo", isVideo ? "v_endpage_enter" : "p_endpage_enter", "1.0");
        // Logged only when the result opened with a watermark, i.e. for a non-VIP user.
        if (watermarkPending) {
            EventLogger.logEvent(isVideo ? "manlook_android_video" : "manlook_android_photo", isVideo ? "v_endpage_watermark_with" : "p_endpage_watermark_with", "1.0");
        }
    }
    @Override
    protected void onDestroy() {
        // Tracking is stopped before the superclass teardown.
        if (playbackController != null) {
            playbackController.stopTracking();
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    @Override
    protected void onPause() {
        if (playbackController != null) {
            playbackController.onReset();
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        if (playbackController != null) {
            // Tracking restarts on each resume after onPause reset it.
            playbackController.startTracking(this);
        }
        super.onResume();

        // Runs on first show and on every return, so a purchase made in BillingActivity is picked
        // up even without an event.
        refreshWatermarkState();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent e) {
        // Same refresh as onResume; the pending flag keeps the re-save to once if both paths fire.
        refreshWatermarkState();
    }
}
