/*
 * Runs pose detection on single frames fed in on demand and stores the results in a shared body
 * cache keyed by DetectManager frame index, filling the gaps to neighbouring key frames by linear
 * interpolation. feedFrame resizes each RGBA frame to the pose model's input size, copies it into
 * a direct buffer and passes it to addFrame. addFrame detects, stores a temporary key frame and
 * rewrites the temporary entries around it. hasFrameAt lets the caller skip frames that a recent
 * earlier key frame already covers, judged against the playback time given through setCurrentTime.
 * isReady only reports the flag set through setReady.
 */
package com.calvinia.muscle.editor.landmark.detect;

import com.calvinia.muscle.editor.detect.PoseDetector;
import com.calvinia.muscle.editor.detectdata.DetectManager;
import com.calvinia.muscle.editor.core.detectdata.cache.FrameCache;
import com.calvinia.muscle.editor.landmark.tracking.frame.FrameDetector;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.FaceArrays;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BodyDetector implements FrameDetector {

    /**
     * Latest playback time from setCurrentTime, in microseconds; hasFrameAt converts it to a frame
     * index.
     */
    private long currentTime;
    // 外部设置已缓存完毕
    private boolean ready = false;

    /**
     * Cache shared with the caller; entries written here are marked isTemp, and entries with
     * isTemp false are never overwritten by this class.
     */
    private final FrameCache<Long, BodyLandmarks> bodies;

    public BodyDetector(FrameCache<Long, BodyLandmarks> bodies) {
        this.bodies = bodies;
    }

    /**
     * Walks back up to lastFrameInterval*1.5 frames and returns the oldest temporary key frame
     * found before reaching a fixed entry, or index itself if there is none. For example, with
     * lastFrameInterval 4 the loop checks index-1 down to index-5; empty slots are passed over,
     * and the walk stops early at time 0.
     */
    private long findPreviousKeyFrame(long index) {
        long frame = index;
        for (int i = 1; i < DetectManager.lastFrameInterval * 1.5; i++) {
            long time = index - i;
            if (time < 0) {
                break;
            }
            BodyLandmarks data = bodies.get(time);
            if (data != null) {
                // A fixed (non-temporary) entry ends the search, so interpolation never reaches
                // back past it.
                if (!data.isTemp) {
                    break;
                }
                if (data.isKeyFrame) {
                    frame = time;
                }
            }
        }
        return frame;
    }

    /**
     * Looks forward over the same window and returns the farthest key frame found, temporary or
     * not, or index if there is none; it does not stop at fixed entries or gaps.
     */
    private long findNextKeyFrame(long index) {
        long frameIndex = index;
        for (int i = 1; i < DetectManager.lastFrameInterval * 1.5; i++) {
            long time = index + i;
            BodyLandmarks data = bodies.get(time);
            if (data != null && data.isKeyFrame) {
                frameIndex = time;
            }
        }
        return frameIndex;
    }

    @Override
    public boolean isReady(Set<Long> requiredTimes) {
        return ready;
    }

    @Override
    public void feedFrame(byte[] rgba, int w, int h, long timeUs) {
        try {
            // The model width is read from PoseDetector.getHeight() and the height from
            // getWidth(); addFrame reads them the same way, and its size check depends on the two
            // agreeing.
            int width = PoseDetector.getHeight();
            int height = PoseDetector.getWidth();
            if (w != width || h != height) {
                Mat mat = new Mat(h, w, CvType.CV_8UC4);
                mat.put(0, 0, rgba);
                // Resizes in place to the model size, so the byte copy below yields exactly
                // width*height*4 bytes.
                Imgproc.resize(mat, mat, new Size(width, height));
                rgba = new byte[width * height * 4];
                mat.get(0, 0, rgba);
            }
            // PoseDetector.detectFloats receives a direct buffer in native byte order; if rgba is
            // larger than the buffer, put throws and the exception goes to
            // DebugAssert.reportInDebug.
            ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            buffer.put(rgba);
            addFrame(buffer, width, height, timeUs);
        } catch (Exception e) {
            DebugAssert.reportInDebug(e);
        }
    }

    /**
     * Returns true when the exact frame is cached. It also returns true when the nearest earlier
     * cached frame is fewer than lastFrameInterval frames back and the frame lies before the
     * playback frame minus a tenth of frameInterval. Example: cached 20, frame 23,
     * lastFrameInterval 5, playback frame 40, frameInterval 2 gives true; frame 25 gives false
     * because the gap is 5.
     */
    @Override
    public boolean hasFrameAt(long timeUs) {
        long currentFrameIndex = DetectManager.timeToKey(timeUs);
        if (bodies.containsKey(currentFrameIndex)) {
            return true;
        }
        long lastFrameIndex = -1L;
        // Linear scan over every key for the largest index below the current one.
        for (Long i : bodies.keySet()) {
            if (i > lastFrameIndex && i < currentFrameIndex) {
                lastFrameIndex = i;
            }
        }
        if (lastFrameIndex < 0) {
            return false;
        }
        if (currentFrameIndex - lastFrameIndex >= DetectManager.lastFrameInterval) {
            return false;
        }
        // Unless the frame is cached exactly, a frame at or past the playback frame minus the
        // margin is reported as missing, so it gets detected.
        if (currentFrameIndex >= DetectManager.timeToKey(currentTime) - DetectManager.frameInterval * 0.1) {
            return false;
        }
        return true;
    }

    public void reset() {

    }

    @Override
    public void setCurrentTime(long t) {
        this.currentTime = t;
    }

    /**
     * Synchronized so that the detection and the cache rewrites around one key frame do not
     * interleave with another call; a time whose frame index is already cached is not detected
     * twice.
     */
    public synchronized void addFrame(ByteBuffer buffer, int w, int h, long timeUs) {
        if (bodies.containsKey(DetectManager.timeToKey(timeUs))) {
            return;
        }

        int currentWidth = PoseDetector.getHeight();
        int currentHeight = PoseDetector.getWidth();
        DebugAssert.checkConditionWithMessage(w == currentWidth && h == currentHeight, "宽高有误");
        float[] data = PoseDetector.detectFloats(buffer, currentWidth, currentHeight);
        // A failed or empty detection becomes [0], a record of zero people that BodyLandmarks
        // accepts.
        if (data == null || data.length <= 0) {
            data = new float[1];
        }
        // Coordinates from index 1 onward are passed to FaceArrays.divideCoordinates with the
        // model size; the count at index 0 is excluded.
        FaceArrays.divideCoordinates(data, 1, data.length - 1, currentWidth, currentHeight);
        BodyLandmarks keyFrame = new BodyLandmarks(data);
        keyFrame.isTemp = true;
        keyFrame.isKeyFrame = true;
        long index = DetectManager.timeToKey(timeUs);
        bodies.put(index, keyFrame);

        // Fills the frames between the previous temporary key frame and this one. Example:
        // previous 10, index 14 gives frame 12 the ratio 2/4 = 0.5. Fixed entries are kept;
        // temporary ones, including any temporary key frame in between, are replaced.
        long lastKeyFrameIndex = findPreviousKeyFrame(index);
        if (lastKeyFrameIndex != index) {
            BodyLandmarks lastKeyFrame = bodies.get(lastKeyFrameIndex);
            for (long i = lastKeyFrameIndex + 1; i < index; i++) {
                float ratio = (float) (i - lastKeyFrameIndex) / (index - lastKeyFrameIndex);
                BodyLandmarks frameData = BodyLandmarks.interpolate(lastKeyFrame, keyFrame, ratio);
                frameData.isTemp = true;
                frameData.isKeyFrame = false;
                if (bodies.get(i) == null || bodies.get(i).isTemp) {
                    bodies.put(i, frameData);
                }
            }
        }
        // Same fill toward the farthest key frame ahead, found by findNextKeyFrame.
        long nextKeyFrameIndex = findNextKeyFrame(index);
        if (nextKeyFrameIndex != index) {
            BodyLandmarks nextKeyFrame = bodies.get(nextKeyFrameIndex);
            for (long i = index + 1; i < nextKeyFrameIndex; i++) {
                float ratio = (float) (i - index) / (nextKeyFrameIndex - index);
                BodyLandmarks frameData = BodyLandmarks.interpolate(keyFrame, nextKeyFrame, ratio);
                frameData.isTemp = true;
                frameData.isKeyFrame = false;
                if (bodies.get(i) == null || bodies.get(i).isTemp) {
                    bodies.put(i, frameData);
                }
            }
        }
    }

    /**
     * Set by the caller once the cache is complete; isReady returns this value.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
