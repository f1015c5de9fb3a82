/*
 * Decodes the first video track of a file path or file descriptor onto a Surface, one output frame
 * at a time, moving toward a requested time. Callers first run initFromPath or initFromFd, which
 * read duration, size, rotation, frame rate and bitrate from the track format. configureDecoder
 * then creates and starts the codec, and computeFrameInterval can optionally measure the keyframe
 * spacing. decodeFrame and seekToTime share currentTimeUs, seekTimeUs and endOfStream: decodeFrame
 * returns 1 when a seek is needed, the caller seeks, and decoding resumes from the previous sync
 * sample. release frees the codec and the extractor.
 */
package com.calvinia.muscle.editor.decode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.calvinia.muscle.editor.core.DeviceUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoDecoder2 {
    private static final String TAG = "g";

    /**
     * Track duration in microseconds; init fails when it is zero or negative.
     */
    private long durationUs = 0;
    /**
     * Presentation time of the last output buffer decodeFrame handled, or durationUs once the
     * end-of-stream buffer arrives; release resets it to 0.
     */
    private long currentTimeUs = 0;
    /**
     * Target of the last seekToTime call, or -1 once a frame is rendered or the stream ends;
     * needsSeekForTime compares it with the requested time.
     */
    private long seekTimeUs = -1;
    private int frameRate = 30;
    private int bitrate = -1;
    /**
     * Microseconds per frame, 33333 at the default 30 fps; decodeFrame uses it as the tolerance
     * for showing a frame.
     */
    private long frameIntervalUs = 1000000 / 30;
    /**
     * Spacing of sync samples set by computeFrameInterval; while it stays -1, forward requests
     * never ask for a seek.
     */
    private long minSampleIntervalUs = -1;
    private boolean endOfStream;
    /**
     * Set after the first input buffer is queued; seekToTime flushes the codec only after that.
     */
    private boolean isCodecStarted = false;
    private boolean hasDecoded = false;

    private MediaFormat format;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;

    private int width;
    private int height;
    private int rotation;

    /**
     * Any source that is neither a FileDescriptor nor a String fails with IOException, which
     * initFromSource turns into release and false.
     */
    private void setSource(Object source) throws IOException {
        if (source instanceof FileDescriptor) {
            extractor = new MediaExtractor();
            extractor.setDataSource((FileDescriptor) source);
        } else if (source instanceof String) {
            extractor = new MediaExtractor();
            extractor.setDataSource((String) source);
        } else {
            throw new IOException("invalid access style");
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video", or -1.
     */
    private int findVideoTrack() throws Exception {
        int trackIndex = -1;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video")) {
                trackIndex = i;
                break;
            }
        }
        return trackIndex;
    }

    /**
     * Each failure path calls release and returns false, so a false result leaves no extractor
     * open. Duration and size are checked on the fields, so on a new instance a format without
     * those keys fails because the fields stay 0.
     */
    private boolean initFromSource(Object source) {
        try {
            setSource(source);
        } catch (Exception e) {
            e.printStackTrace();
            release();
            return false;
        }

        int trackIndex;
        try {
            trackIndex = findVideoTrack();
        } catch (Exception e) {
            e.printStackTrace();
            release();
            return false;
        }

        if (trackIndex < 0) {
            Log.e(TAG, "initInternal: not found video track");
            release();
            return false;
        }

        // The track must be selected before readSampleData and seekTo return its samples.
        extractor.selectTrack(trackIndex);
        format = extractor.getTrackFormat(trackIndex);

        if (format.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
        }
        if (durationUs <= 0) {
            Log.e(TAG, "initInternal: illegal video duration");
            release();
            return false;
        }

        if (format.containsKey(MediaFormat.KEY_WIDTH)) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
        }
        if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }
        if (width <= 0 || height <= 0) {
            Log.e(TAG, "initInternal: Illegal video size");
            release();
            return false;
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        if (format.containsKey("rotation-degrees")) {
            rotation = format.getInteger("rotation-degrees");
        }

        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            // For example, 24 fps gives (long)(1000000f / 24) = 41666 microseconds.
            frameIntervalUs = (long) (1000000f / frameRate);
        }

        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
            bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        }

        return true;
    }

    // Samples the sync frame times once per second, ending with the duration.
    private List<Long> collectSyncTimes() {
        List<Long> syncList = new ArrayList<>();
        long doTime = 0;
        final long interval = 1000_000;
        while (doTime < durationUs) {
            // Each probe lands on the sync sample at or before doTime, so probes inside one
            // keyframe span repeat and are dropped by the contains check. For a 5 s clip with
            // keyframes every 2 s, probes at 0 to 4 s give 0, 2000000 and 4000000.
            extractor.seekTo(doTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long sampleTimeUs = extractor.getSampleTime();
            if (!syncList.contains(sampleTimeUs)) {
                syncList.add(sampleTimeUs);
            }
            doTime += interval;
        }

        if (!syncList.isEmpty()) {
            // getSampleTime returns -1 when no sample is left; a trailing -1 becomes the duration
            // instead of having the duration appended.
            if (syncList.get(syncList.size() - 1) < 0) {
                syncList.set(syncList.size() - 1, durationUs);
            } else {
                syncList.add(durationUs);
            }
        }

        // Rewinds so decoding starts from the beginning after probing.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        return syncList;
    }

    /**
     * A backward request needs a seek unless that exact time was just sought. A forward request
     * needs one only when it is at least one sync interval away and not just sought. With interval
     * 2000000 and currentTimeUs 1000000, a request for 2500000 decodes forward, while 3500000
     * returns true.
     */
    private boolean needsSeekForTime(long timeUs) {
        boolean needsSeek = true;
        if (timeUs < currentTimeUs) {
            needsSeek = seekTimeUs != timeUs;
        } else if (minSampleIntervalUs < 0) {
            needsSeek = false;
        } else {
            long diffUs = Math.abs(currentTimeUs - timeUs);
            needsSeek = diffUs < minSampleIntervalUs ? false : (seekTimeUs != timeUs);
        }
        return needsSeek;
    }

    /**
     * When DeviceUtils.canConfigureDirectly returns true, the track format is used as it is.
     * Otherwise width and height are replaced by sizes with the video's aspect until configure and
     * start succeed.
     */
    private boolean configureCodec(MediaCodec codec, MediaFormat format, Surface surface) {
        boolean flag = DeviceUtils.canConfigureDirectly();
        if (flag) {
            try {
                codec.configure(format, surface, null, 0);
                codec.start();
            } catch (Exception e) {
                Log.e(TAG, "decoder config: " + e.getMessage());
                return false;
            }
        } else {
            // Try growing sizes, aligned to 16, until the codec accepts one.
            float ratio = (float) width / height;
            int conWidth = 0;
            int conHeight = 0;
            boolean configSuccess = false;
            // The short side goes from 160 to 2032 in steps of 16, and the long side is rounded up
            // to a multiple of 16. For 1920x1080, the first try is 160 high and (int)(160 * 1.777)
            // = 284 wide, rounded up to 288.
            for (int shortSide = 160; shortSide < 2048; shortSide += 16) {
                if (ratio < 1) {
                    conWidth = shortSide;
                    conHeight = (int) (shortSide / ratio);
                    if (conHeight % 16 != 0) {
                        conHeight = (conHeight / 16 + 1) * 16;
                    }
                } else {
                    conHeight = shortSide;
                    conWidth = (int) (shortSide * ratio);
                    if (conWidth % 16 != 0) {
                        conWidth = (conWidth / 16 + 1) * 16;
                    }
                }
                // This writes into the format passed in, which is the decoder's own format field
                // when called from configureDecoder.
                format.setInteger(MediaFormat.KEY_WIDTH, conWidth);
                format.setInteger(MediaFormat.KEY_HEIGHT, conHeight);
                try {
                    codec.configure(format, surface, null, 0);
                    codec.start();
                    configSuccess = true;
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "decoder config: " + e.getMessage());
                }
            }

            if (configSuccess) {
                Log.d(TAG, "decoder config success: " + conWidth + "x" + conHeight);
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // False means no size in the range was accepted.
            return configSuccess;
        }
        return true;
    }

    // Returns 1 if a seek is needed, 2 at end of stream, 3 if a frame was rendered, 4 otherwise.
    public int decodeFrame(long timeUs) {
        // Nothing is decoded in this case; the caller is expected to call seekToTime.
        if (needsSeekForTime(timeUs)) {
            return 1;
        }

        int result = 4;
        // Caps the work at 100 passes with 1000 microsecond timeouts, so a codec that emits
        // nothing still returns code 4.
        int limit = 100;
        boolean done = true;

        while (done && limit > 0) {
            int inIndex = codec.dequeueInputBuffer(1000);
            if (inIndex > -1) {
                ByteBuffer buffer = codec.getInputBuffer(inIndex);
                buffer.clear();
                int sampleSize = extractor.readSampleData(buffer, 0);
                // A negative size means the extractor is out of samples, so an empty buffer
                // flagged end of stream is queued instead.
                if (sampleSize < 0) {
                    codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    long sampleTimeUs = extractor.getSampleTime();
                    codec.queueInputBuffer(inIndex, 0, sampleSize, sampleTimeUs, 0);
                    extractor.advance();
                }
                isCodecStarted = true;
            }

            while (true) {
                int outIndex = codec.dequeueOutputBuffer(bufferInfo, 1000);
                // -1 is INFO_TRY_AGAIN_LATER: there is no output yet, so go back to feeding input.
                if (outIndex == -1) {
                    break;
                }

                // -3 and -2 are the output-buffers-changed and format-changed notices; output
                // polling simply continues.
                if (outIndex == -3) {
                    continue;
                }

                if (outIndex == -2) {
                    continue;
                }

                if (outIndex >= 0) {
                    boolean render;
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        endOfStream = true;
                        currentTimeUs = durationUs;
                    } else {
                        endOfStream = false;
                        currentTimeUs = bufferInfo.presentationTimeUs;
                    }

                    if (endOfStream) {
                        render = false;
                        result = 2;
                        seekTimeUs = -1;
                    } else {
                        // At 30 fps, a frame at 967000 for a target of 1000000 is shown, since the
                        // gap of 33000 is under 33333. Earlier frames are dropped with code 4, so
                        // the caller keeps calling.
                        render = currentTimeUs > timeUs || Math.abs(currentTimeUs - timeUs) < frameIntervalUs;
                        if (render) {
                            result = 3;
                            seekTimeUs = -1;
                        } else {
                            result = 4;
                        }
                    }
                    hasDecoded = true;
                    // Only one output buffer is handled per call; render true sends it to the
                    // surface.
                    codec.releaseOutputBuffer(outIndex, render);
                    done = false;
                    break;
                }
            }
            limit--;
        }
        return result;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Returns -1 below API 24, before init, or when the format has no color standard.
     */
    public int getColorStandard() {
        int standard = -1;
        if (Build.VERSION.SDK_INT >= 24 && format != null) {
            if (format.containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
                standard = format.getInteger(MediaFormat.KEY_COLOR_STANDARD);
            }
        }
        return standard;
    }

    public long getCurrentTimeUs() {
        return currentTimeUs;
    }

    public long getFrameIntervalUs() {
        return frameIntervalUs;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public long getMinSampleIntervalUs() {
        return minSampleIntervalUs;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Returns false after release, since the extractor is then null.
     */
    public boolean hasAudioTrack() {
        if (extractor == null) {
            return false;
        }
        boolean result = false;
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isDecoded() {
        return hasDecoded;
    }

    public boolean initFromFd(FileDescriptor source) {
        return initFromSource(source);
    }

    public boolean initFromPath(String source) {
        return initFromSource(source);
    }

    /**
     * For sync times [0, 2000000, 5000000], the interval is 2000000. A single entry can only come
     * from a -1 probe replaced by the duration, and then the whole duration is used. The extractor
     * is left at time 0.
     */
    public void computeFrameInterval() {
        if (minSampleIntervalUs > 0) {
            return;
        }

        List<Long> syncList = collectSyncTimes();
        if (syncList.isEmpty()) {
            return;
        }

        if (syncList.size() == 1 && durationUs > 0) {
            minSampleIntervalUs = durationUs;
            return;
        }

        minSampleIntervalUs = syncList.get(1) - syncList.get(0);
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }

    /**
     * Codec errors are logged, not thrown. Format, size and duration fields are kept.
     */
    public void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                Log.e(TAG, "release: code stop failed: " + e.getMessage());
            }

            try {
                codec.release();
                codec = null;
            } catch (Exception e) {
                Log.e(TAG, "release: code release failed: " + e.getMessage());
            }
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        currentTimeUs = 0;
        isCodecStarted = false;
    }

    /**
     * Flushing drops queued buffers so older frames don't appear after the seek. Storing
     * seekTimeUs makes the next decodeFrame for the same target decode instead of asking to seek
     * again.
     */
    public void seekToTime(long timeUs) {
        if (extractor != null) {
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        if (codec != null && isCodecStarted) {
            try {
                codec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        endOfStream = false;
        seekTimeUs = timeUs;
    }

    /**
     * Reads the format stored by init, so a successful init must come first. Any failure also
     * releases the extractor.
     */
    public boolean configureDecoder(Surface surface) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (TextUtils.isEmpty(mime)) {
            Log.e(TAG, "initInternal: Illegal mime type");
            release();
            return false;
        }

        try {
            codec = MediaCodec.createDecoderByType(mime);
        } catch (Exception e) {
            Log.e(TAG, "initInternal: codec create failed: " + e.getMessage());
            release();
            return false;
        }

        if (!configureCodec(codec, format, surface)) {
            release();
            return false;
        }

        bufferInfo = new MediaCodec.BufferInfo();
        return true;
    }
}
