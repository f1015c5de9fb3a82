/*
 * Contract for thumbnail sources of a video. init sizes thumbnails for a pixel area and reports
 * whether the source is usable. The two extract methods walk [begin, end), append results to the
 * caller's list and announce new entries by start index and count. release frees resources.
 * Callbacks let the caller stop the walk, skip positions it already has and learn when key frame
 * extraction is finished.
 */
package app.video.keyframe;

import android.graphics.Bitmap;

import java.util.List;

/**
 * 缩略图提取器
 */
public interface Extractor {

    /**
     * @param thumbArea 缩略图面积（像素）
     * @return 是否可用
     */
    boolean init(int thumbArea);

    long getAvgKeyFrameGap();

    /**
     * 按间隔精确提取 [begin, end) 内的帧，每提取一帧追加到 results 并回调
     */
    void extractFrames(List<Result> results, long begin, long end, long gap, int step, ExtractCallback callback);

    /**
     * 只提取 [begin, end) 内的关键帧
     */
    void extractKeyFrames(List<KeyResult> results, long begin, long end, long gap, int step, KeyCallback callback);

    void release();

    interface Callback {
        boolean isStopped();
    }

    interface ExtractCallback extends Callback {
        /**
         * @return true 已有该位置的缩略图，跳过提取
         */
        boolean onExtractKey(long key, boolean hasKey, long value);

        void onAvailable2(List<Result> results, int from, int size);
    }

    interface KeyCallback extends Callback {
        /**
         * @return true 已有该关键帧的缩略图，跳过解码
         */
        boolean extractKey(boolean hasEntry, long realTime);

        void onAvailable3(KeyResult result);

        void onKeyAvailable(List<KeyResult> results, int from, int size, boolean finished);

        boolean isKeyOnly();
    }

    class Result {
        public long position;
        public long time;
        public Bitmap bitmap;
        public float tag;
    }

    class KeyResult {
        public long time;
        public Bitmap bitmap;
        public float tag;
    }
}
