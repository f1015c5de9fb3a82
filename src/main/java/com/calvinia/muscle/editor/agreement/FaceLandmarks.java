/*
 * Converts facial landmark coordinates for a 106-point layout into square-box-normalised
 * coordinates and into per-mesh vertex lists. A fixed table of reference positions for a subset of
 * ids yields a base shape, and normalizeAndCrop applies the same box steps to a detected face.
 * Those steps bound the three REFERENCE_INDICES points, grow the shorter side to a square around
 * the same centre, then map the square to -1..1 with y flipped upward. Mesh and region lookups
 * share one type code, 11, 4 or 9, with any other value treated as 11. Mesh entries 1001 to 1004
 * stand for the four box corners rather than landmarks.
 */
package com.calvinia.muscle.editor.agreement;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;


import java.util.HashMap;
import java.util.Map;

public class FaceLandmarks {
    /**
     * Ids whose bounding box sets the square crop in both getBaseShape and normalizeAndCrop; no
     * other landmark affects the box.
     */
    private static final int[] REFERENCE_INDICES = new int[] { 5, 27, 16 };

    // 主脸部的凸多边网格
    private static final int[] FULL_MESH_INDICES = new int[] { 5, 12, 84, 12, 16, 94, 12, 84, 94, 16, 92, 94, 16,
            20, 92, 20, 90, 92, 20, 27, 90, 5, 12, 1003, 12, 16, 1003, 20, 27, 1004, 16, 20, 1004, 16, 1003, 1004, 48,
            50, 84, 50, 90, 84, 84, 90, 94, 90, 92, 94, 1001, 5, 84, 1001, 48, 84, 1002, 27, 90, 1002, 50, 90, 1001, 48,
            50, 1001, 1002, 50 };
    // 嘴部
    private static final int[] MOUTH_INDICES = new int[] { 48, 50, 84, 50, 90, 84, 48, 84, 1001, 50, 90, 1002, 84,
            1001, 1003, 90, 1002, 1004, 84, 90, 1003, 90, 1003, 1004 };
    // 主脸部的替代网格
    private static final int[] ALT_MESH_INDICES = new int[] { 12, 16, 94, 12, 84, 94, 16, 92, 94, 16, 20, 92,
            20, 90, 92, 12, 16, 1003, 16, 20, 1004, 16, 1003, 1004, 48, 50, 84, 50, 90, 84, 84, 90, 94, 90, 92, 94, 1001,
            12, 84, 1001, 48, 84, 1002, 20, 90, 1002, 50, 90, 1001, 1003, 12, 1002, 1004, 20, 1001, 48, 50, 1001, 1002,
            50 };

    /**
     * Reference positions in thousandths of the frame, with y growing downward. Every id used by
     * the three mesh tables (5, 12, 16, 20, 27, 48, 50, 84, 90, 92, 94) is present, so
     * toRelativeCoords never gets null for them.
     */
    private static final Map<Integer, Point> LANDMARK_POINTS = new HashMap<>();

    // 106点模型中部分点的基准坐标（千分比）
    static {
        LANDMARK_POINTS.put(5, new Point(169, 530));
        LANDMARK_POINTS.put(6, new Point(180, 577));
        LANDMARK_POINTS.put(7, new Point(193, 622));
        LANDMARK_POINTS.put(8, new Point(211, 666));
        LANDMARK_POINTS.put(9, new Point(233, 708));
        LANDMARK_POINTS.put(10, new Point(260, 747));
        LANDMARK_POINTS.put(11, new Point(290, 784));
        LANDMARK_POINTS.put(12, new Point(324, 818));
        LANDMARK_POINTS.put(13, new Point(361, 848));
        LANDMARK_POINTS.put(14, new Point(401, 871));
        LANDMARK_POINTS.put(15, new Point(447, 885));
        LANDMARK_POINTS.put(16, new Point(494, 889));
        LANDMARK_POINTS.put(17, new Point(542, 887));
        LANDMARK_POINTS.put(18, new Point(589, 874));
        LANDMARK_POINTS.put(19, new Point(631, 852));
        LANDMARK_POINTS.put(20, new Point(668, 823));
        LANDMARK_POINTS.put(21, new Point(702, 790));
        LANDMARK_POINTS.put(22, new Point(733, 754));
        LANDMARK_POINTS.put(23, new Point(760, 716));
        LANDMARK_POINTS.put(24, new Point(783, 676));
        LANDMARK_POINTS.put(25, new Point(802, 633));
        LANDMARK_POINTS.put(26, new Point(816, 589));
        LANDMARK_POINTS.put(27, new Point(828, 542));
        LANDMARK_POINTS.put(48, new Point(448, 574));
        LANDMARK_POINTS.put(49, new Point(489, 583));
        LANDMARK_POINTS.put(50, new Point(531, 575));
        LANDMARK_POINTS.put(84, new Point(356, 668));
        LANDMARK_POINTS.put(86, new Point(459, 647));
        LANDMARK_POINTS.put(87, new Point(525, 647));
        LANDMARK_POINTS.put(90, new Point(633, 668));
        LANDMARK_POINTS.put(92, new Point(537, 717));
        LANDMARK_POINTS.put(93, new Point(494, 720));
        LANDMARK_POINTS.put(94, new Point(453, 715));
        LANDMARK_POINTS.put(102, new Point(494, 683));
    }

