/*
 * Exports a video by decoding a source file, redrawing each decoded frame through an EglRenderer
 * into the input surface of a MediaMuxer, and passing decoded audio to that muxer. Setup and
 * teardown run on a private HandlerThread whose Handler is created in the constructor and reached
 * through post. start opens the decoder and, inside its prepare callback, computes bitrate and
 * frame rate and opens the muxer. It then binds EGL to the muxer surface and wires the renderer to
 * the decoder texture. release frees the decoder, the muxer, an owned renderer and the EGL
 * objects, then quits the thread, so later posts are dropped.
 */
package com.calvinia.muscle.editor.encode;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Size;

import com.calvinia.muscle.editor.decode.VideoDecoder;
import com.calvinia.muscle.editor.media.codec.MediaMuxer;
import com.calvinia.muscle.editor.media.egl.EglCore;
import com.calvinia.muscle.editor.media.egl.EglWindowSurface;
import com.calvinia.muscle.editor.media.player.EglRenderer;
import com.calvinia.muscle.editor.q.render.RenderHost;

import java.io.File;

public class EncodeController {
    /**
     * Monitor used only so onStop can wait for drawFrame to signal that a frame was handled.
     */
    private final Object lock = new Object();
    private Handler handler;
    private VideoDecoder decoder;
    private MediaMuxer muxer;
    private EglCore eglCore;
    private EglWindowSurface eglSurface;
    private EglRenderer renderer;
    /**
     * When false, the renderer was lent by the caller and releaseRenderer leaves it alone.
     */
    private boolean ownsRenderer;
    private EncodeListener listener;
    /**
     * Output size as adjusted by the muxer after open; it sizes the renderer and is what
     * glHost.getSize reports.
     */
    private int width;
    private int height;
    //以下参数 视频编码用到的
    private int bitRate = -1;
    /**
     * The default of 30 is replaced in prepareSource when the decoder reports a positive frame
     * rate.
     */
    private int frameRate = 30;

    public EncodeController() {
        startThread();
    }

