/*
 * Runs face detection on frames fed one at a time and caches a temporary FaceLandmarks per
 * DetectManager frame index in a shared cache. Each frame is stripped to RGB and passed to the
 * geometry FaceDetector. When faces are found, their coordinates are divided by the frame size and
 * the faces are sorted by x before storing. Frames already cached are skipped, stop ends all
 * further detection, and isReady is satisfied either by setReady or by the cache reaching the
 * requested size.
 */
package com.calvinia.muscle.editor.landmark.detect;

import android.util.Log;

import com.calvinia.muscle.editor.detectdata.DetectManager;
import com.calvinia.muscle.editor.core.detectdata.cache.FrameCache;
import com.calvinia.muscle.editor.landmark.tracking.frame.FrameCallbacks;
import com.calvinia.muscle.editor.landmark.tracking.frame.FrameDetector;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.util.FaceArrays;

import java.util.Set;

public class FaceDetector implements FrameDetector {

    // 手动设置 表示缓存已准备完毕
    private boolean manualReady;

    /**
     * Volatile so that a stop from another thread is seen by detectFace.
     */
    private volatile boolean stopped = false;

    private final FrameCache<Long, FaceLandmarks> faces;

    public FaceDetector(FrameCache<Long, FaceLandmarks> faces) {
        this.faces = faces;
    }

    // RGBA 去掉 alpha 通道转为 RGB
    private byte[] packRgb(byte[] rgba, int w, int h) {
        byte[] ret = new byte[w * h * 3];
        int pos = 0;
        for (int i = 0; i < rgba.length / 4; i++) {
            if(i >= w * h){
                continue;
            }
            ret[pos++] = rgba[4 * i];
            ret[pos++] = rgba[4 * i + 1];
            ret[pos++] = rgba[4 * i + 2];
        }
        return ret;
    }

    @Override
    public boolean isReady(Set<Long> requiredTimes) {
        // Only the cache size is compared, not which frames are present.
        return manualReady || faces.size() >= requiredTimes.size();
    }

    @Override
    public void feedFrame(byte[] data, int width, int height, long timeUs) {
        // Always passes 0 as maxFaceCount.
        detectFace(data, width, height, timeUs, 0);
    }

    @Override
    public boolean hasFrameAt(long timeUs) {
        return faces.containsKey(DetectManager.timeToKey(timeUs));
    }

    /**
     * Synchronized so that two callers cannot detect and store the same frame at once.
     */
    public synchronized void detectFace(byte[] rgba, int w, int h, long timeUs, int maxFaceCount) {
        if (stopped) {
            return;
        }
        if (hasFrameAt(timeUs)) {
            return;
        }

        try {
            // Models are loaded on each call, and detectFaces gets 1 as its last argument.
            com.calvinia.muscle.editor.geometry.FaceDetector.loadFaceModels();
            float[] data = com.calvinia.muscle.editor.geometry.FaceDetector.detectFaces(packRgb(rgba, w, h), w, h, 1);

            if (data == null) {
                Log.d("FaceDetector", "detect: " + "未检测到人脸数据 " + timeUs);
                data = new float[1];
            }
            // A result longer than 10 floats is treated as holding faces; [0] and other short
            // results are stored unchanged.
            if (data.length > 10) {
                Log.d("FaceDetector", "detect: " + "检测到人脸数据  " + timeUs);
                FaceArrays.divideAllCoordinates(data, w, h);
                FaceArrays.sortFacesByX(data);
            } else {
                Log.d("FaceDetector", "detect: " + "未检测到人脸数据 " + timeUs);
            }

            FaceLandmarks faceLandmarks = new FaceLandmarks(data);
            faceLandmarks.isTemp = true;
            // 缓存到 timeUs 对应的帧
            long index = DetectManager.timeToKey(timeUs);
            faces.put(index, faceLandmarks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
    }

    public void setReady(boolean ready) {
        this.manualReady = ready;
    }

    @Override
    public void setCurrentTime(long timeUs) {
        FrameCallbacks.setCurrentTime(this, timeUs);
    }

    public void reset() {

    }

}
