/*
 * Exports the host player's clip by taking a decoder from it, pointing its renderer at a window
 * surface on a MediaMuxer input, and encoding each decoded frame. The constructor snapshots the
 * player's decoder listener, encode config, duration and size. start runs on the host executor:
 * setupDecoder rewinds to the decode start with this task's callback, openDecoder opens the muxer,
 * and setupEncoder binds EGL and locks the renderer size. seek begins decoding, frames flow
 * through drawFrame, and onStop restores the player through configureEncoder before releasing the
 * muxer and surface.
 */
package com.calvinia.muscle.editor.encode;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Size;

import com.calvinia.muscle.editor.decode.VideoDecoder;
import com.calvinia.muscle.editor.media.codec.MediaMuxer;
import com.calvinia.muscle.editor.media.egl.EglWindowSurface;
import com.calvinia.muscle.editor.media.player.EglRenderer;
import com.calvinia.muscle.editor.video.player.EncodeConfig;
import com.calvinia.muscle.editor.video.player.VideoPlayer;

public class ExportTask {
    private final VideoPlayer host;
    private final Object lock = new Object();
    private VideoDecoder decoder;
    private MediaMuxer muxer;
    private EglWindowSurface eglSurface;
    private EglRenderer renderer;
    private ExportListener listener;
    /**
     * The player's own decoder listener, reinstated after export.
     */
    private VideoDecoder.Listener decoderListener;
    private EncodeConfig config;
    /**
     * Player duration read at construction; configureEncoder passes it to seekSilently.
     */
    private long duration;
    /**
     * Player size to restore afterwards; may be null, in which case no size is set.
     */
    private Size size;
    private static final String TAG = "n";

    public ExportTask(VideoPlayer host) {
        this.host = host;
        loadConfig();
    }

    /**
     * Read once at construction, so later changes on the host are not seen.
     */
    private void loadConfig() {
        decoderListener = host.getDecoderListener();
        config = host.getEncodeConfig();
        duration = host.getDuration();
        size = host.getSize();
    }

    /**
     * Shared by decoder onReady and muxer onDone; releaseEncoder frees only the muxer and surface.
     */
    private void onDecoderDone() {
        if (decoder != null) {
            decoder.stopDecode();
        }
        if (muxer != null) {
            muxer.setActive(false);
        }
        if (listener != null) {
            listener.onStopped();
        }
        releaseEncoder();
    }

    private void resumeDecoder() {
        if (decoder != null) {
            decoder.notifySeekWaiters();
        }
    }

    private void notifyLock() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private final MediaMuxer.MuxerListener muxerListener = new MediaMuxer.MuxerListener() {
        @Override
        public void onDone() {
            onDecoderDone();
        }
    };

    private final VideoDecoder.Listener decoderCallback = new VideoDecoder.Listener() {
        @Override
        public void onReady() {
            onDecoderDone();
        }

        @Override
        public void onProgress(long currentTimeStamp, long startTime, long endTime, long duration,
                               long wastedTime, long elapsed) {

        }

        @Override
        public boolean onAudioFrame(byte[] buffer, long presentationTimeUs) {
            if (muxer != null) {
                return muxer.writeAudio(buffer, presentationTimeUs);
            }
            return true;
        }

        // Reports seekPts as the current timestamp; currentTimestamp is not forwarded.
        @Override
        public void onTick(long currentTimestamp, long seekPts, long startTime, long endTime, long duration) {
            if (listener != null) {
                listener.onProgress(seekPts, startTime, endTime, duration);
            }
        }

        @Override
        public void onFrame(SurfaceTexture surfaceTexture, long currentTimestamp, long startTime) {
            drawFrame(surfaceTexture, currentTimestamp);
        }

        // Waits up to two seconds for a pending frame, then restores the player before reporting
        // onFinished.
        @Override
        public void onStop(long currentTimestamp, long startTime, boolean wasDecoding) {
            waitForFrame();
            if (muxer != null) {
                muxer.setActive(true);
            }
            configureEncoder();
            if (listener != null) {
                listener.onFinished(wasDecoding);
            }
            releaseEncoder();
        }

        @Override
        public void onRestart() {

        }

        @Override
        public void onPlay() {
            if (listener != null) {
                listener.onPaused();
            }
        }
    };

