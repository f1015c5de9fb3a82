/*
 * Decodes a video frame by frame onto a Surface on its own thread, pausing after each rendered
 * frame until the consumer calls requestNextFrame. setSurface, setCallback and setPlayRange must
 * be set before play, which starts the thread. The thread takes the first video track, decodes
 * within the range and asks the callback whether each frame should be rendered. A source with no
 * video track falls back to MediaMetadataRetriever stills, taken every 1/30 s and drawn to the
 * surface. finish stops the loop and wakes a waiting thread; onFinished fires only when decoding
 * stops without finish having been called.
 */
package com.calvinia.muscle.editor.landmark.tracking.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.Surface;

import com.calvinia.muscle.editor.App;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * 逐帧解码视频到 Surface：每渲染一帧后等待 requestNextFrame()
 */
public class GlPlayer {

    private final Uri uri;
    private final String path;
    private Surface surface;
    private Callback callback;
    /**
     * Range bounds are in microseconds, and -1 means no bound; an end of 0 is treated as no bound
     * too.
     */
    private long rangeStart = -1;
    private long rangeEnd = -1;
    /**
     * Written by the decode thread and read from other threads, hence volatile; each is zero until
     * the source has been read.
     */
    private volatile int width;
    private volatile int height;
    private volatile long duration;
    private volatile long currentTime;
    private volatile boolean finished;
    /**
     * Step between stills in the no-track path: 33 333 µs.
     */
    private static final long FRAME_INTERVAL_US = 1000000L / 30;
    /**
     * Starts with no permits, so the decode thread blocks after each rendered frame until
     * requestNextFrame or finish releases one. Permits add up: two requestNextFrame calls ahead of
     * time let two frames through without waiting.
     */
    private final Semaphore nextFrame = new Semaphore(0);
    private Thread thread;

    public GlPlayer(Uri uri) {
        this.uri = uri;
        this.path = null;
    }

    public GlPlayer(String path) {
        this.uri = null;
        this.path = path;
    }

    public void setPlayRange(long start, long end) {
        this.rangeStart = start;
        this.rangeEnd = end;
    }

    /**
     * Only the Surface is kept, and the SurfaceTexture is unused; it must be set before play,
     * because the codec is configured with it.
     */
    public void setSurface(Surface surface, SurfaceTexture surfaceTexture) {
        this.surface = surface;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public long getDuration() {
        return duration;
    }

    public void play() {
        // Clearing the flag first lets a player that was finished earlier decode again.
        finished = false;
        thread = new Thread(this::decode, "GlPlayer");
        thread.start();
    }

    public void requestNextFrame() {
        nextFrame.release();
    }

    public void finish() {
        // The flag is set before the permit is released, so the woken thread sees it at the loop
        // check and leaves.
        finished = true;
        nextFrame.release();
    }

    public void release() {
        finish();
    }

    private void decode() {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            if (uri != null) {
                extractor.setDataSource(App.appContext, uri, null);
            } else {
                extractor.setDataSource(path);
            }
            int track = -1;
            MediaFormat format = null;
            // The first track whose MIME type starts with video/ is used; other tracks are never
            // selected.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    track = i;
                    format = f;
                    break;
                }
            }
            if (track < 0) {
                retrieveFrames();
                return;
            }
            extractor.selectTrack(track);
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // Duration is 0 when the format does not carry it.
            duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            if (rangeStart > 0) {
                // Seeking to the previous sync frame can start decoding before rangeStart; those
                // earlier frames are decoded but fail the inRange test below.
                extractor.seekTo(rangeStart, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // Output goes straight to the surface, so a frame appears only when
            // releaseOutputBuffer is called with render true.
            codec.configure(format, surface, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (!finished) {
                if (!inputDone) {
                    // Both dequeue calls use 10 ms timeouts, so the loop keeps checking finished
                    // instead of blocking.
                    int inIndex = codec.dequeueInputBuffer(10_000);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(inIndex);
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size means the track has ended; the codec is told once, and
                        // no further input is fed.
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10_000);
                // Negative indices, such as timeouts or format and buffer change notices, are
                // skipped.
                if (outIndex < 0) {
                    continue;
                }
                long pts = info.presentationTimeUs;
                // Example with range 2 000 000..5 000 000 µs: a frame at 1 900 000 is decoded but
                // not rendered, 3 000 000 is rendered, and 5 100 000 ends the loop without
                // rendering.
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        || (rangeEnd > 0 && pts > rangeEnd);
                boolean inRange = pts >= rangeStart && !end;
                // Empty buffers and frames the callback declines are released unrendered and do
                // not wait for requestNextFrame.
                boolean render = inRange && info.size > 0 && (callback == null || callback.shouldRender(pts));
                if (render) {
                    currentTime = pts;
                }
                // Every output buffer goes back to the codec, rendered or not, so decoding can go
                // on.
                codec.releaseOutputBuffer(outIndex, render);
                if (end) {
                    break;
                }
                if (render) {
                    nextFrame.acquire();
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing source or codec or an interrupt while waiting, ends
            // decoding, and the cleanup below still runs.
            e.printStackTrace();
        } finally {
            if (codec != null) {
                try {
                    // stop can throw when configure or start failed; release still runs after it.
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
            extractor.release();
            // onFinished is reported when decoding ends by itself or through an error, but not
            // after finish or release.
            if (!finished && callback != null) {
                callback.onFinished();
            }
        }
    }

    // The host reads no video track from the source: the frame times follow its metadata, and each rendered frame's
    // picture is the one its MediaMetadataRetriever gives, drawn to the surface.
    private void retrieveFrames() throws InterruptedException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri != null) {
                retriever.setDataSource(App.appContext, uri);
            } else {
                retriever.setDataSource(path);
            }
            width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Metadata duration is in milliseconds and is turned into microseconds here; a missing
            // or unreadable value gives 0, and then the loop below renders nothing.
            duration = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
            // Example: with a 10 s duration, rangeEnd 4 000 000 and rangeStart -1, the times are
            // 0, 33 333, 66 666 and so on, up to just below 4 000 000.
            long end = rangeEnd > 0 ? Math.min(rangeEnd, duration) : duration;
            for (long time = Math.max(0, rangeStart); time < end && !finished; time += FRAME_INTERVAL_US) {
                // Times the callback declines are skipped without waiting for requestNextFrame.
                if (callback != null && !callback.shouldRender(time)) {
                    continue;
                }
                currentTime = time;
                Bitmap frame = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST);
                Canvas canvas = surface.lockCanvas(null);
                if (frame != null) {
                    // The still is stretched to the full canvas; a null frame posts the canvas
                    // without drawing and still waits.
                    canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                }
                surface.unlockCanvasAndPost(canvas);
                nextFrame.acquire();
            }
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Null or non-numeric metadata gives 0 instead of throwing.
     */
    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Both methods are called on the decode thread.
     */
    public interface Callback {
        void onFinished();

        boolean shouldRender(long playTimeUs);
    }
}