    /**
     * 获取一个区域的网格点的数据，根据类型区分网格
     *
     * @param indices 网格类型
     * @param data 传入的脸部点数据
     * @return 返回网格点的数据，顺序按网格的index顺序。1001~1004为四个角，填充±1（不是真实点的坐标）
     */
    public static float[] toNormalizedPoints(int indices, float[] data) {
        // 取出网格点的index
        int[] meshIndices = getMeshIndices(indices);
        // Output holds an x,y pair per mesh entry in mesh order, with duplicates kept. The type-11
        // mesh has 66 entries and gives 132 floats; the mouth mesh has 24 entries and gives 48
        // floats. data must hold at least 190 values, because the largest landmark id in any mesh
        // is 94.
        float[] result = new float[meshIndices.length * 2];
        for (int i = 0; i < meshIndices.length; i++) {
            int landmarkId = meshIndices[i];
            PointF landmarkPoint = new PointF();
            // Corners are fixed in the flipped -1..1 space: 1001 top-left (-1,1), 1002 top-right,
            // 1003 bottom-left, 1004 bottom-right. data is not read for them.
            if (landmarkId == 1001) {
                landmarkPoint.x = -1;
                landmarkPoint.y = 1;
            } else if (landmarkId == 1002) {
                landmarkPoint.x = 1;
                landmarkPoint.y = 1;
            } else if (landmarkId == 1003) {
                landmarkPoint.x = -1;
                landmarkPoint.y = -1;
            } else if (landmarkId == 1004) {
                landmarkPoint.x = 1;
                landmarkPoint.y = -1;
            } else {
                landmarkPoint.x = data[landmarkId * 2];
                landmarkPoint.y = data[landmarkId * 2 + 1];
            }
            result[i * 2] = landmarkPoint.x;
            result[i * 2 + 1] = landmarkPoint.y;
        }
        return result;
    }

