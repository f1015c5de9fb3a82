// Stand-in for the video engine the first commit lacks: reads the video's metadata and keeps the playback state
// (position, range, listeners) for the editor; it decodes and draws nothing.
package com.calvinia.muscle.editor.video.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceView;
import android.view.View;

import com.calvinia.muscle.editor.decode.VideoDecoder;
import com.calvinia.muscle.editor.media.egl.EglCore;
import com.calvinia.muscle.editor.media.player.EglRenderer;
import com.calvinia.muscle.editor.q.render.RenderHost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

// Stand-in for the app's GL video player (MediaCodec decoder + EGL renderer): reads the video's metadata, keeps the
// playback position and reports through EncodeConfig; it decodes and draws no frames.
public class VideoPlayer {

    public static class Renderer implements EglRenderer {
        public EGLContext getSharedContext() {
            return EGL14.EGL_NO_CONTEXT;
        }

        @Override
        public void initPipeline() {
        }

        @Override
        public void setRenderHost(RenderHost host) {
        }

        @Override
        public int getTextureId() {
            return 0;
        }

        @Override
        public void setFrameTime(long timeUs) {
        }

        @Override
        public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        }

        @Override
        public void onSizeChanged(Size surfaceSize, Size outputSize) {
        }

        @Override
        public void setSizeLocked(boolean locked) {
        }

        @Override
        public void render() {
        }

