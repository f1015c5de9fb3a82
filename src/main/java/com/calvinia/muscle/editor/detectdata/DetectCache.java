/*
 * Persists per-frame face, body and human-segment detections for one video in a database, and lays
 * out the on-disk folders for segment images and image results under the app files directory. A
 * key-value store remembers the cache version and the source path. loadDetectCache compares these
 * with the current source and wipes everything when they differ; otherwise it reads every stored
 * row back into maps handed to a callback on the main thread. Saves, reads and clears all run as
 * tasks on the database executor, not on the calling thread.
 */
package com.calvinia.muscle.editor.detectdata;

import com.prilaren.utils.FileUtils;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.landmark.model.ModelData;
import com.calvinia.muscle.editor.detect.room.DBExecutor;
import com.calvinia.muscle.editor.detect.room.entities.BodyEntity;
import com.calvinia.muscle.editor.detect.room.entities.FaceEntity;
import com.calvinia.muscle.editor.detect.room.entities.HumanSegmentEntity;
import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DetectCache {
    /**
     * Holds two entries, the version number and the path the database rows belong to;
     * loadDetectCache reads and rewrites both on every call.
     */
    private static final MMKV cacheStore = MMKV.mmkvWithID("detect_cache");

    /**
     * Root of every file this class writes; clearCache deletes the whole tree, so all the paths
     * below share its lifetime.
     */
    private static final String cacheRoot = App.appContext.getFilesDir() + File.separator + "detect_cache";
    public static final String videoDataDir = cacheRoot + File.separator + "video_data";// 视频
    private static final String normalDir = videoDataDir + File.separator + "normal";
    public static final String imageDataDir = cacheRoot + File.separator + "image_data";// 图片

    /**
     * 清除
     */
    public static void clearCache() {
        // Both steps run inside one executor task, so clearing the tables and deleting the files
        // happen together off the calling thread, and this method returns before either is done.
        DBExecutor.execute(db -> {
            db.clearAllTables();
            FileUtils.deleteFile(cacheRoot);
        });
    }

    /**
     * Removes only the face segment image folder, leaving the database rows and the other folders
     * in place.
     */
    public static void deleteFaceSegmentImages() {
        FileUtils.deleteFile(faceSegmentDir());
    }

    /**
     * The face number goes straight into the file name, e.g. face 2 gives image_data/acne2.jpg
     * under the cache root.
     */
    public static String acneImagePath(int face) {
        return imageDataDir + File.separator + "acne" + face + ".jpg";
    }

    public static String faceSegmentDir() {
        return normalDir + File.separator + "facesegment_imgs";
    }

    /**
     * Example: time 1000 and index 0 give facesegment_imgs/1000_0.png, so several faces at one
     * time get separate files.
     */
    public static String facePath(long time, int index) {
        return faceSegmentDir() + File.separator + time + "_" + index + ".png";
    }

    public static String humanSegmentDir() {
        return normalDir + File.separator + "humansegment_imgs";
    }

    /**
     * One file per time, e.g. time 1000 gives humansegment_imgs/1000.png.
     */
    public static String humanSegmentPath(long time) {
        return humanSegmentDir() + File.separator + time + ".png";
    }

    public static String mixedSegmentPath() {
        return imageDataDir + File.separator + "mixed_segment.jpg";
    }

    public static String segmentPath() {
        return imageDataDir + File.separator + "segment.jpg";
    }

    public static String skinPath() {
        return imageDataDir + File.separator + "skin.jpg";
    }

    /**
     * Receives the result of loadDetectCache; when loaded is false all three maps are null,
     * otherwise each map is keyed by the stored frame key.
     */
    public interface LoadCallback {
        void onLoaded(
                boolean loaded,
                Map<Long, FaceLandmarks> faceMap,
                Map<Long, BodyLandmarks> bodyMap,
                Map<Long, ModelData> humanSegmentMap
        );
    }

    /**
     * The entity is built on the calling thread and only the insert runs on the executor;
     * insertOrUpdate is used so a row already stored for the same key does not block the save.
     */
    public static void saveBody(long virtualTime, BodyLandmarks body) {
        BodyEntity entity = BodyEntity.by(virtualTime, body);
        DBExecutor.execute(db -> {
            db.bodyDao().insertOrUpdate(entity);
        });
    }

    public static void saveFace(long virtualTime, FaceLandmarks face) {
        FaceEntity entity = FaceEntity.by(virtualTime, face);
        DBExecutor.execute(db -> {
            db.faceDao().insertOrUpdate(entity);
        });
    }

    public static void saveHumanSegment(long virtualTime, ModelData humanSegmentData) {
        HumanSegmentEntity entity = HumanSegmentEntity.by(virtualTime, humanSegmentData);
        DBExecutor.execute(db -> {
            db.humanSegmentDao().insertOrUpdate(entity);
        });
    }

    /**
     * 加载检测缓存数据
     */
    public static void loadDetectCache(String videoPath, boolean isVideo, LoadCallback callback) {
        // If the store is null, the method asserts in debug builds and returns without ever
        // calling the callback.
        if (cacheStore == null) {
            DebugAssert.checkCondition(false);
            return;
        }

        int cacheVersion = cacheStore.decodeInt("detect_cache_version");
        String cachePath = cacheStore.decodeString("detect_cache_path", "");
        // Old rows are reused only when the stored version is 2 and the stored path equals
        // videoPath. Example: version 2 saved for a.mp4 and a request for b.mp4 clears the cache
        // and reports not loaded.
        boolean reused = (cacheVersion == 2) && Objects.equals(cachePath, videoPath);

        if (!reused) {
            // 清除旧缓存数据，然后使用新版本号
            clearCache();
        }

        // 设置新版本
        cacheStore.encode("detect_cache_version", 2);
        // Written whether or not the data was reused, so the next call with the same path reuses
        // whatever is saved from now on.
        cacheStore.encode("detect_cache_path", videoPath);

        // 导入数据
        if (!reused) {
            // The not-loaded answer is posted right away; it does not wait for the clearCache task
            // queued above.
            ThreadUtils.runOnMainThread(() -> callback.onLoaded(
                    false,
                    null,
                    null,
                    null
            ));
        } else {
            // Reads all three tables on the executor and converts each row back to its model type
            // before building the maps.
            DBExecutor.execute(db -> {
                Map<Long, FaceLandmarks> faceMap;
                Map<Long, BodyLandmarks> bodyMap;
                Map<Long, ModelData> humanSegmentMap;

                List<FaceEntity> faceList = db.faceDao().findAll();
                List<BodyEntity> bodyList = db.bodyDao().findAll();
                List<HumanSegmentEntity> humanSegmentList = db.humanSegmentDao().findAll();

                faceMap = new HashMap<>();
                bodyMap = new HashMap<>();
                humanSegmentMap = new HashMap<>();
                // Keys come from each row's time; if two rows had the same time, the later one in
                // the list replaces the earlier in the map.
                for (FaceEntity e : faceList) {
                    long time = e.time;
                    faceMap.put(time, e.toPTFace());
                }
                for (BodyEntity e : bodyList) {
                    long time = e.time;
                    bodyMap.put(time, e.toPTBody());
                }
                for (HumanSegmentEntity e : humanSegmentList) {
                    long time = e.time;
                    humanSegmentMap.put(time, e.toPTHumanSegment());
                }
                // Hands the filled maps to the main thread, so the callback can update caches
                // owned there.
                ThreadUtils.runOnMainThread(() -> callback.onLoaded(
                        true,
                        faceMap,
                        bodyMap,
                        humanSegmentMap
                ));
            });
        }

    }
}
