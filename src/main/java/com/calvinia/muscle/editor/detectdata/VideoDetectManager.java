/*
 * Runs per-frame detection for one video and feeds the results into DetectManager's shared caches.
 * initVideo opens the video source, reads the frame rate to set DetectManager's key rate, reloads
 * saved detections through DetectCache and builds one detector per result type over those caches;
 * startAnalyzer then runs a separate frame processor that fills the face and body caches. Progress
 * and completion from both the source and the processor reach a single Callback on the main
 * thread. Call order matters: crop and range before initVideo, setCallback and startAnalyzer after
 * it, and release before another initVideo.
 */
package com.calvinia.muscle.editor.detectdata;

import android.graphics.RectF;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.core.detectdata.cache.FrameCache;
import com.calvinia.muscle.editor.core.detectdata.cache.VideoSource;
import com.calvinia.muscle.editor.landmark.detect.BodyDetector;
import com.calvinia.muscle.editor.landmark.detect.BodySegmentDetector;
import com.calvinia.muscle.editor.landmark.detect.EyeDetector;
import com.calvinia.muscle.editor.landmark.detect.FaceDetector;
import com.calvinia.muscle.editor.landmark.detect.FaceSegmentDetector;
import com.calvinia.muscle.editor.landmark.detect.VideoFrameProcessor;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.landmark.model.EyeLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.landmark.model.LandmarkSet;
import com.calvinia.muscle.editor.landmark.model.ModelData;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.MediaUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.UriUtils;

import java.nio.ByteBuffer;

public class VideoDetectManager {
    public static VideoDetectManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Guards the public entry points; initVideo sets it and release clears it, and the listeners
     * check it so callbacks arriving after release do nothing.
     */
    private volatile boolean initialized = false;

    private Callback callback;
    private String videoPath;
    private VideoSource videoSource;
    /**
     * Volatile because the processor's finish callback can clear it from another thread.
     */
    private volatile VideoFrameProcessor videoAnalyzer;

    private FaceDetector faceDecoder;
    private BodyDetector bodyDecoder;
    private EyeDetector skinDecoder;
    private FaceSegmentDetector segmentDecoder;
    private BodySegmentDetector humanSegmentDecoder;

    /**
     * A normalized crop from 0 to 1 on both axes covers the whole frame; setCropRect copies into
     * this object instead of keeping the caller's.
     */
    private final RectF cropRect = new RectF(0, 0, 1, 1);
    /**
     * -1 means no range has been set; these values go to the source in initVideo and to the
     * processor in startAnalyzer.
     */
    public long startTime = -1, endTime = -1;

    private VideoDetectManager() {
    }

    /**
     * Delivers onReady on the main thread, calling directly when already there; the callback field
     * is read again inside the posted task, so a release in between suppresses it.
     */
    private void notifyVideoReady() {
        if (ThreadUtils.isMainThread()) {
            if (callback != null) {
                callback.onReady();
            }
        } else {
            ThreadUtils.runOnMainThread(() -> {
                if (callback != null) {
                    callback.onReady();
                }
            });
        }
    }

    private void releaseAnalyzer() {
        if (videoAnalyzer != null) {
            videoAnalyzer.stop();
            videoAnalyzer = null;
        }
    }

    private final VideoSource.VideoSourceListener sourceListener = new VideoSource.VideoSourceListener() {
        @Override
        public void onFrame(long time) {
            notifyFrame(time);
        }

        @Override
        public void onFinished() {
            if (!initialized) {
                return;
            }
            // Once the source has delivered all frames, readiness of the skin, face-segment and
            // human-segment results comes from each detector's own state rather than being set to
            // true.
            DetectManager.getInstance().skinReady = skinDecoder.isEnoughFrames();
            DetectManager.getInstance().segmentReady = segmentDecoder.isCacheReady();
            DetectManager.getInstance().humanReady = humanSegmentDecoder.isReady();
            notifyVideoReady();
        }
    };

    /**
     * The detector object is kept after removal and is stopped only in release.
     */
    public void releaseFaceDecoder() {
        if (!initialized) {
            return;
        }
        videoSource.removeDetector(faceDecoder);
    }

    public void releaseBodyDecoder() {
        if (!initialized) {
            return;
        }
        videoSource.removeDetector(bodyDecoder);
    }

    public void releaseHumanSegmentDecoder() {
        if (!initialized) {
            return;
        }
        videoSource.removeDetector(humanSegmentDecoder);
    }

    /**
     * Same main-thread dispatch as notifyVideoReady, used for per-frame progress.
     */
    public void notifyFrame(long time) {
        if (ThreadUtils.isMainThread()) {
            if (callback != null) {
                callback.onFrame(time);
            }
        } else {
            ThreadUtils.runOnMainThread(() -> {
                if (callback != null) {
                    callback.onFrame(time);
                }
            });
        }
    }

