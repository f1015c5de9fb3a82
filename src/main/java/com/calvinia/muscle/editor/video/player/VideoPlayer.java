// Stand-in for the video engine the first commit lacks: reads the video's metadata and keeps the playback state
// (position, range, listeners) for the editor; it decodes and draws nothing.
package com.calvinia.muscle.editor.video.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceView;
import android.view.View;

import com.calvinia.muscle.editor.decode.VideoDecoder;
import com.calvinia.muscle.editor.manager.ExportController;
import com.calvinia.muscle.editor.media.egl.EglCore;
import com.calvinia.muscle.editor.media.player.EglRenderer;
import com.calvinia.muscle.editor.q.render.RenderHost;
import com.prilaren.utils.FileUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

// Stand-in for the app's GL video player (MediaCodec decoder + EGL renderer): reads the video's metadata, keeps the
// playback position and reports through EncodeConfig; it decodes and draws no frames.
public class VideoPlayer {

    /**
     * getSharedContext returns EGL14.EGL_NO_CONTEXT and getTextureId returns 0, and every other
     * method has an empty body, so this EglRenderer keeps no state and draws nothing.
     */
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

    /**
     * Sets the frame interval: 1,000,000 / 30 = 33,333 µs, which the ticker turns into a 33 ms
     * delay by integer division.
     */
    private static final int DEFAULT_FRAME_RATE = 30;
    /**
     * 4 << 20 = 4 MiB, the one reusable buffer writeRange reads each sample into, so it must hold
     * the largest single sample of any track.
     */
    private static final int SAMPLE_BUFFER_SIZE = 4 << 20;
    /**
     * The main-looper handler carries the ticker and the posted onPrepared/onReady, so those
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Renderer renderer = new Renderer();
    /**
     * One background thread, so tasks given to execute, such as the export, run one at a time in
     * submission order; after release shuts it down, new tasks are rejected.
     */
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();
    private SurfaceView surfaceView;
    /**
     * writeRange and copySource read dataUri whenever it is non-null, and dataPath only otherwise.
     */
    private String dataPath;
    private Context dataContext;
    private Uri dataUri;
    private EglCore eglCore;
    private EncodeConfig callback;
    private BodyEffect effect;
    private boolean initialized;
    private boolean loading;
    private boolean playing;
    /**
     * All times are in microseconds; an endUs of 0 or less means no end bound for play, the ticker
     * and seekTo.
     */
    private long durationUs;
    private long currentTimeUs;
    private long startUs;
    private long endUs;
    private int bitrate;
    private int frameRate = DEFAULT_FRAME_RATE;
    /**
     * Kept until readMetadata finds a positive width and height.
     */
    private Size videoSize = new Size(720, 1280);
    /**
     * While null, getOutputSize falls back to videoSize.
     */
    private Size outputSize;

    public void setSurfaceView(SurfaceView view) {
        surfaceView = view;
    }

    /**
     * onPrepared and onReady arrive through the main handler, but play, stop and seekTo call this
     * listener directly on the caller's thread.
     */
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

    /**
     * Only the application context is stored, so the export's later MediaExtractor setup does not
     * hold the caller's context; metadata is read synchronously here on the calling thread.
     */
    public void setDataSource(Context context, Uri uri) {
        dataContext = context.getApplicationContext();
        dataUri = uri;
        load(retriever -> retriever.setDataSource(context, uri));
    }

    public void setDataPath(String path) {
        dataPath = path;
        load(retriever -> retriever.setDataSource(path));
    }