        @Override
        public void release() {
        }
    }

    private static final int DEFAULT_FRAME_RATE = 30;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Renderer renderer = new Renderer();
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();
    private SurfaceView surfaceView;
    private String dataPath;
    private EglCore eglCore;
    private EncodeConfig callback;
    private BodyEffect effect;
    private boolean initialized;
    private boolean loading;
    private boolean playing;
    private long durationUs;
    private long currentTimeUs;
    private long startUs;
    private long endUs;
    private int bitrate;
    private int frameRate = DEFAULT_FRAME_RATE;
    private Size videoSize = new Size(720, 1280);
    private Size outputSize;

    public void setSurfaceView(SurfaceView view) {
        surfaceView = view;
    }

    public void setCallback(EncodeConfig listener) {
        callback = listener;
    }

    public void setEffect(BodyEffect bodyEffect, boolean refresh) {
        effect = bodyEffect;
    }

    public BodyEffect getEffect() {
        return effect;
    }

    public BodyEffect getEffectLayer() {
        return effect;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setDataSource(Context context, Uri uri) {
        load(retriever -> retriever.setDataSource(context, uri));
    }

    public void setDataPath(String path) {
        dataPath = path;
        load(retriever -> retriever.setDataSource(path));
    }

    private void load(Consumer<MediaMetadataRetriever> source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.accept(retriever);
            readMetadata(retriever);
        } catch (RuntimeException e) {
            prepared(false);
            return;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        prepared(true);
    }

    private void readMetadata(MediaMetadataRetriever retriever) {
        durationUs = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0) * 1000L;
        int w = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), 0);
        int h = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), 0);
        long rotation = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION), 0);
        if (w > 0 && h > 0) {
            videoSize = rotation % 180 == 0 ? new Size(w, h) : new Size(h, w);
        }
        bitrate = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE), 0);
    }

    private static long parse(String value, long def) {
        try {
            return value == null ? def : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void prepared(boolean success) {
        // the engine starts once its output surface has a size
        if (surfaceView != null && surfaceView.getWidth() == 0) {
            surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    if (r > l) {
                        v.removeOnLayoutChangeListener(this);
                        prepared(success);
                    }
                }
            });
            return;
        }
        initialized = success;
        endUs = durationUs;
        if (callback == null) {
            return;
        }
        final EncodeConfig listener = callback;
        handler.post(() -> {
            listener.onPrepared(success);
            if (success) {
                listener.onReady();
            }
        });
    }

    public EncodeConfig getEncodeConfig() {
        return callback;
    }

    public void applyConfig(EncodeConfig config) {
        callback = config;
    }

    public VideoDecoder.Listener getDecoderListener() {
        return null;
    }

    public VideoDecoder createDecoder() {
        VideoDecoder decoder = new VideoDecoder();
        if (dataPath != null) {
            decoder.initFromPath(dataPath, null);
        }
        return decoder;
    }

    public EglCore getEglCore() {
        if (eglCore == null) {
            eglCore = new EglCore(EGL14.EGL_NO_CONTEXT, EglCore.FLAG_RECORDABLE);
        }
        return eglCore;
    }

    public Size getSize() {
        return getOutputSize();
    }

    public void setSize(int width, int height) {
        setOutputSize(width, height);
    }

    public void start() {
        refreshFrame();
    }

    public void execute(Runnable runnable) {
        glThread.execute(runnable);
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public int getDefaultBitRate() {
        Size size = getOutputSize();
        return size.getWidth() * size.getHeight() * 4;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isReady() {
        return initialized && !loading;
    }

    public boolean isPlaying() {
        return playing;
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            long next = currentTimeUs + getFrameIntervalUs();
            if (endUs > 0 && next >= endUs) {
                playing = false;
                if (callback != null) {
                    callback.onPlayStopped();
                    callback.onPlayCompleted();
                }
                return;
            }
            seekTo(next, false);
            handler.postDelayed(this, getFrameIntervalUs() / 1000L);
        }
    };

    public void play() {
        if (!initialized || playing) {
            return;
        }
        playing = true;
        if (endUs > 0 && currentTimeUs >= endUs - getFrameIntervalUs()) {
            currentTimeUs = startUs;
        }
        if (callback != null) {
            callback.onPlayStarted();
        }
        handler.post(ticker);
    }

    public void pause() {
        stop();
    }

    public void stop() {
        if (!playing) {
            return;
        }
        playing = false;
        handler.removeCallbacks(ticker);
        if (callback != null) {
            callback.onPlayStopped();
        }
    }

    public void reset() {
        stop();
        currentTimeUs = startUs;
    }

    public void release() {
        glThread.shutdown();
        playing = false;
        initialized = false;
        callback = null;
        handler.removeCallbacksAndMessages(null);
    }

    public void seekTo(long timeUs, boolean accurate) {
        currentTimeUs = Math.max(startUs, Math.min(timeUs, endUs > 0 ? endUs : timeUs));
        updateDisplay();
        if (callback != null) {
            callback.onPlayProgress(currentTimeUs, currentTimeUs, endUs, startUs, endUs);
        }
    }

    private void updateDisplay() {
        if (effect == null || surfaceView == null || surfaceView.getWidth() == 0 || surfaceView.getHeight() == 0) {
            return;
        }
        Size size = getOutputSize();
        int viewWidth = surfaceView.getWidth();
        int viewHeight = surfaceView.getHeight();
        float ratio = (float) size.getWidth() / size.getHeight();
        int width = viewWidth;
        int height = (int) (viewWidth / ratio);
        if (height > viewHeight) {
            height = viewHeight;
            width = (int) (viewHeight * ratio);
        }
        effect.setDisplayRect(viewWidth, viewHeight, width, height);
    }

    public void refreshFrame() {
        seekTo(currentTimeUs, true);
    }

    public void setPlayRange(long start, long end) {
        startUs = start;
        endUs = end > start ? end : durationUs;
    }

    public Size getVideoSize() {
        return videoSize;
    }

    public Size getOutputSize() {
        return outputSize != null ? outputSize : videoSize;
    }

    public void setOutputSize(int width, int height) {
        outputSize = new Size(width, height);
    }

    public long getDuration() {
        return durationUs;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public long getFrameIntervalUs() {
        return 1000000L / frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public long getCurrentTimeUs() {
        return currentTimeUs;
    }

    public long getCurrentTime() {
        return currentTimeUs;
    }

    public long getCurrentFrameTime() {
        return currentTimeUs;
    }

    public long getPlayTimeUs() {
        return currentTimeUs;
    }
}