    /**
     * Returns a cached body for the frame key of time if present; otherwise runs the body detector
     * on this buffer and reads the cache again, so the result is null when no detector exists or
     * nothing was stored for that key.
     */
    public BodyLandmarks detectBodyFromBuffer(ByteBuffer buffer, int width, int height, long time) {
        BodyLandmarks body = DetectManager.getInstance().getBodyAt(time);
        if (body != null) {
            return body;
        }

        if (bodyDecoder != null) {
            bodyDecoder.addFrame(buffer, width, height, time);
            notifyFrame(time);
        }
        return DetectManager.getInstance().getBodyAt(time);
    }

    /**
     * Serves as the face provider for the segment and skin detectors, so they reuse a cached face
     * before face detection runs again.
     */
    private FaceLandmarks detectFaceFromBytes(final byte[] data, final int width, final int height, final long time) {
        FaceLandmarks face = DetectManager.getInstance().getFaceAt(time);
        if (face != null) {
            return face;
        }
        if (faceDecoder != null) {
            faceDecoder.detectFace(data, width, height, time, 0);
            notifyFrame(time);
        }
        return DetectManager.getInstance().getFaceAt(time);
    }

    public ModelData detectHumanSegmentFromBytes(byte[] bytes, int w, int h, long time) {
        ModelData data = DetectManager.getInstance().getHumanSegmentAt(time);
        if (data != null) {
            return data;
        }
        if (humanSegmentDecoder != null) {
            humanSegmentDecoder.detect(bytes, w, h, time);
            notifyFrame(time);
        }
        return DetectManager.getInstance().getHumanSegmentAt(time);
    }

    public void seek(long us) {
        if (videoSource != null) {
            videoSource.seek(us);
        }
    }

    public void setCropRect(RectF cropRect) {
        this.cropRect.set(cropRect);
    }

    public void setTimeRange(long start, long end) {
        this.startTime = start;
        this.endTime = end;
    }

    /**
     * Must follow initVideo, since videoSource is null until then and this would throw.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
        this.videoSource.setListener(sourceListener);
    }

    /**
     * Does nothing before initVideo or while a processor is already running; the processor writes
     * straight into the shared face and body caches.
     */
    public void startAnalyzer() {
        if (!initialized) {
            return;
        }
        if (videoAnalyzer != null) {
            return;
        }
        FrameCache<Long, FaceLandmarks> faceCache = DetectManager.getInstance().getFaceCache();
        FrameCache<Long, BodyLandmarks> bodyCache = DetectManager.getInstance().getBodyCache();

        videoAnalyzer = new VideoFrameProcessor(faceCache, bodyCache);
        videoAnalyzer.setListener(analyzerListener);
        // Local URIs are opened through Uri and everything else as a file path, the same choice
        // initVideo makes for the source.
        if (UriUtils.isLocalUri(videoPath)) {
            videoAnalyzer.setUriSource(Uri.parse(videoPath));
        } else {
            videoAnalyzer.setPathSource(videoPath);
        }
        videoAnalyzer.setRegion(cropRect);
        videoAnalyzer.start();
        // After start() the finish callback can run releaseAnalyzer and null the field, so the
        // field is read once into a local before the range is set.
        VideoFrameProcessor temp = videoAnalyzer;
        if (temp != null) {
            temp.setRange(startTime, endTime);
        }
    }

    /**
     * Clears the flag and callback first so listener calls arriving during teardown are ignored.
     * Detector references move to locals and the fields are nulled at once, while the stop and
     * release calls run in the background; if one throws, the ones after it are skipped and the
     * error is reported in debug builds.
     */
    public void release() {
        if (!initialized) {
            return;
        }
        initialized = false;
        callback = null;
        if (videoSource != null) {
            videoSource.release();
            videoSource = null;
        }

        releaseAnalyzer();

        DetectManager.getInstance().clearAll();

        final FaceDetector decoder0 = faceDecoder;
        final BodyDetector decoder1 = bodyDecoder;
        final FaceSegmentDetector decoder3 = segmentDecoder;
        final EyeDetector decoder2 = skinDecoder;
        final BodySegmentDetector decoder4 = humanSegmentDecoder;

        faceDecoder = null;
        bodyDecoder = null;
        segmentDecoder = null;
        skinDecoder = null;
        humanSegmentDecoder = null;

        ThreadUtils.runInBackground(() -> {
            try {
                decoder0.stop();
                decoder1.reset();
                decoder3.release();
                decoder2.release();
                decoder4.release();
            } catch (Throwable e) {
                DebugAssert.reportInDebug(e);
            }
        });
    }

