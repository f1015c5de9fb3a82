/*
 * Static helpers that turn stored detection results into point arrays for rendering. The face
 * getters fetch landmarks for a timestamp from the DetectManager singleton, falling back to the
 * nearest cached face key within a time window. The face results are normalized and capped at the
 * configured face count. The array helpers share one flat layout: index 0 holds the face count,
 * followed by x,y pairs, with 216 floats per face. They reorder faces by x, or map pixel
 * coordinates into the -1..1 range with y flipped, either over the full surface or inside a
 * sub-rectangle.
 */
package com.calvinia.muscle.editor.detectdata;

import android.graphics.Rect;
import android.util.Size;

import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.util.FaceArrays;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class DetectPointUtils {
    /**
     * The longer side becomes 720 and the other keeps the aspect ratio, e.g. 1920x1080 gives
     * 720x405 and a square gives 720x720; a 90 or 270 rotation then swaps the two.
     */
    public static Size computePreviewSize(int width, int height, int rotation) {
        int previewWidth, previewHeight;
        if (width > height){
            previewWidth = 720;
            previewHeight = (int) (previewWidth / (width / (float) height));
        }else{
            previewHeight = 720;
            previewWidth = (int) (previewHeight * (width / (float) height));
        }
        if (rotation == 90 || rotation == 270){
            int temp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = temp;
        }
        return new Size(previewWidth, previewHeight);
    }

    /**
     * Returns null when the manager has no body for this time.
     */
    public static float[] getBodyPoints(long realTime) {
        BodyLandmarks body = DetectManager.getInstance().getBodyAt(realTime);
        if (body != null) {
            return body.scale(1, 1);
        }
        return null;
    }

    /**
     * Returns null for an empty set. When both neighbours are equally far, the upper key wins
     * because the comparison is strict, e.g. keys {10,20} with target 15 give 20.
     */
    public static Long findNearestKey(Set<Long> keys, long target) {
        TreeSet<Long> sortedKeys = new TreeSet<>(keys);

        // 使用 floor 和 ceiling 方法找到最接近的键
        Long lowerNearbyKey = sortedKeys.floor(target);  // 小于等于目标键的最大键
        Long upperNearbyKey = sortedKeys.ceiling(target); // 大于等于目标键的最小键

        // 判断哪个键更接近目标键
        Long nearestKey;
        if (lowerNearbyKey == null) {
            nearestKey = upperNearbyKey;
        } else if (upperNearbyKey == null) {
            nearestKey = lowerNearbyKey;
        } else {
            if ((float)Math.abs(target - lowerNearbyKey) < (float)Math.abs(target - upperNearbyKey)) {
                nearestKey = lowerNearbyKey;
            } else {
                nearestKey = upperNearbyKey;
            }
        }
        return nearestKey;
    }

    public static float[] getFacePoints(long time) {
        FaceLandmarks face = DetectManager.getInstance().getFaceAt(time);
        if (face != null) {
            return FaceArrays.truncateFaces(face.normalize(), getDetectSize());
        }
        return null;
    }

    /**
     * Tries an exact lookup first. Otherwise it converts the time to a key, finds the closest
     * stored face key and accepts that cache entry only if its time is less than 500000 away from
     * the requested time.
     */
    public static float[] getFacePointsNearby(long time) {
        FaceLandmarks face = DetectManager.getInstance().getFaceAt(time);
        if (face == null){
            Set<Long> faceKeys = DetectManager.getInstance().getFaceKeys();
            Long nearBy = findNearestKey(faceKeys, DetectManager.timeToKey(time));
            if (nearBy != null && Math.abs(DetectManager.keyToTime(nearBy) - time) < 500000L) {
                face = DetectManager.getInstance().getFaceCache().get(nearBy);
            }
        }
        if (face != null) {
            return FaceArrays.truncateFaces(face.normalize(), getDetectSize());
        }
        return null;
    }

    /**
     * Maximum number of faces passed on to truncateFaces by both face getters.
     */
    public static int getDetectSize() {
        return CustomDataSettings.maxFace;
    }

    /**
     * face从左到右排序
     */
    public static float[] sortFacePoints(float[] points) {
        final int oneFaceSize = 216;
        // With the header float, a length of 1+216n still divides to n faces.
        final int totalFaceCount = points.length / oneFaceSize;
        if (totalFaceCount < 2) {
            return points;
        }
        int[] facesOffset = new int[totalFaceCount];
        Arrays.fill(facesOffset, -1);
        // Insertion sort over face offsets, keyed on each face's first x value. The slot shifted
        // off the end is always still -1, because only i entries are filled. Equal x values keep
        // their input order.
        for (int i = 0; i < totalFaceCount; i++) {
            int faceOffset = i * oneFaceSize + 1;// 脸起始点位置（-1是面数）
            float curX = points[faceOffset];

            // 计算插入位置
            for (int j = 0; j < totalFaceCount; j++) {
                if (facesOffset[j] == -1) {
                    // 走到尽头了
                    facesOffset[j] = faceOffset;
                    break;
                }
                float otherX = points[facesOffset[j]];
                // 前面的脸更靠后,在此处插入
                if (curX < otherX) {
                    System.arraycopy(facesOffset, j, facesOffset, j + 1, totalFaceCount - j - 1);
                    facesOffset[j] = faceOffset;
                    break;
                }
            }
        }
        // Only the header and the sorted face blocks are copied.
        float[] sortPoints = new float[points.length];
        sortPoints[0] = points[0];
        int start = 1;
        for (int i = 0; i < totalFaceCount; i++) {
            int from = facesOffset[i];
            System.arraycopy(points, from, sortPoints, start, oneFaceSize);
            start += oneFaceSize;
        }
        return sortPoints;
    }

    public static float[] normalizePoints(float[] inPoints, int width, int height) {
        float[] outPoints = new float[inPoints.length];
        outPoints[0] = inPoints[0];
        // 面数

        for (int i = 0; i < inPoints.length / 2; i++) {
            int pointsIndex = 1 + i * 2 + 1;
            outPoints[pointsIndex] = (height - inPoints[pointsIndex]) / height * 2 - 1;
            outPoints[pointsIndex - 1] = inPoints[pointsIndex - 1] / width * 2 - 1;
        }
        return outPoints;
    }

    /**
     * rect为null代表像素区域是全屏的
     */
    public static float[] mapPointsToRect(float[] inPoints, int pixelWidth, int pixelHeight, int width, int height, Rect rect) {
        if (rect == null) {
            return normalizePoints(inPoints, pixelWidth, pixelHeight);
        }
        float[] outPoints = new float[inPoints.length];
        outPoints[0] = inPoints[0];
        // 面数
        float scale = 1f * rect.width() / pixelWidth;
        for (int i = 0; i < inPoints.length / 2; i++) {
            int pointsIndex = 1 + i * 2 + 1;
            float y = inPoints[pointsIndex];
            y = y * scale + rect.top;
            y = y / height - 0.5f;
            y = y * -2;
            // x
            float x = inPoints[pointsIndex - 1];
            x = x * scale + rect.left;
            x = x / width - 0.5f;
            x = x * 2;

            outPoints[pointsIndex] = y;
            outPoints[pointsIndex - 1] = x;

        }
        return outPoints;
    }

}
