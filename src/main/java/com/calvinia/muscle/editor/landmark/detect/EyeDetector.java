/*
 * Detects iris landmarks frame by frame and caches one EyeLandmarks per DetectManager frame index.
 * Each fed frame first needs face landmarks from the FaceSupplier. Their points are scaled to
 * pixels and passed with the RGBA bytes to the native IrisHelper, and the results are divided by
 * the frame size before storing. setFaceSupplier must be called before feedFrame. release disposes
 * the native helper once, and frames fed after that are ignored.
 */
package com.calvinia.muscle.editor.landmark.detect;

import android.util.Log;

import com.prilaren.jni.facelib.IrisHelper;
import com.calvinia.muscle.editor.detectdata.DetectManager;
import com.calvinia.muscle.editor.core.detectdata.cache.FrameCache;
import com.calvinia.muscle.editor.landmark.tracking.frame.FrameCallbacks;
import com.calvinia.muscle.editor.landmark.tracking.frame.FrameDetector;
import com.calvinia.muscle.editor.landmark.model.EyeLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;

import image.pixel.PixelFormat;

import java.util.Set;

// 瞳孔检测依赖于FaceData 需要等FaceData计算完成
public class EyeDetector implements FrameDetector {

    /**
     * Result of the most recent isReady call, returned by isEnoughFrames.
     */
    private boolean enoughFrames = false;

    /**
     * Volatile so that feedFrame sees a release made from another thread.
     */
    private volatile boolean released = false;

    private FaceSupplier faceSupplier;

    private final FrameCache<Long, EyeLandmarks> irisData;

    public EyeDetector(FrameCache<Long, EyeLandmarks> irisData) {
        this.irisData = irisData;
    }

    private void storeResult(long timeUs, EyeLandmarks eyeLandmarks) {
        long index = DetectManager.timeToKey(timeUs);
        irisData.put(index, eyeLandmarks);
    }

    private int getCount() {
        return irisData.size();
    }

    /**
     * Shares the instance lock with feedFrame, so disposal waits for a frame in progress; any
     * Throwable from the native side is printed rather than thrown.
     */
    private synchronized void releaseIris() {
        try {
            IrisHelper.dispose();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isReady(Set<Long> requiredTimes) {
        // Ready once the cache holds at least as many entries as there are requested times; the
        // cached keys are not compared with requiredTimes.
        enoughFrames = getCount() >= requiredTimes.size();
        return enoughFrames;
    }

    @Override
    public synchronized void feedFrame(byte[] rgba, int w, int h, long timeUs) {
        try {
            if (released) return;
            if (hasFrameAt(timeUs)) return;

            FaceLandmarks faceData = faceSupplier.supplyFace(rgba, w, h, timeUs);
            if (faceData == null) {
                Log.d("EyepupilDetector", "detect: 未缓存人脸数据");
                return;
            }

            // init runs on every frame before processing.
            IrisHelper.init();
            float[] result = IrisHelper.nativeProcessIris(faceData.scale(w, h), rgba, rgba.length, w, h, PixelFormat.PIXEL_RGBA.getValue(), 0);
            // A missing or empty result becomes [0], the zero-face record that EyeLandmarks
            // accepts.
            if (result != null && result.length > 0) {
                normalizeIris(result, w, h);
            } else {
                result = new float[1];
            }

            EyeLandmarks eyeData = new EyeLandmarks(result);
            storeResult(timeUs, eyeData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasFrameAt(long timeUs) {
        return irisData.containsKey(DetectManager.timeToKey(timeUs));
    }

    public boolean isEnoughFrames() {
        return enoughFrames;
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;

        releaseIris();
    }

    @Override
    public void setCurrentTime(long timeUs) {
        FrameCallbacks.setCurrentTime(this, timeUs);
    }

    public void setFaceSupplier(FaceSupplier supplier) {
        this.faceSupplier = supplier;
    }

    /*规格化虹膜关键点*/
    private void normalizeIris(float[] pts, int w, int h) {
        // Starts at 1 to skip the face count, then divides each x by w and each y by h; the layout
        // n*80+1 has odd length, so pts[i+1] stays in range.
        for (int i = 1; i < pts.length; i += 2) {
            pts[i] /= w;
            pts[i + 1] /= h;
        }
    }

    public interface FaceSupplier {
        FaceLandmarks supplyFace(byte[] rgba, int w, int h, long timeUs);
    }
}