    /**
     * Detaches the context before destroying the window surface, and frees the surface before the
     * core it was created from.
     */
    private void releaseEgl() {
        if (eglCore != null) {
            eglCore.makeNothingCurrent();
        }

        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    private final MediaMuxer.MuxerListener muxerListener = new MediaMuxer.MuxerListener() {
        @Override
        public void onDone() {
            onDecoderFinished();
        }
    };

    private void wakeWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void releaseDecoder() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    private void releaseRenderer() {
        if (renderer != null && ownsRenderer) {
            renderer.release();
            renderer = null;
        }
    }

    private void releaseMuxer() {
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }

    /**
     * Renders the decoder texture into the current EGL surface, then stamps and submits it to the
     * encoder. Failures are only printed, so the decoder's seek waiters and any waiting onStop are
     * still signalled for this frame.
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
        drainDecoder();
        wakeWaiters();
    }

    /**
     * Waits at most 1000 ms for a drawFrame signal and returns on timeout even if no frame came;
     * an interrupt is printed and swallowed.
     */
    private void waitForFrame() {
        synchronized (lock) {
            try {
                lock.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the source size in bits, from a file path or a ParcelFileDescriptor's getStatSize (-1
     * for non-regular files). It also takes the duration in whole seconds. Any other source type,
     * a missing or empty file, or a duration under 1000 ms (truncated to 0 s) yields -1.
     * getDuration reads the decoder, so this must run after openDecoder.
     */
    private int computeBitRate(Context context, Object source) {
        long size = -1;
        if (source instanceof String) {
            File audioCacheFile = new File((String) source);
            if (audioCacheFile.exists() && audioCacheFile.length() > 0) {
                size = audioCacheFile.length() * 8;
            }
        } else if (source instanceof ParcelFileDescriptor) {
            ParcelFileDescriptor pfd = (ParcelFileDescriptor) source;
            size = pfd.getStatSize() * 8;
        }
        long timeInMs = getDuration();
        long timeInS = timeInMs / 1000;
        int bitrate = -1;
        if (size > 0 && timeInS > 0) {
            bitrate = (int) (size / timeInS * 1000);
        }
        return bitrate;
    }

    /**
     * Shared stop path for decoder onReady and muxer onDone: halts decoding, deactivates the
     * muxer, reports onStopped, then queues release.
     */
    private void onDecoderFinished() {
        if (decoder != null) {
            decoder.stopDecode();
        }
        if (muxer != null) {
            muxer.setActive(false);
        }
        if (listener != null) {
            listener.onStopped();
        }
        release();
    }

    private final VideoDecoder.Listener decoderListener = new VideoDecoder.Listener() {
        @Override
        public void onReady() {
            onDecoderFinished();
        }

        @Override
        public void onProgress(long playPosition, long currentTimeStamp, long decodeStartTime, long decodeEndTime, long duration, long elapsed) {
        }

        @Override
        public boolean onAudioFrame(byte[] buffer, long presentationTimeUs) {
            // Returns the muxer's result, or true when no muxer is open.
            if (muxer != null) {
                return muxer.writeAudio(buffer, presentationTimeUs);
            }
            return true;
        }

        @Override
        public void onTick(long milliseconds, long currentTimestamp, long decodeStartTime, long decodeEndTime, long duration) {
            if (listener != null) {
                listener.onProgress(currentTimestamp, decodeStartTime, decodeEndTime, duration);
            }
        }

        @Override
        public void onFrame(SurfaceTexture surfaceTexture, long currentTimestamp, long timeout) {
            drawFrame(surfaceTexture, currentTimestamp);
        }

        // Gives an in-flight frame up to one second to be drawn before reactivating the muxer,
        // reporting and queueing release.
        @Override
        public void onStop(long currentTimestamp, long decodeStartTime, boolean wasDecoding) {
            waitForFrame();
            if (muxer != null) {
                muxer.setActive(true);
            }
            if (listener != null) {
                listener.onFinished(wasDecoding);
            }
            release();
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

    private boolean openDecoder(String url, Runnable donePrepareAudio) {
        decoder = new VideoDecoder();
        return decoder.initFromPath(url, donePrepareAudio);
    }

    /**
     * Lets the renderer schedule GL work on the encode thread and query the output size. postFirst
     * redraws the decoder's current frame after the task, and since drawFrame also encodes, each
     * call adds a frame at that time. postLast throws.
     */
    private final RenderHost glHost = new RenderHost() {

        @Override
        public void postFirst(Runnable r) {
            EncodeController.this.post(() -> {
                r.run();
                // 运行后用当前帧重绘一次
                if (decoder != null && decoder.getSurfaceTexture() != null) {
                    drawFrame(decoder.getSurfaceTexture(), decoder.getCurrentTime());
                }
            });
        }

        @Override
        public void post(Runnable r) {
            if (handler != null) {
                handler.post(r);
            }
        }

        @Override
        public void postLast(Runnable r) {
            throw new UnsupportedOperationException("?");
        }

        @Override
        public Size getSize() {
            return new Size(width, height);
        }
    };

    /**
     * Needs a renderer from setRenderer and a current EGL context, which start provides by calling
     * setupEgl first. The decoder receives the renderer's texture id and the encode handler.
     */
    private void setupRenderer() {
        renderer.initPipeline();
        renderer.setRenderHost(glHost);
        int textureId = renderer.getTextureId();
        decoder.attachTexture(textureId, handler);
        final Size sizeChanged = new Size(width, height);
        renderer.onSizeChanged(sizeChanged, sizeChanged);
    }

    /**
     * Reads bitRate and frameRate, so prepareSource must run first. width and height take the size
     * the muxer actually chose; on failure the field is nulled.
     */
    private boolean setupMuxer(String saveUrl, int logicWidth, int logicHeight) {
        int rotation = decoder.getSourceRotation();
        muxer = new MediaMuxer();
        boolean isOpen = muxer.open(saveUrl, logicWidth, logicHeight, frameRate, bitRate, decoder.hasAudio(), rotation);
        if (isOpen) {
            muxer.setListener(muxerListener);
            width = muxer.getWidth();
            height = muxer.getHeight();
        } else {
            muxer = null;
        }
        return isOpen;
    }

    private void startThread() {
        HandlerThread ht = new HandlerThread("encodeGLThread");
        ht.start();
        handler = new Handler(ht.getLooper());
    }

    /**
     * Binds a new EGL context to the muxer's input surface on the calling thread; any exception
     * yields false and leaves cleanup to start.
     */
    private boolean setupEgl() {
        try {
            eglCore = new EglCore(null, 1);
            eglSurface = new EglWindowSurface(eglCore, muxer.getSurface(), false);
            eglSurface.makeCurrent();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void prepareSource(Context context, Object source) {
        bitRate = computeBitRate(context, source);
        int sourceFrameRate = decoder.getFrameRate();
        if (sourceFrameRate > 0) {
            frameRate = sourceFrameRate;
        }
    }

    private void drainDecoder() {
        if (decoder != null) {
            decoder.notifySeekWaiters();
        }
    }

    public void encodeFrame(long time) {
        // The timestamp is scaled by 1000, e.g. 33,333 becomes 33,333,000. It is stamped before
        // swapBuffers submits the frame, and drain then collects ready encoded output.
        eglSurface.setPresentationTime(time * 1000);
        eglSurface.swapBuffers();
        muxer.drain();
    }

    /**
     * Runs asynchronously on the encode thread, so set the renderer and listener first. retOpen is
     * read right after initFromPath, so it is true only if the prepare callback already ran. Any
     * failure releases what was built and reports onFailed; success does not decode until
     * startDecoding.
     */
    public void start(String contentUrl, String saveUrl, int logicWidth, int logicHeight) {
        post(() -> {
            boolean[] retOpen = new boolean[1];
            boolean prepareOk = openDecoder(contentUrl, () -> {
                prepareSource(null, contentUrl);
                boolean ok = setupMuxer(saveUrl, logicWidth, logicHeight);
                retOpen[0] = ok;
            });
            prepareOk = prepareOk && retOpen[0];
            if (prepareOk) {
                prepareOk = setupEgl();
            }
            if (prepareOk) {
                setupRenderer();
                decoder.setListener(decoderListener);
            } else {
                releaseDecoder();
                releaseMuxer();
                releaseEgl();
                releaseRenderer();
            }
            if (prepareOk && listener != null) {
                listener.onStarted();
            } else if (listener != null) {
                listener.onFailed();
            }
        });
    }

    /**
     * Queued behind pending work and also reached from decoder callbacks. Afterwards handler is
     * null, so every posting method becomes a no-op.
     */
    public void release() {
        post(() -> {
            releaseDecoder();
            releaseMuxer();
            releaseRenderer();
            releaseEgl();
            if (handler != null) {
                handler.getLooper().quit();
                handler = null;
            }
        });
    }

    /**
     * Must be called before start; ours set to true hands the renderer to releaseRenderer.
     */
    public void setRenderer(EglRenderer renderer, boolean ours) {
        this.renderer = renderer;
        this.ownsRenderer = ours;
    }

    public void setListener(EncodeListener listener) {
        this.listener = listener;
    }

    public void startDecoding() {
        post(() -> {
            if (decoder != null) {
                decoder.startDecodeFps(frameRate, 5000);
            }
        });
    }

    public void stopDecoding() {
        post(() -> {
            if (decoder != null) {
                decoder.stopDecode();
            }
        });
    }

    /**
     * Reads the decoder from the calling thread rather than posting; -1 when no decoder exists.
     */
    public long getDuration() {
        if (decoder != null) {
            return decoder.getDuration();
        }
        return -1;
    }

    public void post(Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }
}
