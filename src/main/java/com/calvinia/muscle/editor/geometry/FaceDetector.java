/*
 * Runs native face detection on a raw image buffer and keeps only faces whose 106 landmarks all
 * lie inside a padded face box. loadFaceModels reads three asset blobs once, passes them to two
 * native init calls, and then resets tracks 0 and 1 on every call. detectFaces does not load
 * models itself. The public methods are static synchronized, so they share the class lock and the
 * native calls made through this class do not overlap.
 */
package com.calvinia.muscle.editor.geometry;

import android.graphics.PointF;
import android.graphics.RectF;

import com.prilaren.jni.facelib.FaceLibHelper;
import com.prilaren.utils.EncryptShaderUtil;
import com.calvinia.muscle.editor.util.FaceLandmarks;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    /**
     * Set only after both init calls in loadFaceModels, so later calls skip reading the assets and
     * go straight to the resets.
     */
    private static volatile boolean modelsLoaded;

    public static synchronized float[] detectFaces(
            byte[] bytes, int width, int height, int bytesPerRow) {

        // filterFaces treats the first value of this native result as the face count and rebuilds
        // the array around a new count.
        float[] result = FaceLibHelper.nativeProcessFaceV3(
                bytes, bytes.length, width, height, bytesPerRow, 512, 0, 0);
        return filterFaces(result, width, height);
    }

    private static boolean initFaceModel(byte[] track, byte[] alignment, int numThreads) {
        boolean result = FaceLibHelper.nativeInitV3(track, alignment, numThreads);
        return result;
    }

    public static synchronized void resetFaceModel(int track) {
        FaceLibHelper.nativeResetV3(track);
    }

    public static synchronized void loadFaceModels() {
        if (!modelsLoaded) {
            long time = System.currentTimeMillis();
            byte[] v3 = EncryptShaderUtil.instance.getBinFromAsset("ad/3ebcc9a.dat");

            byte[] tracknet = EncryptShaderUtil.instance.getBinFromAsset("ad/198ed3eab.dat");

            byte[] metisAndroidKey = EncryptShaderUtil.instance.getBinFromAsset("ad/44b637a72aeedb1d.dat");

            byte[] corrKey = new byte[1];

            long t = System.currentTimeMillis() - time;
            int i = t < 200 ? -1 : t == 200 ? 0 : 1;
            initFaceModel(v3, tracknet, 1);

            initFaceModel(metisAndroidKey, corrKey, 2);
            modelsLoaded = true;
        }
        // Runs on every call, not only the first, so calling loadFaceModels again still resets
        // tracks 0 and 1.
        resetFaceModel(0);
        resetFaceModel(1);
    }

    /**
     * Returns null for null input, and returns the input unchanged when the count is zero or
     * negative. Otherwise the output is the kept count followed by 4 box floats and 212 landmark
     * floats for each kept face, which is 216 floats per face. A face for which extractFace
     * returns false is dropped.
     */
    private static float[] filterFaces(float[] result, int w, int h) {
        if (result == null) return null;
        int faceCount = (int) result[0];
        if (faceCount <= 0) return result;
        float[] landmarks = new float[212];
        float[] faceRect = new float[4];
        List<Float> face = new ArrayList<>();
        float newFaceCount = 0;

        for (int i = 0; i < faceCount; i++) {
            if (FaceLandmarks.extractFace(result, i, landmarks, faceRect)) {
                RectF srcRect = new RectF(faceRect[0], faceRect[1], faceRect[2], faceRect[3]);

                // The box grows by a quarter of its width on each side, by 30% of its height above
                // and by 20% below, and is clamped to the image. Example: a box of 100,100,200,220
                // in a 220-wide image gives left 75, top 64, right min(220,225)=220 and bottom
                // 244.
                PointF dstLeftTop = new PointF(
                        Math.max(0f, srcRect.left - Math.abs(srcRect.width()) * 0.25f),
                        Math.max(0f, srcRect.top - Math.abs(srcRect.height()) * 0.3f));

                PointF dstRightBottom = new PointF(
                        Math.min(w, srcRect.right + Math.abs(srcRect.width()) * 0.25f),
                        Math.min(h, srcRect.bottom + Math.abs(srcRect.height()) * 0.2f));

                // 筛选人脸，只保留106个关键点全部落在扩展后人脸框内的数据
                boolean allIn = true;
                float left = dstLeftTop.x, top = dstLeftTop.y, right = dstRightBottom.x, bottom = dstRightBottom.y;
                for (int j = 0; j < 106; j++) {
                    float x = landmarks[j * 2];
                    float y = landmarks[j * 2 + 1];
                    if (x < left || x > right || y < top || y > bottom) {
                        allIn = false;
                        break;
                    }
                }

                if (allIn) {
                    for (int j = 0; j < faceRect.length; j++) {
                        face.add(faceRect[j]);
                    }
                    for (float f : landmarks) {
                        face.add(f);
                    }
                    ++newFaceCount;
                }
            }
        }
        // The kept count is inserted at the front only after the loop, because it isn't known
        // until every face has been tested.
        face.add(0, newFaceCount);
        float[] newResult = new float[face.size()];
        for (int i = 0; i < face.size(); ++i) {
            newResult[i] = face.get(i);
        }
        return newResult;
    }

}
