/*
 * Builds one bounding rectangle for each detected body from 17-point body keypoints and sets its
 * top edge by checking whether a detected face sits near that body. computeFaceRects reads the
 * body count from the first element of shapes and frames each body with widened shoulder, hip and
 * ankle points. It then calls findNearestFaceIndex, which scales body and face coordinates by
 * maxWidth and maxHeight, measures from the body's first keypoint to each face's point 46 and
 * keeps the closest face within reach. The returned rectangles stay in the same units as shapes;
 * only the face matching uses scaled coordinates.
 */
package com.calvinia.muscle.editor.agreement;

import android.graphics.PointF;
import android.graphics.RectF;

import com.calvinia.muscle.editor.util.FaceLandmarks;
import com.calvinia.muscle.editor.util.GeometryUtils;

public class FaceRects {

    /**
     * 根据人体关键点计算每个人体的框
     *
     * @param faceData  人脸检测点
     * @param shapes    人体关键点数据，首位为人体个数
     * @param maxWidth  坐标缩放宽度
     * @param maxHeight 坐标缩放高度
     * @return 人体框
     */
    public static RectF[] computeFaceRects(
            float[] faceData,
            float[] shapes,
            int maxWidth, int maxHeight) {

        // Returns null when there is no keypoint data or the count is zero, so callers must handle
        // null as well as an array.
        if (shapes == null) return null;

        // 人体个数
        int size = (int) (shapes[0]);
        if (size == 0) return null;

        RectF[] rectFS = new RectF[size];

        // 特征点在数组中的长度
        int featureLength = 17 * 2;

        for (int i = 0; i < size; i++) {
            int index = i * featureLength;

            // Each body takes 34 floats after the count: x of points 6 and 12 gives the left edge,
            // x of points 5 and 11 the right edge, y of points 5 and 6 the top, and y of points 15
            // and 16 the bottom.
            float left = Math.min(shapes[index + 1 + 6 * 2], shapes[index + 1 + 12 * 2]);
            float right = Math.max(shapes[index + 1 + 5 * 2], shapes[index + 1 + 11 * 2]);
            float top = Math.min(shapes[index + 1 + 5 * 2 + 1], shapes[index + 1 + 6 * 2 + 1]);
            float bottom = Math.max(shapes[index + 1 + 15 * 2 + 1], shapes[index + 1 + 16 * 2 + 1]);
            float widthOffset = Math.abs(right - left);
            float heightOffset = Math.abs(bottom - top);
            // The box is widened by 15% of its width on each side and lowered by 10% of its
            // height. Example: left 100, right 200, top 50, bottom 450 gives 85, 50, 215, 490.
            RectF rectF = new RectF(left - widthOffset * 0.15f, top,
                    right + widthOffset * 0.15f, bottom + heightOffset / 10);

            // 去掉首位的人体个数
            float[] capsule = new float[shapes.length - 1];
            // The count is dropped so findNearestFaceIndex can index bodies from zero with a
            // stride of 34.
            System.arraycopy(shapes, 1, capsule, 0, shapes.length - 1);

            // 获取这个人体对应的人脸的索引
            int faceIndex = findNearestFaceIndex(faceData, capsule, i, maxWidth, maxHeight);
            if (faceIndex >= 0) {
                PointF point = new PointF(capsule[index], capsule[index + 1]);
                // With a matched face, the top is set 10% of the box height above the body's first
                // keypoint and clamped at 0.
                top = point.y - rectF.height() * 0.1f;
                rectF.set(rectF.left, Math.max(top, 0), rectF.right, rectF.bottom);
            } else {
                heightOffset = rectF.height();
                // Without a face, the top is raised by 20% of the box height. Continuing the
                // example, height 440 moves the top from 50 to -38, which is clamped to 0.
                top = rectF.top - heightOffset * 0.2f;
                top = Math.max(top, 0);
                rectF.set(rectF.left, top, rectF.right, rectF.bottom);
            }
            rectFS[i] = rectF;
        }
        return rectFS;
    }

    /**
     * 查找一个人体对应的人脸
     *
     * @param faceData      人脸检测点
     * @param shapes        shapes数据
     * @param selectedIndex 选中人体的索引
     * @param maxWidth      坐标缩放宽度
     * @param maxHeight     坐标缩放高度
     * @return 距离最近的人脸索引，没有则为 -1
     */
    public static int findNearestFaceIndex(float[] faceData, float[] shapes, int selectedIndex,
                                           int maxWidth, int maxHeight) {
        int index = -1;
        // Returns -1 with no face data, a face count below 1, or no body data.
        if (faceData == null || faceData[0] < 1 || shapes == null) return index;

        int faceFeatureSize = 34;
        // A body index whose first coordinate would lie past the array also returns -1.
        if (selectedIndex * faceFeatureSize >= shapes.length) return index;

        // 选中人体的第一个关键点坐标
        PointF selectNeck = new PointF(shapes[selectedIndex * faceFeatureSize] * maxWidth,
                shapes[selectedIndex * faceFeatureSize + 1] * maxHeight);

        // Buffer of 212 floats (106 x,y pairs) refilled for each face by
        // FaceLandmarks.extractFace; boundingBox receives left, top, right and bottom.
        float[] data = new float[212];
        float[] boundingBox = new float[4];

        // 最小距离
        float minDis = Float.MAX_VALUE;
        // 人脸数量
        int size = (int) faceData[0];
        for (int i = 0; i < size; i++) {
            // 提取人脸数据
            if (FaceLandmarks.extractFace(faceData, i, data, boundingBox)) {
                FaceLandmarks.scaleCoords(data, maxWidth, maxHeight);
                FaceLandmarks.scaleCoords(boundingBox, maxWidth, maxHeight);

                // 当前人脸的鼻子坐标
                PointF curNose = new PointF(data[46 * 2], data[46 * 2 + 1]);
                float nosDis = GeometryUtils.distance(selectNeck.x, selectNeck.y,
                        curNose.x, curNose.y);

                // 人脸框的对角线长度
                RectF faceRect = new RectF(boundingBox[0], boundingBox[1], boundingBox[2], boundingBox[3]);
                float faceLen = GeometryUtils.distance(faceRect.left, faceRect.top,
                        faceRect.right, faceRect.bottom);

                // 距离太远,剔除
                if (nosDis > faceLen * 1.2f) continue;

                // 获取最小距离
                if (nosDis < minDis) {
                    minDis = nosDis;
                    index = i;
                }
            }
        }
        return index;
    }
}
