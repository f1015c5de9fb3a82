/*
 * Keeps in-memory per-frame caches of face, body, eye, human-segment and extra landmark data for
 * the current video, keyed by frame index rather than raw time. Times in microseconds become keys
 * through a shared frame rate that init sets, so every lookup and store for one video must use the
 * same rate. Face, body and human-segment entries evicted from their caches are written to the
 * database through DetectCache, so a later session can reload them. Ready flags and the last
 * analyzed time are public volatile fields written from detection callbacks on other threads.
 */
package com.calvinia.muscle.editor.detectdata;

import com.calvinia.muscle.editor.core.detectdata.cache.FrameCache;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.landmark.model.EyeLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.landmark.model.LandmarkSet;
import com.calvinia.muscle.editor.landmark.model.ModelData;

import java.util.Set;

public class DetectManager {
    // 每秒帧数
    public static int frameInterval = 24;
    public static int lastFrameInterval = 24;

    /**
     * Single-zero-element placeholders returned by the OrDefault getters so callers never receive
     * null.
     */
    private final static FaceLandmarks defaultFace = new FaceLandmarks(new float[]{0});
    private final static BodyLandmarks defaultBody = new BodyLandmarks(new float[]{0});
    private final static EyeLandmarks defaultSkin = new EyeLandmarks(new float[]{0});

    public static DetectManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Converts microseconds to a frame index: at 24 fps, 1_500_000 us is 1.5 s and gives key 36,
     * while 1_520_000 us gives 36.48, rounded to the same key 36, so times within half a frame
     * share a key.
     */
    public static long timeToKey(long time) {
        double timeFloat = time / 1_000_000d;
        return Math.round(timeFloat * frameInterval);
    }

    /**
     * Inverse of timeToKey: key 36 at 24 fps gives 1_500_000 us. Because both directions round,
     * the round trip returns the frame's own time rather than the original time.
     */
    public static long keyToTime(long key) {
        return Math.round((key / (double) frameInterval) * 1_000_000d);
    }

    private FrameCache<Long, FaceLandmarks> faces;
    private FrameCache<Long, BodyLandmarks> bodies;
    private FrameCache<Long, EyeLandmarks> skins;
    private FrameCache<Long, ModelData> humanSegments;
    /**
     * No eviction listener is attached to this cache or to the skin cache, so their evicted
     * entries are not saved.
     */
    private FrameCache<Long, LandmarkSet> extraData;// 外部还有其它点数据

    public volatile long lastTime;

    public volatile boolean faceReady, bodyReady, segmentReady, skinReady, humanReady;

    public long startTime;

    private DetectManager() {
    }

    /**
     * Each cache is null-checked because this can run before init has created them.
     */
    public void clearAll() {
        if (faces != null) {
            faces.clear();
        }
        if (bodies != null) {
            bodies.clear();
        }
        if (skins != null) {
            skins.clear();
        }
        if (humanSegments != null) {
            humanSegments.clear();
        }
        if (extraData != null) {
            extraData.clear();
        }
    }

    public FrameCache<Long, BodyLandmarks> getBodyCache() {
        return bodies;
    }

    /**
     * Call only after init; the caches are null until then and this would throw.
     */
    public Set<Long> getBodyKeys() {
        return bodies.keySet();
    }

    public FrameCache<Long, EyeLandmarks> getSkinCache() {
        return skins;
    }

    public FrameCache<Long, LandmarkSet> getExtraCache() {
        return extraData;
    }

    public FrameCache<Long, FaceLandmarks> getFaceCache() {
        return faces;
    }

    public Set<Long> getFaceKeys() {
        return faces.keySet();
    }

    public FrameCache<Long, ModelData> getHumanSegmentCache() {
        return humanSegments;
    }

    public Set<Long> getHumanSegmentKeys() {
        return humanSegments.keySet();
    }

    /**
     * time，单位：us
     */
    public BodyLandmarks getBodyAt(long time) {
        return getBodyByKey(timeToKey(time));
    }

    /**
     * Unlike the key-set getters, this returns null before init instead of throwing.
     */
    public BodyLandmarks getBodyByKey(long key) {
        return bodies != null ? bodies.get(key) : null;
    }

    public BodyLandmarks getBodyOrDefault(long time) {
        BodyLandmarks body = getBodyAt(time);
        return body != null ? body : defaultBody;
    }

    public FaceLandmarks getFaceAt(long time) {
        long frame = timeToKey(time);
        return faces != null ? faces.get(frame) : null;
    }

    public FaceLandmarks getFaceOrDefault(long time) {
        FaceLandmarks face = getFaceAt(time);
        return face != null ? face : defaultFace;
    }

    public ModelData getHumanSegmentAt(long time) {
        long frame = timeToKey(time);
        return humanSegments != null ? humanSegments.get(frame) : null;
    }

    /**
     * Replaces every cache with a new empty one and sets the rate used by all later key
     * conversions; the previous cache objects are simply dropped.
     */
    public void init(int frameInterval) {
        faces = new FrameCache<>(faceListener);
        bodies = new FrameCache<>(bodyListener);
        skins = new FrameCache<>();
        humanSegments = new FrameCache<>(humanListener);
        extraData = new FrameCache<>();

        DetectManager.frameInterval = frameInterval;
        lastFrameInterval = frameInterval;
        lastTime = 0;
        faceReady = false;
        bodyReady = false;
        humanReady = false;
        startTime = 0;
    }

    /**
     * Persists an evicted face entry under its frame key so DetectCache.loadDetectCache can bring
     * it back later.
     */
    private final FrameCache.EvictionListener<Long, FaceLandmarks> faceListener = new FrameCache.EvictionListener<Long, FaceLandmarks>() {
        @Override
        public void onEvict(Long key, FaceLandmarks data) {
            DetectCache.saveFace(key, data);
        }
    };

    private final FrameCache.EvictionListener<Long, BodyLandmarks> bodyListener = new FrameCache.EvictionListener<Long, BodyLandmarks>() {
        @Override
        public void onEvict(Long key, BodyLandmarks data) {
            DetectCache.saveBody(key, data);
        }
    };

    private final FrameCache.EvictionListener<Long, ModelData> humanListener = new FrameCache.EvictionListener<Long, ModelData>() {
        @Override
        public void onEvict(Long key, ModelData data) {
            DetectCache.saveHumanSegment(key, data);
        }
    };

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class loading makes
     * that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final DetectManager instance = new DetectManager();
    }
}
