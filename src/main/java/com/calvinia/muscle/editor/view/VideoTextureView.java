/*
 * Plays one video source, a Uri or an assets path, onto a TextureView through a MediaPlayer, and
 * implements MediaPlayerControl so a MediaController can drive it. A player is opened only once
 * both a source and a Surface exist: setting a source, or the texture becoming available while
 * autoStart is on, calls openVideo, which releases any old player, wires listeners and prepares
 * asynchronously. Two integer states are shared by all callbacks: currentState is what the player
 * has reached, targetState is what callers asked for, so start, pause and seekTo made before
 * preparation are carried out later by the prepared and surface-size callbacks. onMeasure can size
 * the view to the video's aspect ratio or crop to fill.
 */
package com.calvinia.muscle.editor.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import java.io.FileNotFoundException;
import java.io.IOException;

public class VideoTextureView extends TextureView implements MediaController.MediaPlayerControl {

    private Context context;

    /**
     * Wraps the current SurfaceTexture; null before it is available and after it is destroyed, and
     * openVideo returns early while it is null.
     */
    private Surface surface;
    /**
     * Last size reported for the texture; the prepared and size-changed callbacks compare it with
     * the video size to decide where start() is called.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * When both are set, openVideo uses the Uri and ignores assetsPath.
     */
    private Uri videoUri;
    private String assetsPath;
    /**
     * Start false and are set true only in onPrepared; they back the capability getters the
     * controller queries.
     */
    private boolean canPauseFlag;
    private boolean canSeekBackwardFlag;
    private boolean canSeekForwardFlag;
    /**
     * Codes as set in this class: 0 after release, 1 after prepareAsync, 2 prepared, 3 started, 4
     * paused, 5 completed, -1 error.
     */
    private int currentState = 0;
    /**
     * Same codes; start() stores 3 and pause() stores 4 even with no ready player, so the
     * callbacks can carry the request out later.
     */
    private int targetState = 0;
    private int bufferPercentage;
    private int seekWhenPrepared; // recording the seek position while preparing
    /**
     * Video frame size in pixels, 0 until the player reports it; measuring and the start decisions
     * treat a 0 side as unknown.
     */
    private int videoWidth;
    private int videoHeight;

    private MediaController mediaController;

    private MediaPlayer mediaPlayer = null;

    private AudioManager audioManager;
    private AudioAttributes audioAttributes;
    private int audioFocusType = 0; // will be one of the AudioManager focus request type
    /**
     * 0 means no session yet; the first id obtained is reused for every later player this view
     * opens.
     */
    private int audioSessionId;

    /**
     * Completion, error, info and prepared listeners are called by the internal ones after state
     * is updated; the seek-complete one is handed straight to the player in openVideo, so setting
     * it later applies from the next open.
     */
    private MediaPlayer.OnCompletionListener userCompletionListener;
    private MediaPlayer.OnErrorListener userErrorListener;
    private MediaPlayer.OnInfoListener userInfoListener;
    private MediaPlayer.OnPreparedListener userPreparedListener;
    private MediaPlayer.OnSeekCompleteListener userSeekCompleteListener;

    /**
     * autoStart opens the video when a surface arrives; useVideoSizeMeasure picks measureVideoSize
     * in onMeasure; autoResize subscribes to size changes and skips the both-sides-fixed branch;
     * centerCrop fills the view by aspect ratio.
     */
    private boolean autoStart = true;
    private boolean useVideoSizeMeasure = true;
    private boolean autoResize = false;
    private boolean centerCrop = false;

    public VideoTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        // This listener is what supplies the Surface; openVideo cannot run before its available
        // callback.
        this.setSurfaceTextureListener(surfaceTextureListener);

