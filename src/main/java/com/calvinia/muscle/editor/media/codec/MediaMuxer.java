/*
 * Encodes H.264 video drawn onto an encoder input Surface, plus AAC audio from PCM when requested,
 * into one MP4 file. open creates the encoders and the Android muxer. Callers then draw frames
 * into getSurface() and call drain, and pass audio to writeAudio; both feed drainEncoder.
 * drainEncoder adds each track when its encoder reports its output format, starts the muxer only
 * once every expected track exists, and holds earlier samples in pending. release ends the video
 * stream, stops the muxer, frees everything and calls onDone only if the muxer had started.
 */
package com.calvinia.muscle.editor.media.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.calvinia.muscle.editor.manager.ExportController;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264 视频（输入 Surface）+ 可选 AAC 音频编码，写入 MP4
 */
public class MediaMuxer {

    /**
     * Called by release after the muxer stops and the codecs are freed; not called if the muxer
     * never started.
     */
    public interface MuxerListener {
        void onDone();
    }

    /**
     * Copy of one encoded buffer, held until the muxer starts. The copy is needed because
     * drainEncoder hands the codec's buffer back right away.
     */
    private static class Sample {
        final int track;
        final ByteBuffer data;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        Sample(int track, ByteBuffer from, MediaCodec.BufferInfo fromInfo) {
            this.track = track;
            // The caller has limited the source to exactly info.size bytes, so put copies the
            // whole sample and flip readies it for reading. The copy's offset is therefore 0.
            data = ByteBuffer.allocate(fromInfo.size);
            data.put(from).flip();
            info.set(0, fromInfo.size, fromInfo.presentationTimeUs, fromInfo.flags);
        }
    }

    /**
     * writeAudio also uses these to turn byte offsets into timestamps, so the PCM fed in must
     * match them.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;

    /**
     * Guards the muxer, the track indices, started, pending and info, which the audio and video
     * paths share.
     */
    private final Object lock = new Object();
    private android.media.MediaMuxer muxer;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private Surface surface;
    private MuxerListener listener;
    private int width;
    private int height;
    /**
     * -1 until the encoder reports its format and the track is added.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean hasAudio;
    private boolean started;
    // what an encoder gives before the muxer starts (it waits for both formats), written once it does
    private final List<Sample> pending = new ArrayList<>();
    /**
     * When false, writeAudio and drain do nothing; volatile so that a change made on another
     * thread is seen.
     */
    private volatile boolean active = true;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public boolean open(String path, int width, int height, int frameRate, int bitRate, boolean hasAudio, int rotation) {
        try {
            // Rounded down to a multiple of 16, e.g. 1080 becomes 67 * 16 = 1072. getWidth and
            // getHeight report the size actually encoded.
            this.width = width / 16 * 16;
            this.height = height / 16 * 16;
            this.hasAudio = hasAudio;
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            surface = videoEncoder.createInputSurface();
            videoEncoder.start();
            if (hasAudio) {
                MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();
            }
            muxer = new android.media.MediaMuxer(path, android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            ExportController.getInstance().setOutputPath(path);
            // MediaMuxer accepts the hint only before start, which happens later in drainEncoder.
            muxer.setOrientationHint(rotation);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Frees whatever was created before the failure; releaseCodecs checks each field for
            // null.
            releaseCodecs();
            return false;
        }
    }

    public void setListener(MuxerListener listener) {
        this.listener = listener;
    }

    public Surface getSurface() {
        return surface;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean writeAudio(byte[] pcm, long presentationTimeUs) {
        if (!active || audioEncoder == null) {
            return true;
        }
        int offset = 0;
        while (offset < pcm.length) {
            int index = audioEncoder.dequeueInputBuffer(10_000);
            if (index < 0) {
                // No input buffer came within 10 ms. Draining output lets the encoder free one
                // before the retry.
                drainEncoder(audioEncoder, false, false);
                continue;
            }
            ByteBuffer buffer = audioEncoder.getInputBuffer(index);
            buffer.clear();
            int size = Math.min(buffer.remaining(), pcm.length - offset);
            buffer.put(pcm, offset, size);
            // Bytes queued so far / (2 bytes * 2 channels) gives frames, which are then turned
            // into microseconds. For example, offset 8820 gives 2205 frames, and 2205 * 1,000,000
            // / 44100 = 50,000 us after presentationTimeUs.
            long pts = presentationTimeUs + offset / (2L * CHANNELS) * 1_000_000L / SAMPLE_RATE;
            audioEncoder.queueInputBuffer(index, 0, size, pts, 0);
            offset += size;
        }
        drainEncoder(audioEncoder, false, false);
        return true;
    }

    public void drain() {
        if (active && videoEncoder != null) {
            drainEncoder(videoEncoder, true, false);
        }
    }

    /**
     * Without endOfStream it returns as soon as nothing is ready. With it, it polls every 10 ms
     * until the end-of-stream buffer arrives.
     */
    private void drainEncoder(MediaCodec encoder, boolean video, boolean endOfStream) {
        synchronized (lock) {
            while (true) {
                int index = encoder.dequeueOutputBuffer(info, endOfStream ? 10_000 : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        return;
                    }
                    continue;
                }
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (video) {
                        videoTrack = muxer.addTrack(encoder.getOutputFormat());
                    } else {
                        audioTrack = muxer.addTrack(encoder.getOutputFormat());
                    }
                    // MediaMuxer takes no tracks after start, so it waits for video and, if
                    // requested, audio. Held samples are written first to keep their order.
                    if (!started && videoTrack >= 0 && (!hasAudio || audioTrack >= 0)) {
                        muxer.start();
                        started = true;
                        for (Sample sample : pending) {
                            muxer.writeSampleData(sample.track, sample.data, sample.info);
                        }
                        pending.clear();
                    }
                    continue;
                }
                if (index < 0) {
                    continue;
                }
                ByteBuffer data = encoder.getOutputBuffer(index);
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec config data is skipped because the format given to addTrack already
                // carries it; empty buffers are skipped too.
                if (!config && info.size > 0 && data != null) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    int track = video ? videoTrack : audioTrack;
                    if (started) {
                        muxer.writeSampleData(track, data, info);
                    } else {
                        pending.add(new Sample(track, data, info));
                    }
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * If muxer.stop throws, done stays false, so onDone is skipped while the codecs are still
     * released.
     */
    public void release() {
        boolean done = false;
        try {
            // an encoder that has given no output yet has none to drain
            if (videoEncoder != null && started) {
                videoEncoder.signalEndOfInputStream();
                drainEncoder(videoEncoder, true, true);
            }
            if (started) {
                muxer.stop();
                done = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        releaseCodecs();
        if (done && listener != null) {
            listener.onDone();
        }
    }

    /**
     * Each field is set to null after release, so a second call does nothing.
     */
    private void releaseCodecs() {
        if (videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            audioEncoder.release();
            audioEncoder = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (muxer != null) {
            try {
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            muxer = null;
        }
    }
}