    // 获取基础形状
    public static float[] getBaseShape() {
        float[] baseShapes = new float[106 * 2];
        baseShapes[0] = 0f;
        for (int i = 0; i < 106; i++) {
            Point point = LANDMARK_POINTS.get(i);
            // Ids missing from LANDMARK_POINTS start as (0,0), but they are still shifted and
            // scaled below, so they end near (-1.513, 2.153) rather than at the origin.
            if (point == null) {
                baseShapes[i * 2] = 0f;
                baseShapes[i * 2 + 1] = 0f;
                continue;
            }
            baseShapes[i * 2] = point.x / 1000f;
            baseShapes[i * 2 + 1] = point.y / 1000f;
        }
        // compute box
        RectF rect = new RectF(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
        // Box from the three reference points: x spans 0.169..0.828 (width 0.659) and y spans
        // 0.530..0.889 (height 0.359).
        for (int idx : REFERENCE_INDICES) {
            float x = baseShapes[2 * idx];
            float y = baseShapes[2 * idx + 1];
            rect.left = Math.min(x, rect.left);
            rect.right = Math.max(x, rect.right);
            rect.top = Math.min(y, rect.top);
            rect.bottom = Math.max(y, rect.bottom);
        }
        // make it square
        if (rect.width() > rect.height()) {
            // Width is larger here, so top and bottom each move out by (0.659-0.359)/2 = 0.15,
            // giving a 0.659 square from y 0.380 to 1.039.
            float newTop = rect.top - (rect.width() - rect.height()) / 2;
            float newBottom = rect.bottom + (rect.width() - rect.height()) / 2;
            rect.top = newTop;
            rect.bottom = newBottom;
        } else if (rect.width() < rect.height()) {
            float newLeft = rect.left - (rect.height() - rect.width()) / 2;
            float newRight = rect.right + (rect.height() - rect.width()) / 2;
            rect.left = newLeft;
            rect.right = newRight;
        }
        // The centre works out to (0.4985, 0.7095), and the half side 0.3295 is the divisor below.
        float centerX = rect.left + rect.width() / 2;
        float centerY = rect.top + rect.height() / 2;
        float[] result = new float[106 * 2];
        for (int i = 0; i < 106; i++) {
            result[2 * i] = baseShapes[2 * i] - centerX;
            result[2 * i + 1] = -baseShapes[2 * i + 1] + centerY; // flip for OpenGL conv
            // Example: point 5 at (0.169, 0.530) becomes ((0.169-0.4985)/0.3295,
            // (0.7095-0.530)/0.3295) = (-1.0, 0.545), and point 16 lands at about (-0.014,
            // -0.545).
            result[2 * i] /= rect.width() / 2;
            result[2 * i + 1] /= rect.height() / 2;
        }
        return result;
    }

    // 按区域类型返回关键点的index
    public static int[] getRegionIndices(int type) {
        // Each result is the distinct landmark ids of the mesh getMeshIndices returns for the same
        // type, without corners. Type 11 or an unknown type gives the 11 ids of the full mesh, 4
        // gives the mouth's 4, and 9 gives the 9 of the alternative mesh, which lacks 5 and 27.
        if (type == 11) {
            return new int[] { 5, 12, 16, 20, 27, 48, 50, 84, 90, 92, 94 };
        } else if (type == 4) {
            return new int[] { 48, 50, 84, 90 };
        } else {
            return type == 9 ? new int[] { 12, 16, 20, 48, 50, 84, 90, 92, 94 } : new int[] { 5, 12, 16, 20, 27, 48,
                    50, 84, 90, 92, 94 };
        }
    }

    /**
     * 提取脸部
     *
     * @param data 人脸点阵的数据
     * @param faceIndex 脸的index
     * @param outBounds 输出参数，脸周围的正方形box（大图坐标）
     * @param width 大图宽
     * @param height 大图高
     * @return 输出脸周围的box，以长宽较大值为边长，该正方形中心为脸中心点，再归一化到-1~1 （y轴反转）；提取失败返回null
     */
    public static float[] normalizeAndCrop(float[] data, int faceIndex, RectF outBounds, int width, int height) {
        // 提取人脸
        float[] tempData = new float[106 * 2];
        // A false return makes this method return null and leaves outBounds untouched. On success,
        // tempData is read as 106 x,y pairs in -1..1. The four-element array passed last is
        // discarded.
        if (!com.calvinia.muscle.editor.util.FaceLandmarks.extractFace(data, faceIndex, tempData, new float[4])) {
            return null;
        } else {
            // 反归一化到 原图尺寸
            float[] fullImageData = new float[106 * 2];
            for (int i = 0; i < 106; i++) {
                // Maps -1..1 back to pixels with y pointing down: x -1→0, 0→width/2, 1→width; y
                // 1→0 and -1→height.
                fullImageData[2 * i] = (tempData[2 * i] + 1) * width / 2f;
                fullImageData[2 * i + 1] = (1 - tempData[2 * i + 1]) * height / 2f;
            }
            // Left and top start huge so the first point replaces them. Right and bottom start at
            // 0, so they stay at least 0 even when every reference point has a negative
            // coordinate.
            outBounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
            // 计算box，这里是大图上的坐标，下面是为了算出脸中心点
            for (int facePointIndex : REFERENCE_INDICES) {
                float x = fullImageData[2 * facePointIndex];
                float y = fullImageData[2 * facePointIndex + 1];
                outBounds.left = Math.min(x, outBounds.left);
                outBounds.right = Math.max(x, outBounds.right);
                outBounds.top = Math.min(y, outBounds.top);
                outBounds.bottom = Math.max(y, outBounds.bottom);
            }
            // 谁大以谁为边长，那么另一边则要进行上下或左右延伸，中心点不变
            if (outBounds.width() > outBounds.height()) {
                // Growing the shorter side by half the difference on each end keeps the centre,
                // which is why the centre is taken only after this step.
                float newTop = outBounds.top - (outBounds.width() - outBounds.height()) / 2;
                float newBottom = outBounds.bottom + (outBounds.width() - outBounds.height()) / 2;
                outBounds.top = newTop;
                outBounds.bottom = newBottom;
            } else if (outBounds.width() < outBounds.height()) {
                float newLeft = outBounds.left - (outBounds.height() - outBounds.width()) / 2;
                float newRight = outBounds.right + (outBounds.height() - outBounds.width()) / 2;
                outBounds.left = newLeft;
                outBounds.right = newRight;
            }
            // 算出中心点（注意此时box还是大图的尺寸）
            float centerX = outBounds.left + outBounds.width() / 2.0F;
            float centerY = outBounds.top + outBounds.height() / 2.0F;
            // 以box中心为原点，按box半边长归一化至-1~1
            float[] bufferData = new float[106 * 2];
            for (int i = 0; i < 106; i++) {
                bufferData[2 * i] = fullImageData[2 * i] - centerX;
                bufferData[2 * i + 1] = -fullImageData[2 * i + 1] + centerY; // flip for OpenGL conv
                // Example: reference points (100,200), (300,220) and (200,400) give a 200x200 box
                // centred at (200,300), so (300,220) becomes (1.0, 0.8). If all three points
                // coincide, the box has zero size and these divisions yield NaN or infinity.
                bufferData[2 * i] /= outBounds.width() / 2.0F;
                bufferData[2 * i + 1] /= outBounds.height() / 2.0F;
            }
            return bufferData;
        }
    }

    /**
     * 把box从一个尺寸缩放到另一个尺寸
     *
     * @param val 大图box
     * @param newWidth 目标宽
     * @param newHeight 目标高
     * @param width 大图宽
     * @param height 大图高
     * @return 缩放后的box
     */
    public static RectF scaleRect(RectF val, int newWidth, int newHeight, int width, int height) {
        // Each edge is scaled on its own axis; for example, left 200 in a 1000-px-wide image
        // becomes 100 for newWidth 500. The x and y ratios can differ, so a square box need not
        // stay square.
        RectF scaledRect = new RectF();
        scaledRect.left = val.left / (float) width * (float) newWidth;
        scaledRect.right = val.right / (float) width * (float) newWidth;
        scaledRect.top = val.top / (float) height * (float) newHeight;
        scaledRect.bottom = val.bottom / (float) height * (float) newHeight;
        return scaledRect;
    }

    /**
     * 以origin为原点平移后按size归一化
     *
     * @param indices 网格类型
     * @param size 尺寸
     * @param origin 原点
     * @return 网格点的相对坐标
     */
    public static float[] toRelativeCoords(int indices, Point size, Point origin) {
        // Unlike toNormalizedPoints, this reads the fixed LANDMARK_POINTS table rather than
        // detected data, and keeps y growing downward.
        int[] meshIndices = getMeshIndices(indices);
        float[] result = new float[meshIndices.length * 2];
        for (int i = 0; i < meshIndices.length; i++) {
            int landmarkId = meshIndices[i];
            PointF landmarkPoint = new PointF();
            // Corners map to the edges of a size-sized box, so after the division below 1001 is
            // (0,0), 1002 is (1,0), 1003 is (0,1) and 1004 is (1,1).
            if (landmarkId == 1001) {
                landmarkPoint.x = 0;
                landmarkPoint.y = 0;
            } else if (landmarkId == 1002) {
                landmarkPoint.x = size.x;
                landmarkPoint.y = 0;
            } else if (landmarkId == 1003) {
                landmarkPoint.x = 0;
                landmarkPoint.y = size.y;
            } else if (landmarkId == 1004) {
                landmarkPoint.x = size.x;
                landmarkPoint.y = size.y;
            } else {
                Point point = LANDMARK_POINTS.get(landmarkId);
                landmarkPoint.x = point.x - origin.x;
                if (point.x < 0) {
                    point.x = 0;
                }

                landmarkPoint.y = point.y - origin.y;
            }

            // Example: id 16 at (494, 889) with origin (0,0) and size (1000,1000) gives (0.494,
            // 0.889). A size component of 0 produces infinity or NaN.
            result[i * 2] = landmarkPoint.x / (float)size.x;
            result[i * 2 + 1] = landmarkPoint.y / (float)size.y;
        }
        return result;
    }

    /**
     * Returns the shared static array itself, so writing into it would change it for every later
     * call. Codes other than 11, 4 and 9 fall back to the full mesh.
     */
    public static int[] getMeshIndices(int indices) {
        if (indices == 11) {
            return FULL_MESH_INDICES;
        } else if (indices == 4) {
            return MOUTH_INDICES;
        } else {
            return indices == 9 ? ALT_MESH_INDICES : FULL_MESH_INDICES;
        }
    }
}
