/*
 * Shows a full-screen preview of one media item read from the "media" intent extra. An image is
 * loaded with Glide into an ImageView sized to fit the screen. A video plays through a MediaPlayer
 * drawing on a TextureView, with a play toggle, a seek bar and tap or swipe gestures. onCreate
 * binds the views and then calls initMedia, which runs both setup paths; each path returns early
 * for the other media type. A background HandlerThread polls the playback position every 200 ms
 * until it is quit in onPause while finishing or in onDestroy.
 */
package com.prilaren.album.activity;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.prilaren.album.R;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.util.AlbumPxUtil;
import com.prilaren.album.util.AlbumTimeUtil;
import com.prilaren.album.util.T;

import java.io.File;
import java.io.IOException;

public class PreviewActivity extends AppCompatActivity {

    private ImageView previewImageView;
    private FrameLayout previewVideoPanel;
    private TextureView videoTextureVide;
    private AppCompatSeekBar videoPlaySeekBar;
    private ImageView videoPlayIv;
    private ImageView videoQuitIv;
    private TextView videoPlayedDurationTv;
    private TextView videoTotalDurationTv;
    private RelativeLayout videoControllerPanel;
    /**
     * Height of the controller panel in dp. Both sizing methods subtract it from the screen
     * height, so images and videos are fitted into the area above the panel.
     */
    private static final int VIDEO_CONTROLLER_PANEL_HEIGHT = 77;
    private RelativeLayout rootView;

    private AlbumMedia previewMedia;

    private MediaPlayer mediaPlayer;
    /**
     * Wraps the TextureView's SurfaceTexture; created only once the texture becomes available.
     */
    private Surface surface;

