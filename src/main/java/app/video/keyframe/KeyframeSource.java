/*
 * Extractor that never becomes usable: init always returns false, and the average gap is
 * Long.MAX_VALUE. A caller that checks init moves on to another extractor instead of extracting
 * here.
 */
package app.video.keyframe;

import java.util.List;

/**
 * 按 key 复用已保存的关键帧缩略图；没有保存的关键帧时不可用，由下一个提取器接手
 */
public class KeyframeSource implements Extractor {

    private final String key;

    public KeyframeSource(String key) {
        this.key = key;
    }

    @Override
    public boolean init(int thumbArea) {
        return false;
    }

    @Override
    public long getAvgKeyFrameGap() {
        return Long.MAX_VALUE;
    }

    @Override
    public void extractFrames(List<Result> results, long begin, long end, long gap, int step,
                              ExtractCallback callback) {
        // Reached only if init's false result was ignored; it fails at once and names the key in
        // the message.
        throw new IllegalStateException("no key frames for " + key);
    }

    @Override
    public void extractKeyFrames(List<KeyResult> results, long begin, long end, long gap, int step,
                                 KeyCallback callback) {
        throw new IllegalStateException("no key frames for " + key);
    }

    @Override
    public void release() {
    }
}