        this.currentState = 0;
        this.targetState = 0;
    }

    /**
     * Controller Methods
     */

    private void updateMediaController() {
        // Needs both a player and a controller; the controller is anchored to the parent view when
        // there is one and enabled only once the player is past preparing.
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            View anchorView = this.getParent() instanceof View ? (View) this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    /**
     * Media Player Methods
     */

    MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        // Registered only when autoResize is on; re-reads the size from the player and relays out
        // only when both sides are known, so onMeasure gets a usable ratio.
        public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
            try {
                videoWidth = player.getVideoWidth();
                videoHeight = player.getVideoHeight();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (videoWidth == 0 || videoHeight == 0) {
                return; // Do nothing
            }

            requestLayout();
        }
    };

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer player) {
            // Marks the player prepared first, so isInPlaybackState is true for the seekTo and
            // start calls below.
            currentState = 2;

            /*
             * Get the capabilities of the player for this stream
             */
            canPauseFlag = true;
            canSeekBackwardFlag = true;
            canSeekForwardFlag = true;

            if (userPreparedListener != null) {
                userPreparedListener.onPrepared(mediaPlayer);
            }

            if (mediaController != null) {
                mediaController.setEnabled(true);
            }

            try {
                videoWidth = player.getVideoWidth();
                videoHeight = player.getVideoHeight();
            } catch (Exception e) {
                e.printStackTrace();
            }

            int seekToPosition = seekWhenPrepared; // seekWhenPrepared may be changed after seekTo() call
            // Applies a seek recorded while preparing; seekTo now runs directly and clears
            // seekWhenPrepared.
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }

            if (videoWidth == 0 || videoHeight == 0) { //在无法获取视频分辨率时
                if (targetState == 3) { //就在准备完成时去播放视频
                    start();
                }
                return; // Do nothing
            }

            // E.g. surface 1080x1920 and video 1080x1920 with targetState 3 starts here and shows
            // the controller; a 1080x1080 surface instead reaches the last branch and starts
            // without showing it.
            if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) { //播放给定的视频
                if (targetState == 3) { // We didn't actually change the size (it was already at the size the video was), so we won't get a "surface changed" callback, so need to call start() here to start the audio.
                    start();
                    if (mediaController != null) {
                        mediaController.show();
                    }
                } else if (!isPlaying() &&
                        (seekToPosition != 0 || getCurrentPosition() > 0)) {
                    if (mediaController != null) {
                        // Show the media controls when we're paused into a video and make 'em stick.
                        mediaController.show(0);
                    }
                }
            } else if (targetState == 3) { // the view size differs from the video size, so no matching size callback will start it
                start();
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer player) {
            // Both states become 5, so nothing restarts until start() is called; focus is handed
            // back only when a focus type was set.
            currentState = 5;
            targetState = 5;

            if (mediaController != null) {
                mediaController.hide();
            }

            if (userCompletionListener != null) {
                userCompletionListener.onCompletion(mediaPlayer);
            }

            if (audioFocusType != AudioManager.AUDIOFOCUS_NONE) {
                audioManager.abandonAudioFocus(null);
            }
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

        // Forwards to the user listener but always reports the info as handled.
        public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
            if (userInfoListener != null) {
                userInfoListener.onInfo(mp, arg1, arg2);
            }
            return true;
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        public boolean onError(MediaPlayer mp, int frameworkError, int implError) {
            Log.d("VideoTextureView", "Error: " + frameworkError + "," + implError);

            // Both states become -1, so isInPlaybackState is false and start, pause and seekTo
            // only record targets until openVideo runs again.
            currentState = -1;
            targetState = -1;

            if (mediaController != null) {
                mediaController.hide();
            }
            if (userErrorListener != null) {
                if (userErrorListener.onError(mediaPlayer, frameworkError, implError)) {
                    return true;
                }
            }
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        public void onBufferingUpdate(MediaPlayer player, int percent) {
            // Latest buffered percentage from the player; reset to 0 on each open.
            bufferPercentage = percent;
        }
    };

    SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener() {

        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            Log.d("VideoTextureView", "onSurfaceTextureAvailable: ");

            // A new Surface wraps each texture; the size is kept for the start decisions in
            // onPrepared and onSurfaceTextureSizeChanged.
            surface = new Surface(texture);
            surfaceWidth = width;
            surfaceHeight = height;

            // With autoStart off, a texture arriving after the source does not open it; setting a
            // source again does.
            if (autoStart) {
                openVideo();
            }
        }

        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            Log.d("VideoTextureView", "onSurfaceTextureDestroyed: ");

            // Drops the Surface wrapper, hides the controller and releases the player with
            // targetState cleared, so a later surface reopens the video but playback waits for
            // start(); returning true lets TextureView release the texture itself.
            if (surface != null) {
                surface.release();
                surface = null;
            }

            if (mediaController != null) {
                mediaController.hide();
            }

            // after we return from this we can't use the surface any more
            releasePlayer(true);

            return true;
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            Log.d("VideoTextureView", "onSurfaceTextureSizeChanged: ");

            surfaceWidth = width;
            surfaceHeight = height;
            boolean isValidState = (targetState == 3); // Assume that playback should continue after the surface has changed
            boolean hasValidSize = (videoWidth == width && videoHeight == height);
            // Starts only when a player exists, play was requested and the new surface exactly
            // matches the video, e.g. video 640x360 and a surface resized to 640x360; other sizes
            // do nothing here.
            if (mediaPlayer != null && isValidState && hasValidSize) {
                if (seekWhenPrepared != 0) {
                    seekTo(seekWhenPrepared);
                }
                start();
            }
        }

        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /**
     * 创建MediaPlayer并异步准备视频源（需已有Surface和Uri或assets路径）
     */
    private void openVideo() {
        if ((videoUri == null && assetsPath == null) || surface == null) {
            return; // not ready for playback just yet, will try again later
        }

        // because we're going to be regaining resources, release them {if an existing instance is running}
        releasePlayer(false);

        // Focus is requested with the configured type and no change listener; with the default
        // AUDIOFOCUS_NONE no request is made.
        if (audioFocusType != AudioManager.AUDIOFOCUS_NONE) {
            try {
                // we don't set the target state here either, but preserve the
                // target state that was there before.
                audioManager.requestAudioFocus(null, audioFocusType, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            mediaPlayer = new MediaPlayer();
            // Reuses the stored session id, or records this player's id the first time, so every
            // player this view opens shares one session.
            if (audioSessionId != 0) {
                mediaPlayer.setAudioSessionId(audioSessionId);
            } else {
                audioSessionId = mediaPlayer.getAudioSessionId();
            }
            mediaPlayer.setOnPreparedListener(preparedListener);
            // Without autoResize the video size is read only once, in onPrepared.
            if (autoResize) {
                mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
            }
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnInfoListener(infoListener);

            mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);

            mediaPlayer.setOnSeekCompleteListener(userSeekCompleteListener);

            // Each open restarts buffering progress at 0.
            bufferPercentage = 0;

            if (videoUri != null) {
                ParcelFileDescriptor descriptor;
                try {
                    // Content is read through a read-only descriptor from the ContentResolver,
                    // closed right after setDataSource.
                    descriptor = openContentDescriptor(context, videoUri);
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor());
                    descriptor.close();
                } catch (FileNotFoundException e) {
                    // fall back to letting MediaPlayer resolve the Uri itself
                    mediaPlayer.setDataSource(context, videoUri);
                }

            } else if (assetsPath != null) {
                AssetFileDescriptor descriptor = getContext().getAssets().openFd(assetsPath);
                // Offset and length are passed because an asset descriptor can cover only a region
                // of a larger file.
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }

            mediaPlayer.setSurface(surface);

            mediaPlayer.setAudioAttributes(audioAttributes);
            mediaPlayer.setScreenOnWhilePlaying(false);
            // Preparing is asynchronous; state 1 keeps isInPlaybackState false until onPrepared
            // stores 2, so start and seek calls meanwhile are only recorded.
            mediaPlayer.prepareAsync();

            currentState = 1;
            updateMediaController();
        } catch (IOException ex) {
            // Open failures set both states to -1 and run the internal error listener, which hides
            // the controller and notifies the user listener as a player error would.
            Log.w("VideoTextureView", "Unable to open content: " + videoUri, ex);
            currentState = -1;
            targetState = -1;
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            Log.w("VideoTextureView", "Unable to open content: " + videoUri, ex);
            currentState = -1;
            targetState = -1;
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the Uri read-only; a FileNotFoundException from here makes openVideo fall back to
     * setDataSource with the Uri.
     */
    private ParcelFileDescriptor openContentDescriptor(Context context, Uri uri) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.openFileDescriptor(uri, "r");
    }

    /**
     * 释放底层使用MediaPlayer
     *
     * @param clearTargetState 是否要清空目标播放状态
     */
    private void releasePlayer(boolean clearTargetState) {
        // No-op without a player; reset and release are tried separately so a failing reset still
        // leaves release attempted, and currentState drops to 0 either way.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e("VideoTextureView", "release: msg=" + e.getMessage());
            }
            mediaPlayer = null;

            currentState = 0;

            // openVideo passes false to keep a requested start across reopening; surface
            // destruction passes true.
            if (clearTargetState) {
                targetState = 0;
            }

            if (audioFocusType != AudioManager.AUDIOFOCUS_NONE) {
                if (audioManager != null) {
                    audioManager.abandonAudioFocus(null);
                }
            }
        }
    }

    /**
     * Controls Methods
     */

    private void toggleMediaController() {
        // Expects a controller; onKeyDown calls this only after checking for one.
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    /**
     * Public Methods of {@link VideoTextureView} <br> | - 重新播放
     */

    public void seekToBeginning() {
        // Acts only while playing; a paused player keeps its position.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.seekTo(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopPlayback() {
        // Stops before releasing and clears both states, so after a later open nothing plays until
        // start() is called.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                Log.e("VideoTextureView", "stopPlayback: " + e.getMessage());
            }
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e("VideoTextureView", "stopPlayback: " + e.getMessage());
            }
            mediaPlayer = null;
            currentState  = 0;
            targetState = 0;

            audioManager.abandonAudioFocus(null);
        }
    }

    /**
     * Getter
     */

    public boolean canPause() {
        return canPauseFlag;
    }

    public boolean canSeekBackward() {
        return canSeekBackwardFlag;
    }

    public boolean canSeekForward() {
        return canSeekForwardFlag;
    }

    public int getAudioSessionId() {
        // With no session yet, a throwaway player is created just to get an id, which openVideo
        // then applies to real players.
        if (audioSessionId == 0) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            audioSessionId = mediaPlayer.getAudioSessionId();
            mediaPlayer.release(); // release immediately
        }
        return audioSessionId;
    }

    public int getBufferPercentage() {
        // Reports 0 when no player exists instead of the last percentage.
        if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (isInPlaybackState()) {
            return mediaPlayer.getDuration();
        }
        // -1 means no duration is available: before preparation, after release or on error.
        return -1;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    // 播放器存在且不处于错误、空闲或准备中状态
    private boolean isInPlaybackState() {
        return mediaPlayer != null &&
                currentState != -1 &&
                currentState != 0 &&
                currentState != 1;
    }

    /**
     * 监听并消费指定的硬按键事件<br>
     * 在视频暂停和播放完成状态 可以展示控制面板
     * Listen and consume specified key events
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // True for keys this view may handle; back, volume, menu and call keys always go to
        // default handling.
        boolean hardwareMonitor = keyCode != KeyEvent.KEYCODE_BACK
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
                && keyCode != KeyEvent.KEYCODE_MENU
                && keyCode != KeyEvent.KEYCODE_CALL
                && keyCode != KeyEvent.KEYCODE_ENDCALL;

        // Only in playback state with a controller: play/pause toggles, play only starts, stop and
        // pause only pause, each returning true; any other key toggles the controller and still
        // reaches the superclass.
        if (isInPlaybackState() && hardwareMonitor && mediaController != null) {
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!mediaPlayer.isPlaying()) {
                    start();
                    mediaController.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                }
                return true;
            } else {
                toggleMediaController();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Chooses between aspect-aware measuring and plain TextureView measuring.
        if (useVideoSizeMeasure) {
            measureVideoSize(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * 按视频宽高比测量视图大小
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void measureVideoSize(int widthMeasureSpec, int heightMeasureSpec) {
        // Default sizes, with the video size as the suggested size, serve as the limits the
        // branches below compare against.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        int finalWidth;
        int finalHeight;
        // Ratio logic needs both sides; until the video size is known the defaults are used.
        if (videoWidth > 0 && videoHeight > 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // Fills the view by letting one side exceed its spec: a 1920x1080 video in a 1080x1080
            // spec gets height 1080 and width about 1920; a 1080x1920 video gets width 1080 and
            // height 1920.
            if (centerCrop) {
                //宽高比
                float frameWH = (float) videoWidth / (float) videoHeight;
                // A zero height spec gives ratio 0, which sends every video to the height-based
                // branch.
                float viewWH = heightSize > 0 ? (float) widthSize / (float) heightSize : 0.0f;
                //以frameWH作为新的viewWH
                if (frameWH > viewWH) {
                    height = heightSize;
                    width = (int) (height * frameWH);
                } else {
                    width = widthSize;
                    height = (int) (width / frameWH);
                }

                finalWidth = width;
                finalHeight = height;
            } else {
                // Both sides fixed: shrink one side to the video ratio, comparing by
                // cross-multiplication to stay in integers; e.g. 1000x1000 with a 16x9 video:
                // 16*1000 > 1000*9, so height becomes 1000*9/16 = 562.
                if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY && !autoResize) {
                    // the size is fixed
                    finalWidth = width;
                    finalHeight = height;

                    // for compatibility, we adjust size based on aspect ratio
                    if (videoWidth * finalHeight < finalWidth * videoHeight) {
                        finalWidth = finalHeight * videoWidth / videoHeight;
                    } else if (videoWidth * finalHeight > finalWidth * videoHeight) {
                        finalHeight = finalWidth * videoHeight / videoWidth;
                    }
                } else if (widthMode == MeasureSpec.EXACTLY) {
                    //only the width is fixed, adjust the height to match aspect ratio if possible
                    finalWidth = width;
                    // E.g. width 1080 with a 1920x1080 video gives 1080*1080/1920 = 607.
                    finalHeight = finalWidth * videoHeight / videoWidth;
                    if (heightMode == MeasureSpec.AT_MOST && finalHeight > height) {
                        //don't go bigger than the max allowed height
                        finalHeight = height;
                    }
                } else if (heightMode == MeasureSpec.EXACTLY) {
                    //only the height is fixed, adjust the width to match aspect ratio if possible
                    finalHeight = height;
                    finalWidth = finalHeight * videoWidth / videoHeight;
                    if (widthMode == MeasureSpec.AT_MOST && finalWidth > width) {
                        //don't go bigger than the max allowed width
                        finalWidth = width;
                    }
                } else {
                    //neither the width nor the height are fixed, try to use actual video size
                    finalWidth = videoWidth;
                    finalHeight = videoHeight;
                    if (heightMode == MeasureSpec.AT_MOST && finalHeight > height) {
                        //too tall, decrease both width and height
                        finalHeight = height;
                        finalWidth = finalHeight * videoWidth / videoHeight;
                    }
                    if (widthMode == MeasureSpec.AT_MOST && finalWidth > width) {
                        //too wide, decrease both width and height
                        finalWidth = width;
                        finalHeight = finalWidth * videoHeight / videoWidth;
                    }
                }
            }
        }
        else {
            //we don't know the video size yet, choose the default size
            finalWidth = width;
            finalHeight = height;
        }
        setMeasuredDimension(finalWidth, finalHeight);
    }

    public void pause() {
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                currentState = 4;
            }
        }
        // Recorded even while preparing, so onPrepared and the size callback won't start playback
        // that was paused before it began.
        targetState = 4;
    }

    public void seekTo(int msec) {
        // Before preparation the position is kept and applied by onPrepared or a matching
        // surface-size change; a direct seek clears any kept one.
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    /**
     * Customizable Methods
     */

    /**
     * 设置播放时使用的音频属性
     *
     * @param audioAttributes 不能为null
     */
    public void setAudioAttributes(AudioAttributes audioAttributes) {
        if (audioAttributes == null) {
            throw new IllegalArgumentException("Illegal null AudioAttributes");
        }

        // Used from the next openVideo; an already open player keeps its attributes.
        this.audioAttributes = audioAttributes;
    }

    /**
     * @param audioFocusType {@link AudioManager#requestAudioFocus(AudioManager.OnAudioFocusChangeListener, int, int)}
     *
     */
    public void setAudioFocusRequest(int audioFocusType) {
        // Accepts only AUDIOFOCUS_NONE and the gain types; the request itself happens in
        // openVideo, and completion and release give focus back.
        if (audioFocusType != AudioManager.AUDIOFOCUS_NONE
                && audioFocusType != AudioManager.AUDIOFOCUS_GAIN
                && audioFocusType != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                && audioFocusType != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                && audioFocusType != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
            throw new IllegalArgumentException("Illegal audio focus type " + audioFocusType);
        }

        this.audioFocusType = audioFocusType;
    }

    /**
     * 设置Surface可用时是否自动打开视频
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * 设置自适应大小, 是否需要MediaPlayer的视频尺寸changedListener回调
     */
    public void setAutoResize(boolean autoResize) {
        // Read in openVideo and measureVideoSize, so the size listener changes only from the next
        // open.
        this.autoResize = autoResize;
    }

    /**
     * 设置居中裁切, 是否需要以视频比例来控制视图的宽/高 仅当useVideoSizeMeasure为true时可用
     */
    public void setCenterCrop(boolean centerCrop) {
        this.centerCrop = centerCrop;
    }

    public void setMediaController(MediaController controller) {
        // The old controller is hidden before replacement; the new one is wired now only if a
        // player exists, otherwise openVideo does it.
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        updateMediaController();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        userCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        userErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        userInfoListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        userPreparedListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        userSeekCompleteListener = listener;
    }

    public void setVideoAssetsPath(String assetPath) {
        // Clears any pending seek and opens at once if a surface exists; a Uri set earlier still
        // wins over this path in openVideo.
        this.assetsPath = assetPath;
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    /**
     * 是否按视频尺寸测量视图
     */
    public void setVideoSizeMeasure(boolean videoMeasure) {
        this.useVideoSizeMeasure = videoMeasure;
    }

    public void setVideoURI(Uri uri) {
        // Clears any pending seek, opens at once if a surface exists, and asks for layout and
        // redraw.
        videoUri = uri;
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void start() {
        // currentState becomes 3 only if the player's start succeeds; targetState 3 is kept
        // regardless, so onPrepared or the size callback start it later.
        if (isInPlaybackState()) {
            try {
                mediaPlayer.start();
                currentState = 3;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        targetState = 3;
    }
}