    /**
     * Background looper for progress polling. The handler is set to null on release, which ends
     * the polling chain at its next step.
     */
    private HandlerThread videoUpdateThread;
    private Handler videoUpdateHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content transitions must be requested before setContentView; initView later gives the
        // shared transition name to the visible view.
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.album_activity_preview);
        getWindow().setBackgroundDrawable(null);
        previewMedia = getIntent().getParcelableExtra("media");
        // A missing extra finishes at once, because initView and initMedia both dereference
        // previewMedia.
        if (previewMedia == null) {
            finish();
            return;
        }
        initView();
        initMedia();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseVideoUpdateThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling as soon as the activity is finishing, before onDestroy. A second release
        // is harmless because releaseVideoUpdateThread checks for null.
        if (isFinishing()) {
            releaseVideoUpdateThread();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so the window returns to immersive mode after coming back to
        // the foreground.
        fullScreen();
    }

    private void fullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Any failure is caught and logged, including a null mediaPlayer before the surface is ready.
     */
    public void seekStartVideo(int pos) {
        try {
            mediaPlayer.seekTo(pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initImagePreview() {
        if (null == previewMedia) {
            return;
        }
        if (previewMedia.isVideo()) {
            return;
        }
        DisplayMetrics dm = AlbumPxUtil.getDisplayMetrics(this);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels - AlbumPxUtil.dp2px(this, VIDEO_CONTROLLER_PANEL_HEIGHT);
        // Fit-to-screen sizing: with usable area 1080x1800 (ratio 0.6), a 4000x3000 image (ratio
        // 1.33) is wider, so it gets 1080x810. A 1080x2400 image (ratio 0.45) is narrower, so it
        // gets 810x1800. A zero media height gives an infinite ratio and a view height of 0.
        float mediaRatio = previewMedia.width * 1.0f / previewMedia.height;
        float screenRatio = screenWidth * 1.0f / screenHeight;

        int viewWidth = screenWidth;
        int viewHeight = Math.round(screenWidth / mediaRatio);
        if (mediaRatio < screenRatio) {
            viewWidth = Math.round(screenHeight * mediaRatio);
            viewHeight = screenHeight;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewImageView.getLayoutParams();
        params.width = viewWidth;
        params.height = viewHeight;
        previewImageView.setLayoutParams(params);

        // The memory cache is skipped, so each preview is decoded again from the file path.
        RequestOptions options = new RequestOptions().skipMemoryCache(true);
        Glide.with(this).load(previewMedia.getPath()).apply(options).into(previewImageView);
        previewImageView.setVisibility(View.VISIBLE);
    }

    private void initMedia() {
        // A missing file shows a toast and leaves the screen without building any preview.
        if (!new File(previewMedia.getPath()).exists()) {
            Toast.makeText(this, getString(R.string.album_file_not_found), Toast.LENGTH_SHORT).show();
            onBackPressed();
        } else {
            // Both calls are safe for either media type because each returns early for the wrong
            // type. The touch handler is installed for images too.
            initVideo();
            initImagePreview();
            onTouchScreen();
        }
    }

    private void initVideo() {
        if (null == previewMedia) {
            return;
        }
        if (!previewMedia.isVideo()) {
            return;
        }
        DisplayMetrics dm = AlbumPxUtil.getDisplayMetrics(this);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels - AlbumPxUtil.dp2px(this, VIDEO_CONTROLLER_PANEL_HEIGHT);
        float mediaRatio = previewMedia.width * 1.0f / previewMedia.height;
        float screenRatio = screenWidth * 1.0f / screenHeight;

        int viewWidth = screenWidth;
        int viewHeight = Math.round(screenWidth / mediaRatio);
        if (mediaRatio < screenRatio) {
            viewWidth = Math.round(screenHeight * mediaRatio);
            viewHeight = screenHeight;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewVideoPanel.getLayoutParams();
        params.width = viewWidth;
        params.height = viewHeight;
        // Centres the video vertically in the usable height: for 1800 usable and an 810 view, the
        // top margin is 495.
        params.topMargin = (int) (0.5f * (screenHeight - viewHeight));
        previewVideoPanel.setLayoutParams(params);

        previewVideoPanel.setVisibility(View.VISIBLE);
        videoControllerPanel.setVisibility(View.VISIBLE);

        initVideoPlayer();
    }

    private void initVideoPlayer() {
        // The player exists only after the surface is available, so mediaPlayer stays null until
        // then and every control checks for that.
        videoTextureVide.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surface = new Surface(surfaceTexture);
                mediaPlayer = new MediaPlayer();
                // Resets the bar to zero and forces one refresh even though playback has stopped.
                // The refresh is needed because updateVideoProgress otherwise skips a non-playing
                // player.
                mediaPlayer.setOnCompletionListener(mp -> {
                    runOnUiThread(() -> {
                        videoPlaySeekBar.setProgress(0);
                        updateVideoProgress(true);
                        videoPlayIv.setSelected(false);
                    });
                });
                // Returning true marks the error as handled; the activity shows a tip and closes.
                mediaPlayer.setOnErrorListener((mp, err1, err2) -> {
                    T.show(PreviewActivity.this, getString(R.string.load_video_err_tip));
                    finish();
                    return true;
                });
                if (null != surface) {
                    mediaPlayer.setSurface(surface);
                    mediaPlayer.setLooping(true);
                    try {
                        mediaPlayer.setDataSource(previewMedia.getPath());
                        // Preparation is asynchronous. The prepared callback starts playback and
                        // fills in the total duration on the UI thread.
                        mediaPlayer.prepareAsync();
                        mediaPlayer.setOnPreparedListener(mp -> {
                            runOnUiThread(() -> {
                                startVideo();
                                videoTotalDurationTv.setText(
                                        AlbumTimeUtil.parseDurationMS(mp.getDuration()));
                            });
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // stop() throws IllegalStateException in states such as unprepared; catching it
                // lets release still run.
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mediaPlayer.release();
                surfaceTexture.release();
                // Returning false leaves the SurfaceTexture to this code, which is why it is
                // released explicitly above.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        // Wires the video controls and starts the progress thread; this happens only on the video
        // path.
        onClickVideoPlay();
        onVideoPlaySeekBarChanged();
        onQuitVideoPreview();
        readyUpdatePlayProgress();
    }

    private void initView() {
        previewImageView = findViewById(R.id.iv_preview);
        previewVideoPanel = findViewById(R.id.fl_video_preview);
        videoTextureVide = findViewById(R.id.view_video_preview);
        videoPlaySeekBar = findViewById(R.id.view_play_seekbar);
        videoPlayIv = findViewById(R.id.iv_play);
        videoQuitIv = findViewById(R.id.iv_quit);
        videoPlayedDurationTv = findViewById(R.id.tv_played_duration);
        videoTotalDurationTv = findViewById(R.id.tv_video_duration);
        videoControllerPanel = findViewById(R.id.rl_video_controller);
        rootView = findViewById(R.id.rl_root);
        // Only the view that will be visible receives the shared transition name.
        if (previewMedia.isVideo()) {
            previewVideoPanel.setTransitionName(getString(R.string.preview_transition));
        } else {
            previewImageView.setTransitionName(getString(R.string.preview_transition));
        }
        // Playback is stopped before leaving so audio does not continue during the exit
        // transition.
        findViewById(R.id.ivBtnBack).setOnClickListener(v -> {
            stopVideo();
            onBackPressed();
        });
    }

    /**
     * Self-reposting poll on the background thread every 200 ms. The chain ends when the handler
     * is null, when the activity is destroyed or finishing, or when mediaPlayer is null at a tick.
     */
    private void loopUpdatePlayProgress() {
        if (videoUpdateHandler == null) {
            return;
        }
        videoUpdateHandler.postDelayed(() -> {
            if (isDestroyed() || isFinishing() || mediaPlayer == null) {
                return;
            }
            updateVideoProgress(false);
            loopUpdatePlayProgress();
        }, 200);
    }

    private void onClickVideoPlay() {
        videoPlayIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == mediaPlayer) {
                    return;
                }

                // Toggles on the player's current state; pauseVideo and startVideo also update the
                // icon's selected state.
                if (mediaPlayer.isPlaying()) {
                    pauseVideo();
                } else {
                    startVideo();
                }
            }
        });
    }

    private void onQuitVideoPreview() {
        videoQuitIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopVideo();
                onBackPressed();
            }
        });
    }

    /**
     * Consumes every touch on the root view. A quick tap, under 140 ms with less than 50 px of
     * downward movement, toggles playback. A fast downward swipe, over 100 px within 300 ms,
     * quits. For example, moving down from 500 to 650 in 250 ms quits. Upward drags count as taps
     * when fast enough. For images no listeners are attached to these icons, so callOnClick does
     * nothing.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void onTouchScreen() {
        rootView.setOnTouchListener(new View.OnTouchListener() {

            private float downY;
            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downY = event.getRawY();
                        downTime = System.currentTimeMillis();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (event.getRawY() - downY < 50f && System.currentTimeMillis() - downTime < 140) {
                            videoPlayIv.callOnClick();
                        } else if (event.getRawY() - downY > 100f && System.currentTimeMillis() - downTime < 300) {
                            downY = 0f;
                            videoQuitIv.callOnClick();
                        }
                        break;
                    }
                }
                return true;
            }
        });
    }

    private void onVideoPlaySeekBarChanged() {
        videoPlaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps the bar position to milliseconds: progress 50 of max 100 on a 60000 ms
                    // video shows 30000 ms. Playback pauses while the user drags.
                    String duration = AlbumTimeUtil.parseDurationMS((int) ((progress * 1.0f / seekBar.getMax()) * (mediaPlayer.getDuration())));
                    videoPlayedDurationTv.setText(duration);
                    pauseVideo();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once the drag ends. Playback stays paused until the user presses play
                // again.
                int pos = (int) ((seekBar.getProgress() * 1.0f / seekBar.getMax()) * (mediaPlayer.getDuration()));
                seekStartVideo(pos);
            }
        });
    }

    private void pauseVideo() {
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The icon is cleared even when nothing was playing, keeping it in step with the player.
        videoPlayIv.setSelected(false);
    }

    private void readyUpdatePlayProgress() {
        videoUpdateThread = new HandlerThread("videoUpdateThread");
        videoUpdateThread.start();
        // The handler is bound to the new thread's looper, so polling runs off the UI thread.
        videoUpdateHandler = new Handler(videoUpdateThread.getLooper());

        loopUpdatePlayProgress();
    }

    private void releaseVideoUpdateThread() {
        if (null != videoUpdateThread) {
            // quit() discards pending posts; clearing the handler also stops any later call to
            // loopUpdatePlayProgress.
            videoUpdateThread.quit();
            videoUpdateThread = null;
        }
        videoUpdateHandler = null;
    }

    private void startVideo() {
        // The check avoids restarting a player that is already playing.
        if (null != mediaPlayer && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            videoPlayIv.setSelected(true);
        }
    }

    private void stopVideo() {
        if (null != mediaPlayer) {
            try {
                // After stop() the player needs preparing again before it can start, so this is
                // used only on the exit paths.
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        videoPlayIv.setSelected(false);
    }

    private void updateVideoProgress(boolean forceUpdate) {
        if (null == mediaPlayer) {
            return;
        }
        try {
            int currentDuration = mediaPlayer.getCurrentPosition();
            // Progress uses a 0–100 scale: 15000 ms of 60000 ms gives 25. A zero duration makes
            // the float division NaN or infinite before the int cast.
            int progress = (int) ((currentDuration * 100.0f) / mediaPlayer.getDuration());
            String duration = AlbumTimeUtil.parseDurationMS(currentDuration);
            // Unforced updates happen only while playing, so a paused drag position is not
            // overwritten. The UI changes are posted because this runs on the polling thread.
            if (mediaPlayer.isPlaying() || forceUpdate) {
                runOnUiThread(() -> {
                    videoPlaySeekBar.setProgress(progress);
                    videoPlayedDurationTv.setText(duration);
                });
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

}
