/*
 * Thumbnail extractor backed by MediaMetadataRetriever. init opens the source (an asset, a content
 * or file URI, or a plain path) and derives a thumbnail size that keeps the video's aspect ratio.
 * The extract methods step through time and fetch frames scaled to that size, and release frees
 * the retriever. init must succeed before extracting, because the retriever is null otherwise.
 * Calling init again releases the old retriever first.
 */
package app.video.keyframe;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.prilaren.utils.AppContext;

import java.util.List;

import app.media.util.AssetFileManager;
import app.media.util.UriUtils;
import image.format.MediaSource;

/**
 * 用 MediaMetadataRetriever 从 {@link MediaSource} 提取缩略图
 */
public class MediaSourceExtractor implements Extractor {

    /**
     * Returned when fewer than two key frame times are known to average.
     */
    private static final long DEFAULT_KEY_GAP = 1_000_000L;

    private final MediaSource source;
    private MediaMetadataRetriever retriever;
    private int thumbWidth;
    private int thumbHeight;

    public MediaSourceExtractor(MediaSource source) {
        this.source = source;
    }

    @Override
    public boolean init(int thumbArea) {
        release();
        retriever = new MediaMetadataRetriever();
        try {
            // Type 1 is opened through an asset descriptor, using its start offset and length,
            // because an asset can sit inside a larger file.
            if (source.type == 1) {
                AssetFileDescriptor afd = AssetFileManager.instance.openAssetFd(source.path);
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else if (UriUtils.isContentOrFileUri(source.path)) {
                retriever.setDataSource(AppContext.context, Uri.parse(source.path));
            } else {
                retriever.setDataSource(source.path);
            }
            int width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Missing or unreadable dimensions fall back to a square aspect.
            if (width <= 0 || height <= 0) {
                width = height = 1;
            }
            float aspect = width / (float) height;
            // Solves width times height equals area with width over height equal to aspect. For
            // example, area 10000 and a 1920x1080 video (aspect about 1.778) give width = (int)
            // sqrt(17778) = 133 and height = (int) (133 / 1.778) = 74.
            thumbWidth = Math.max(1, (int) Math.sqrt(thumbArea * aspect));
            thumbHeight = Math.max(1, (int) (thumbWidth / aspect));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            release();
            return false;
        }
    }

    /**
     * Null or non-numeric metadata becomes 0, which init treats as an unknown size.
     */
    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public long getAvgKeyFrameGap() {
        // The average spacing is (last - first) / (count - 1), using only the end entries. For
        // example, times 0, 2000000 and 4000000 give 2000000.
        List<Long> keys = KeyFrameTimesManager.instance.getKeyFrameTimes(source);
        if (keys.size() < 2) {
            return DEFAULT_KEY_GAP;
        }
        return (keys.get(keys.size() - 1) - keys.get(0)) / (keys.size() - 1);
    }

    private Bitmap frameAt(long timeUs, int option) {
        Bitmap frame = retriever.getScaledFrameAtTime(timeUs, option, thumbWidth, thumbHeight);
        // Frames in any other pixel config are copied to ARGB_8888 and the original is recycled,
        // so callers get one config; null frames pass through unchanged.
        if (frame != null && frame.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap copy = frame.copy(Bitmap.Config.ARGB_8888, false);
            frame.recycle();
            frame = copy;
        }
        return frame;
    }

    @Override
    public void extractFrames(List<Result> results, long begin, long end, long gap, int step,
                              ExtractCallback callback) {
        // Advances by gap * step, and isStopped is checked before each frame. For example, begin
        // 0, end 5000000, gap 1000000 and step 2 visit 0, 2000000 and 4000000. gap * step must be
        // positive, or t never moves forward.
        for (long t = begin; t < end && !callback.isStopped(); t += gap * step) {
            // Returning true skips a time the caller already has. Here hasKey is always false, and
            // both key and value are the time itself.
            if (callback.onExtractKey(t, false, t)) {
                continue;
            }
            Result result = new Result();
            result.position = t;
            result.time = t;
            result.bitmap = frameAt(t, MediaMetadataRetriever.OPTION_CLOSEST);
            result.tag = source.frameScale;
            results.add(result);
            // Announces only the entry just appended, by its index with a count of one.
            callback.onAvailable2(results, results.size() - 1, 1);
        }
    }

    @Override
    public void extractKeyFrames(List<KeyResult> results, long begin, long end, long gap, int step,
                                 KeyCallback callback) {
        for (long t = begin; t < end && !callback.isStopped(); t += gap * step) {
            if (callback.extractKey(false, t)) {
                continue;
            }
            KeyResult result = new KeyResult();
            result.time = t;
            // CLOSEST_SYNC takes the sync frame nearest to t, so the picture can come from near t
            // while time still records the requested t.
            result.bitmap = frameAt(t, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            result.tag = source.frameScale;
            results.add(result);
            // finished is true when the next step would reach end. For example, begin 0, end 3000
            // and gap * step 1000 mark the entry at 2000. It stays false if the walk stops early
            // or the last position was skipped.
            callback.onKeyAvailable(results, results.size() - 1, 1, t + gap * step >= end);
        }
    }

    @Override
    public void release() {
        // Nulls the field after releasing, so a second call does nothing; errors from release are
        // only logged.
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            retriever = null;
        }
    }
}