    /**
     * 初始化视频
     */
    public void initVideo(String path, boolean isVideo) {
        Log.d("VideoDetectManager2", "initVideo: ");

        // A second initVideo without release asserts in debug builds and leaves the current state
        // unchanged.
        if (initialized) {
            DebugAssert.checkConditionWithMessage(false, VideoDetectManager.class.getName() + " 初始化失败");
            return;
        }
        initialized = true;

        videoPath = path;

        if (UriUtils.isLocalUri(path)) {
            this.videoSource = new VideoSource(Uri.parse(path));
        } else {
            this.videoSource = new VideoSource(path);
        }
        videoSource.setCropRect(cropRect);
        // The range goes in as primitive values, so setTimeRange calls after this point do not
        // reach the source.
        videoSource.setTimeRange(startTime, endTime);

        videoSource.start();

        // 读取帧率
        int frameRate = 30;
        try {
            MediaExtractor mme = new MediaExtractor();
            if (UriUtils.isLocalUri(path)) {
                Uri uri = Uri.parse(path);
                ParcelFileDescriptor pfdesc = MediaUtils.openFileDescriptor(App.appContext, uri);
                mme.setDataSource(pfdesc.getFileDescriptor());
                pfdesc.close();
            } else {
                mme.setDataSource(path);
            }

            // findVideoTrackIndex picks the track whose format supplies the frame-rate value read
            // below.
            int audioIndex = MediaUtils.findVideoTrackIndex(mme);
            mme.selectTrack(audioIndex);
            MediaFormat audioFormat = mme.getTrackFormat(audioIndex);

            frameRate = audioFormat.getInteger("frame-rate");
            mme.release();
        } catch (Exception e) {
        }
        DetectManager.getInstance().startTime = startTime;
        // Resets all DetectManager caches and sets the key rate to this video's frame rate, so
        // frame keys line up with this video's frames.
        DetectManager.getInstance().init(frameRate);

        final FrameCache<Long, FaceLandmarks> faceCache = DetectManager.getInstance().getFaceCache();
        final FrameCache<Long, BodyLandmarks> bodyCache = DetectManager.getInstance().getBodyCache();
        final FrameCache<Long, EyeLandmarks> skinCache = DetectManager.getInstance().getSkinCache();
        final FrameCache<Long, ModelData> segmentCache = DetectManager.getInstance().getHumanSegmentCache();
        final FrameCache<Long, LandmarkSet> extraDataCache = DetectManager.getInstance().getExtraCache();

        // The load callback runs later on the main thread and merges the saved maps into the new
        // caches only when the data was reused and this manager has not been released in the
        // meantime.
        DetectCache.loadDetectCache(
                path,
                isVideo,
                (loaded, faceMap, bodyMap, humanSegmentMap) -> {
                    if (!initialized || !loaded) return;
                    faceCache.putAll(faceMap);
                    bodyCache.putAll(bodyMap);
                    segmentCache.putAll(humanSegmentMap);
                }
        );

        // 人脸
        this.faceDecoder = new FaceDetector(faceCache);

        // 人体
        this.bodyDecoder = new BodyDetector(bodyCache);

        // 分割
        this.segmentDecoder = new FaceSegmentDetector(extraDataCache);
        // Both this detector and the skin detector get faces through detectFaceFromBytes, so they
        // share the face cache and the face detector.
        segmentDecoder.setProvider(this::detectFaceFromBytes);

        // 肤色
        this.skinDecoder = new EyeDetector(skinCache);
        skinDecoder.setFaceSupplier(this::detectFaceFromBytes);

        // 人体分割
        this.humanSegmentDecoder = new BodySegmentDetector(segmentCache);
    }

    /**
     * Forwards each analyzed time to the callback and records it as DetectManager.lastTime.
     */
    private final VideoFrameProcessor.Callback analyzerListener = new VideoFrameProcessor.Callback() {
        @Override
        public void onFrame(long time) {
            notifyFrame(time);
            DetectManager.getInstance().lastTime = time;
        }

        @Override
        public void onFinished() {
            // At the end of the video, face and body are marked ready both in DetectManager and on
            // the detectors, and the processor is discarded before onReady is sent.
            if (!initialized) return;
            DetectManager.getInstance().faceReady = true;
            DetectManager.getInstance().bodyReady = true;
            releaseAnalyzer();
            if (faceDecoder != null) {
                faceDecoder.setReady(true);
            }
            if (bodyDecoder != null) {
                bodyDecoder.setReady(true);
            }
            notifyVideoReady();
        }
    };

    public interface Callback {
        void onReady();

        void onFrame(long time);
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final VideoDetectManager instance = new VideoDetectManager();
    }
}