    /**
     * Restores the player: reinstates its listener, reapplies the saved config, seeks silently to
     * the saved duration, unlocks the renderer size, restores the size when known and restarts.
     * Exceptions are printed so onFinished is still reported.
     */
    private void configureEncoder() {
        try {
            decoder.setListener(decoderListener);
            host.applyConfig(config);
            decoder.seekSilently(duration);
            renderer.setSizeLocked(false);
            if (size != null) {
                host.setSize(size.getWidth(), size.getHeight());
            }
            host.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupDecoder() {
        decoder = host.createDecoder();
        long seekStart = decoder.getDecodeStart();
        decoder.seekSilently(seekStart);
        decoder.setListener(decoderCallback);
    }

    /**
     * Reads width and height set by openDecoder, so it must follow it. The surface shares the
     * host's EglCore, and the renderer size stays locked until configureEncoder.
     */
    private boolean setupEncoder() {
        try {
            Size sizeChanged = new Size(width, height);
            eglSurface = new EglWindowSurface(host.getEglCore(), muxer.getSurface(), false);
            eglSurface.makeCurrent();
            host.applyConfig(null);
            renderer = host.getRenderer();
            renderer.onSizeChanged(sizeChanged, sizeChanged);
            renderer.setSizeLocked(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the muxer at url. A non-positive source bitrate falls back to the host default;
     * frameRate -1 means the source rate, and 30 if that is not positive.
     */
    private boolean openDecoder(String url, int width, int height, int frameRate) {
        int videoBitRate = decoder.getBitrate();
        int bitRate = videoBitRate <= 0 ? host.getDefaultBitRate() : videoBitRate;
        if (frameRate == -1) {
            frameRate = decoder.getFrameRate();
            if (frameRate <= 0) {
                frameRate = 30;
            }
        }
        int rotation = decoder.getSourceRotation();
        muxer = new MediaMuxer();
        boolean isOpen = muxer.open(url, width, height, frameRate, bitRate, decoder.hasAudio(), rotation);
        if (isOpen) {
            muxer.setListener(muxerListener);
            this.width = muxer.getWidth();
            this.height = muxer.getHeight();
        } else {
            muxer = null;
        }
        return isOpen;
    }

    /**
     * Errors are printed so the seek waiters and onStop's wait are still signalled.
     */
    private void drawFrame(SurfaceTexture st, long timestamp) {
        try {
            renderer.setFrameTime(timestamp);
            renderer.setSurfaceTexture(st);
            renderer.render();
            encodeFrame(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        resumeDecoder();
        notifyLock();
    }

    private void waitForFrame() {
        synchronized (lock) {
            try {
                lock.wait(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the host executor; frameRate only configures the muxer, and decoding starts with
     * seek.
     */
    public void start(String saveUrl, int width, int height, int frameRate) {
        host.execute(() -> {
            setupDecoder();
            boolean prepareOk = openDecoder(saveUrl, width, height, frameRate);
            prepareOk = prepareOk && setupEncoder();
            if (prepareOk && listener != null) {
                listener.onStarted();
            } else if (listener != null) {
                listener.onFailed();
            }
        });
    }

    /**
     * Muxer-adjusted output size written by openDecoder.
     */
    private int width;
    private int height;

    /**
     * Skipped with a log when no surface exists, such as after releaseEncoder; output is drained
     * before this frame is swapped in.
     */
    public void encodeFrame(long time) {
        if (eglSurface == null) {
            Log.e(TAG, "notifyEncoder: encode surface is null");
            return;
        }
        eglSurface.setPresentationTime(time * 1000);
        muxer.drain();
        eglSurface.swapBuffers();
    }

    /**
     * Posted to the host; the decoder and renderer are left untouched.
     */
    public void releaseEncoder() {
        Runnable releaseAction = () -> {
            if (muxer != null) {
                muxer.release();
                muxer = null;
            }

            if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }
        };
        host.post(releaseAction);
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    /**
     * Rewinds to the decode start and begins decoding at frameRate.
     */
    public void seek(int frameRate) {
        host.post(() -> {
            if (decoder != null) {
                long seekStart = decoder.getDecodeStart();
                decoder.seekSilently(seekStart);
                decoder.startDecodeFps(frameRate, 2000);
            }
        });
    }

    public void pause() {
        host.post(() -> {
            if (decoder != null) {
                decoder.stopDecode();
            }
        });
    }
}