    /**
     * The source consumer sets the data source. A RuntimeException from it or from readMetadata
     * calls prepared(false) before the finally block releases the retriever; prepared(true) is
     * reached only after a clean read and release. Errors from release itself are ignored.
     */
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
        // Duration metadata is in milliseconds, so × 1000 gives µs; a missing or non-numeric value
        // gives 0.
        durationUs = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0) * 1000L;
        int w = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), 0);
        int h = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), 0);
        long rotation = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION), 0);
        if (w > 0 && h > 0) {
            // A rotation of 90 or 270 swaps the sides, e.g. 1920×1080 with rotation 90 becomes
            // 1080×1920; 0 and 180 keep them.
            videoSize = rotation % 180 == 0 ? new Size(w, h) : new Size(h, w);
        }
        bitrate = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE), 0);
    }

    /**
     * Trims before parsing, so " 5000 " gives 5000; null or non-numeric text gives def.
     */
    private static long parse(String value, long def) {
        try {
            return value == null ? def : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * When a SurfaceView is set but not yet laid out (width 0), completion is deferred to the
     * first layout with positive width, which re-enters this method with the same success value.
     * It then records the result, resets the range end and posts onPrepared, plus onReady on
     * success, to the main thread.
     */
    private void prepared(boolean success) {
        // the engine starts once its output surface has a size
        if (surfaceView != null && surfaceView.getWidth() == 0) {
            surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    // Only a layout with positive width ends the wait; the listener is removed
                    // before re-entry so it fires once.
                    if (r > l) {
                        v.removeOnLayoutChangeListener(this);
                        prepared(success);
                    }
                }
            });
            return;
        }
        initialized = success;
        // Resets the range end to the full duration, replacing any end given to setPlayRange
        // before preparation finished.
        endUs = durationUs;
        if (callback == null) {
            return;
        }
        // The listener is read now, so the posted message reaches whoever was registered at this
        // moment.
        final EncodeConfig listener = callback;
        handler.post(() -> {
            listener.onPrepared(success);
            if (success) {
                listener.onReady();
            }
        });
    }

    /**
     * getEncodeConfig, applyConfig and setCallback all read or replace the same listener field.
     */
    public EncodeConfig getEncodeConfig() {
        return callback;
    }

    public void applyConfig(EncodeConfig config) {
        callback = config;
    }

    public VideoDecoder.Listener getDecoderListener() {
        return null;
    }

    /**
     * The returned decoder's startDecodeFps ignores its frame rate and timeout, queues export on
     * the background thread and returns true at once. It is initialised from dataPath only when
     * one is set, and gets the play range current at creation.
     */
    public VideoDecoder createDecoder() {
        VideoDecoder decoder = new VideoDecoder() {
            private Listener listener;

            @Override
            public void setListener(Listener listener) {
                super.setListener(listener);
                this.listener = listener;
            }

            @Override
            public boolean startDecodeFps(int frameRate, long timeoutMs) {
                // Read when decoding starts, so the export reports to the listener set before
                // startDecodeFps.
                Listener exportListener = listener;
                execute(() -> export(exportListener));
                return true;
            }
        };
        if (dataPath != null) {
            decoder.initFromPath(dataPath, null);
        }
        decoder.setDecodeRange(startUs, endUs);
        return decoder;
    }

    // This engine decodes no frame, so its export writes the play range of the source to the muxer's output (the
    // samples as the host's extractor gives them, else a copy of the file), then ends as its decoder would.
    private void export(VideoDecoder.Listener listener) {
        // On an IOException or RuntimeException the stack trace is printed and the listener gets
        // onReady instead of onTick and onStop.
        try {
            writeRange(ExportController.getInstance().getOutputPath());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            listener.onReady();
            return;
        }
        // No frames are decoded, so progress jumps straight to the range end before onStop reports
        // completion with true.
        listener.onTick(endUs, endUs, durationUs, startUs, endUs);
        listener.onStop(endUs, endUs, true);
    }

    /**
     * Every extractor track is added to an MPEG-4 muxer in extractor order, tracks[i] mapping
     * extractor index i to its muxer index. Tracks are then copied one after another, each from
     * the sync sample at or before startUs to the last sample at or before endUs, keeping source
     * timestamps. A source with no tracks is copied whole instead.
     */
    private void writeRange(String output) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (dataUri != null) {
                extractor.setDataSource(dataContext, dataUri, null);
            } else {
                extractor.setDataSource(dataPath);
            }
            int count = extractor.getTrackCount();
            if (count == 0) {
                copySource(output);
                return;
            }
            MediaMuxer muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[count];
            for (int i = 0; i < count; i++) {
                tracks[i] = muxer.addTrack(extractor.getTrackFormat(i));
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(SAMPLE_BUFFER_SIZE);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int i = 0; i < count; i++) {
                extractor.selectTrack(i);
                // Starting at the previous sync sample keeps the first written video sample
                // decodable; the output can therefore begin before startUs, e.g. a keyframe at
                // 1,500,000 for a start of 2,000,000.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                int size;
                // readSampleData returns a negative size at the end of the selected track; the end
                // comparison is inclusive, so a sample at exactly endUs is written.
                while ((size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= endUs) {
                    info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                    // Resets the position so the muxer reads the sample from the start of the
                    // buffer, matching the offset 0 given in info.
                    buffer.position(0);
                    muxer.writeSampleData(tracks[i], buffer, info);
                    extractor.advance();
                }
                // Unselecting leaves only the next track selected on the following pass, so its
                // samples are read alone.
                extractor.unselectTrack(i);
            }
            muxer.stop();
            muxer.release();
        } finally {
            extractor.release();
        }
    }

    /**
     * Copies every byte of the source, with no trimming to the play range; both streams are closed
     * by try-with-resources.
     */
    private void copySource(String output) throws IOException {
        try (InputStream in = dataUri != null ? dataContext.getContentResolver().openInputStream(dataUri)
                : new FileInputStream(dataPath); OutputStream out = new FileOutputStream(output)) {
            FileUtils.copy(in, out);
        }
    }

    /**
     * Created on first call, with no shared context and the recordable flag; later calls return
     * the same instance.
     */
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

    /**
     * Only redraws and reports the current position through refreshFrame; playback begins with
     * play.
     */
    public void start() {
        refreshFrame();
    }

    public void execute(Runnable runnable) {
        glThread.execute(runnable);
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Four bits per output pixel, e.g. 720×1280 gives 3,686,400.
     */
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

    /**
     * Advances the position by one frame interval per run, counting frames rather than measuring
     * real time. Reaching endUs stops playback, reports onPlayStopped then onPlayCompleted without
     * moving the position, and does not repost. Example at 30 fps with endUs 1,000,000: 966,657
     * steps to 999,990, which is shown; the next run computes 1,033,323 and stops.
     */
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
            currentTimeUs = next;
            if (callback != null) {
                callback.onFrameRendered(currentTimeUs, currentTimeUs, startUs, endUs);
            }
            // The delay is the interval in whole milliseconds, 33 for 33,333 µs.
            handler.postDelayed(this, getFrameIntervalUs() / 1000L);
        }
    };

    /**
     * Ignored before successful preparation or while already playing. A position within one frame
     * of the end rewinds to startUs, so playing after completion restarts instead of stopping at
     * once: with endUs 1,000,000 any position from 966,667 rewinds. onPlayStarted fires before the
     * first tick is posted.
     */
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

    /**
     * Returns early when not playing so onPlayStopped is not repeated; the ticker clears playing
     * itself at the range end, so a stop after completion reports nothing.
     */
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

    /**
     * Rewinds to startUs without any progress callback.
     */
    public void reset() {
        stop();
        currentTimeUs = startUs;
    }

    /**
     * Queued background tasks such as a pending export may still run after shutdown. Removing all
     * main-handler messages also drops the ticker and any onPrepared not yet delivered; the
     * position is kept.
     */
    public void release() {
        glThread.shutdown();
        playing = false;
        initialized = false;
        callback = null;
        handler.removeCallbacksAndMessages(null);
    }

    public void seekTo(long timeUs, boolean accurate) {
        // Clamps into [startUs, endUs], skipping the upper bound when endUs ≤ 0; the max applies
        // last, so startUs wins if it exceeds endUs. With range 1,000,000–5,000,000, 7,000,000
        // gives 5,000,000 and 0 gives 1,000,000. accurate is not read.
        currentTimeUs = Math.max(startUs, Math.min(timeUs, endUs > 0 ? endUs : timeUs));
        updateDisplay();
        if (callback != null) {
            callback.onPlayProgress(currentTimeUs, currentTimeUs, endUs, startUs, endUs);
        }
    }

    /**
     * Fits the output aspect ratio inside the view: full width first, then full height if that is
     * too tall. Output 720×1280 (ratio 0.5625) in a 1080×1500 view gives height 1920 > 1500, so
     * 1500 high and 843 wide. Skipped without an effect or before layout.
     */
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

    /**
     * Re-applies the range clamp to the current position and reports it again.
     */
    public void refreshFrame() {
        seekTo(currentTimeUs, true);
    }

    /**
     * An end at or before start, including 0, means the full duration, e.g. (2,000,000, 0) sets
     * endUs to durationUs; the current position is not moved or clamped here.
     */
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
        // Integer division, so 30 fps gives 33,333 rather than 33,333.33.
        return 1000000L / frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * getCurrentTimeUs, getCurrentTime, getCurrentFrameTime and getPlayTimeUs all return this same
     * microsecond position.
     */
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
