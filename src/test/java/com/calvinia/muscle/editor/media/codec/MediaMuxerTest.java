/*
 * Checks that MediaMuxer keeps a video sample encoded before any audio and writes it to the file
 * once audio arrives. ShadowMediaCodec encoders for AVC and AAC copy each input unchanged to
 * output. Because of this, the file's bytes are exactly what was fed in: the video bytes first,
 * then the audio bytes.
 */
package com.calvinia.muscle.editor.media.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaMuxerTest {

    @Test
    public void videoEncodedBeforeTheAudioFormatIsWrittenOnceTheMuxerStarts() throws Exception {
        // The codec lambda copies each input buffer straight to output.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.mp4");
        MediaMuxer muxer = new MediaMuxer();
        assertTrue(muxer.open(output.getPath(), 64, 64, 30, 1000000, true, 0));

        // the encoder's input surface takes the frames GL draws; none are drawn here, so the key frame goes in as a buffer
        Field field = MediaMuxer.class.getDeclaredField("videoEncoder");
        field.setAccessible(true);
        // The private videoEncoder field is read by reflection so that a buffer can be queued on
        // it directly.
        MediaCodec videoEncoder = (MediaCodec) field.get(muxer);
        int index = videoEncoder.dequeueInputBuffer(0);
        videoEncoder.getInputBuffer(index).put(new byte[]{1, 2, 3, 4});
        videoEncoder.queueInputBuffer(index, 0, 4, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        // Both drains run before any audio is written, so the video sample has to be held until
        // audio arrives.
        muxer.drain();
        muxer.drain();
        muxer.writeAudio(new byte[]{9, 9}, 0);

        // The video bytes come first and the audio bytes follow, with nothing else in the file.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 9, 9}, Files.readAllBytes(output.toPath()));
    }
}
