/*
 * Turns a flat array of landmark coordinates into warp-mesh data. The landmarks are copied into
 * points and a few are nudged. A box is then fitted around them and around an arc from
 * CurveGenerator. Extra points come from the landmarks, from that box turned by the angle from
 * landmark 0 to landmark 32, and from the four bitmap corners. The vertex array stacks, in fixed
 * order, the adjusted landmarks, those extra points, the arc, and four clamped box-side points,
 * and it is paired with one static triangle index table.
 */
package com.calvinia.muscle.editor.bezier;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Rect;

/**
 * Building the grid of edges for
 * warping the original bitmap
 *
 * 构造原始位图翘曲网格点阵
 */
public class BodyMeshBuilder {

    /**
     * Expects samples as interleaved x,y pairs holding at least 106 landmarks, since indices up to
     * 105 are read. gridWidth and gridHeight set the rectangle used for the box limits and the
     * clamp. The returned vertices hold 2 × (landmarks + 52) + 74 + 8 floats.
     */
    public static MeshData buildMesh(BezierParams params) {
        int gridWidth = params.gridWidth;
        int gridHeight = params.gridHeight;

        float[] baseCoords = params.samples;

// elbow top
        PointF[] arrPointF = new PointF[baseCoords.length/2];
        // Each pair is copied into its own PointF, so the edits below change only these copies.
        // params.samples stays as passed, and the arc is built from it.
        for (int i = 0; i < baseCoords.length/2; i++) {
            arrPointF[i] = new PointF(baseCoords[i * 2], baseCoords[i * 2 + 1]);
        }
        final float kE = 0.08f;//肘部上抬量
        // The elbow lift is 8% of the landmark 65 to 72 distance, added to the y of landmarks 66
        // to 69; a distance of 50 adds 4.
        float elbowDelta = PointMath.distance(arrPointF[65], arrPointF[72]) * kE;
        arrPointF[66].y += elbowDelta;
        arrPointF[67].y += elbowDelta;
        arrPointF[68].y += elbowDelta;
        arrPointF[69].y += elbowDelta;
// shoulder top
        float shift = PointMath.distance(arrPointF[33], arrPointF[64]) * .1f;
        // Both shoulder amounts come from the landmark 33 to 64 distance: 10% as a sideways shift
        // and 5% added to y.
        float shoulder = PointMath.distance(arrPointF[33], arrPointF[64]) * .05f;//肩部上抬量
        // Landmark 33 moves left by shift but no further than landmark 0. Its y grows by shoulder
        // but is capped at the smaller y of landmarks 0 and 52. With a distance of 100, 33 at
        // (50,200), 0 at (45,190) and 52.y at 210, it ends at (45,190).
        arrPointF[33].x = Math.max(arrPointF[33].x - shift, arrPointF[0].x);
        arrPointF[33].y = Math.min(arrPointF[33].y + shoulder, Math.min(arrPointF[0].y, arrPointF[52].y));
        // This mirrors the step above: landmark 42 moves right but stops at landmark 32, and its y
        // is capped by landmarks 32 and 61. The adjusted 33 and 42 feed the box and the inner
        // points below, so this step must stay before them.
        arrPointF[42].x = Math.min(arrPointF[42].x + shift, arrPointF[32].x);
        arrPointF[42].y = Math.min(arrPointF[42].y + shoulder, Math.min(arrPointF[32].y, arrPointF[61].y));

        // The box starts inverted at the grid size, so minX never ends above gridWidth and maxX
        // never ends below 0, even if every point lies outside the grid.
        float minX = gridWidth;
        float maxX = 0.0f;
        float minY = gridHeight;
        float maxY = 0.0f;
        for (int i = 0; i < arrPointF.length; i ++) {
            minX = Math.min(minX, arrPointF[i].x);
            maxX = Math.max(maxX, arrPointF[i].x);
            minY = Math.min(minY, arrPointF[i].y);
            maxY = Math.max(maxY, arrPointF[i].y);
        }

        // The arc uses the unadjusted samples. With stepSize 5 it holds 37 points (74 floats), and
        // they widen the box too.
        float[] curveCoords = CurveGenerator.createDefaultCurve(params.samples);//获取拉伸坐标点阵
        int curveCoordsSize = (int)(curveCoords.length/2.0f);//拉伸坐标点位数量
        for (int i = 0; i < curveCoordsSize; i ++) {
            minX = Math.min(minX, curveCoords[i * 2]);
            maxX = Math.max(maxX, curveCoords[i * 2]);
            minY = Math.min(minY, curveCoords[i * 2 + 1]);
            maxY = Math.max(maxY, curveCoords[i * 2 + 1]);
        }

        float colDistance = Math.abs(maxX - minX); // 获取原始手臂部分宽高, 保证拉伸范围不小于手臂部分
        float rowDistance = Math.abs(maxY - minY);
        // Each side is padded by a fifth of the box size, truncated to int: a box 300 wide and 120
        // tall grows by 60 left and right and by 24 top and bottom.
        int expand = (int) (colDistance/5.0f);
        int rewind = (int) (rowDistance/5.0f);

        minX = minX - expand;
        maxX = maxX + expand;
        minY = minY - rewind;
        maxY = maxY + rewind;

        // ------------------------------------------------
        // create new mesh points
        // ------------------------------------------------
        // midline
        PointF topMidline0 = PointMath.lerp(arrPointF[3], arrPointF[82], .5f);//上臂中
        // lerp at 0.5 pairs landmarks 3, 5 and 7 with landmark 82, and landmarks 29, 27 and 25
        // with landmark 83, giving six halfway points.
        PointF topMidline1 = PointMath.lerp(arrPointF[5], arrPointF[82], .5f);//上臂中
        PointF topMidline2 = PointMath.lerp(arrPointF[7], arrPointF[82], .5f);//上臂中
        PointF bottomMidline0 = PointMath.lerp(arrPointF[29], arrPointF[83], .5f);//下臂中
        PointF bottomMidline1 = PointMath.lerp(arrPointF[27], arrPointF[83], .5f);//下臂中
        PointF bottomMidline2 = PointMath.lerp(arrPointF[25], arrPointF[83], .5f);//下臂中

        // ------------------------------------------------
        // inside overlap
        // ------------------------------------------------
        float restLength = .55f;// <-- magic number
// top
        float maxTopLength = PointMath.distance(arrPointF[104], arrPointF[55]) * restLength;
        // Each inner point moves from one landmark toward another by the smaller of two limits:
        // 80% of that pair's distance, and maxTopLength, which is 55% of the landmark 104 to 55
        // distance. With a cap of 30 and a pair distance of 50, the step is min(40,30) = 30.
        float maxTopLengthNear = PointMath.distance(arrPointF[52], arrPointF[33]) * .8f;// <-- magic number
        float topLength = Math.min(maxTopLengthNear, maxTopLength);
        // topLeft0 moves from landmark 52 toward the shifted landmark 33. topLeft1 to topLeft4 use
        // the pairs 53→64, 72→65, 54→66 and 55→67.
        PointF topLeft0 = PointMath.moveToward(arrPointF[52], arrPointF[33], topLength);
        PointF topLeft1 = PointMath.moveToward(arrPointF[53], arrPointF[64], Math.min(PointMath.distance(arrPointF[53], arrPointF[64]) * .8f, maxTopLength));
        PointF topLeft2 = PointMath.moveToward(arrPointF[72], arrPointF[65], Math.min(PointMath.distance(arrPointF[72], arrPointF[65]) * .8f, maxTopLength));
        PointF topLeft3 = PointMath.moveToward(arrPointF[54], arrPointF[66], Math.min(PointMath.distance(arrPointF[54], arrPointF[66]) * .8f, maxTopLength));
        PointF topLeft4 = PointMath.moveToward(arrPointF[55], arrPointF[67], Math.min(PointMath.distance(arrPointF[55], arrPointF[67]) * .8f, maxTopLength));
// bottom
        float maxBottomLength = PointMath.distance(arrPointF[105], arrPointF[58]) * restLength;
        // The bottom side repeats the top rule, capped at 55% of the landmark 105 to 58 distance,
        // with its first point moving from 61 toward the shifted landmark 42.
        float maxBottomLengthNear = PointMath.distance(arrPointF[61], arrPointF[42]) * .8f;// <-- magic number
        float bottomLength = Math.min(maxBottomLengthNear, maxBottomLength);
        PointF lowLeft0 = PointMath.moveToward(arrPointF[61], arrPointF[42], bottomLength);
        PointF lowLeft1 = PointMath.moveToward(arrPointF[60], arrPointF[71], Math.min(PointMath.distance(arrPointF[60], arrPointF[71]) * .8f, maxBottomLength));
        PointF lowLeft2 = PointMath.moveToward(arrPointF[75], arrPointF[70], Math.min(PointMath.distance(arrPointF[75], arrPointF[70]) * .8f, maxBottomLength));
        PointF lowLeft3 = PointMath.moveToward(arrPointF[59], arrPointF[69], Math.min(PointMath.distance(arrPointF[59], arrPointF[69]) * .8f, maxBottomLength));
        PointF lowLeft4 = PointMath.moveToward(arrPointF[58], arrPointF[68], Math.min(PointMath.distance(arrPointF[58], arrPointF[68]) * .8f, maxBottomLength));

        // ------------------------------------------------
        // overlap bounds
        // ------------------------------------------------
        PointF boundCenter = new PointF((minX + maxX) / 2, (minY + maxY) / 2);
        // The box tilt is the atan2 angle, in radians, of the line from landmark 0 to landmark 32,
        // and every box corner and side point below is turned about the box centre by it.
        final float angle = (float) Math.atan2(arrPointF[32].y - arrPointF[0].y, arrPointF[32].x - arrPointF[0].x);
        // This array holds exactly steps × 4 = 32 entries, all filled by the loop below, so
        // changing steps needs a new size here.
        final PointF[] linePoints = new PointF[32];
        // bound 4 corners
        PointF boundTopLeft = new PointF(minX, minY);
        PointF boundTopRight = new PointF(maxX, minY);
        PointF boundBottomLeft = new PointF(minX, maxY);
        PointF boundBottomRight = new PointF(maxX, maxY);

        // The rotated corners are not clamped, so they can lie outside the bitmap.
        PointF boundTopLeftRotate = PointMath.rotateAround(boundTopLeft, boundCenter, angle);
        PointF boundTopRightRotate = PointMath.rotateAround(boundTopRight, boundCenter, angle);
        PointF boundBottomLeftRotate = PointMath.rotateAround(boundBottomLeft, boundCenter, angle);
        PointF boundBottomRightRotate = PointMath.rotateAround(boundBottomRight, boundCenter, angle);

        // The side points sit half the box width or height beyond each side. A box spanning x 100
        // to 300 puts boundLeft at x 0 and boundRight at x 400 before rotation.
        float widthExp = (maxX - minX) * 0.5f;
        float heightExp = (maxY - minY) * 0.5f;
// bound 4 sides
        PointF boundTop = new PointF(boundCenter.x, minY - heightExp);
        PointF boundBottom = new PointF(boundCenter.x, maxY + heightExp);
        PointF boundLeft = new PointF(minX - widthExp, boundCenter.y);
        PointF boundRight = new PointF(maxX + widthExp, boundCenter.y);

        PointF boundLeftRotate = PointMath.rotateAround(boundLeft, boundCenter, angle);
        PointF boundRightRotate = PointMath.rotateAround(boundRight, boundCenter, angle);
        PointF boundTopRotate = PointMath.rotateAround(boundTop, boundCenter, angle);
        PointF boundBottomRotate = PointMath.rotateAround(boundBottom, boundCenter, angle);

        // Only the four rotated side points are clamped to the grid rectangle. They become the
        // last 8 floats of vertices, in the order left, right, top, bottom.
        final Rect bmpRect = new Rect(0, 0, gridWidth, gridHeight);
        PointF l = PointMath.clampToRect(boundLeftRotate, bmpRect);
        PointF r = PointMath.clampToRect(boundRightRotate, bmpRect);
        PointF t = PointMath.clampToRect(boundTopRotate, bmpRect);
        PointF b = PointMath.clampToRect(boundBottomRotate, bmpRect);
        final int steps = 8;
        int lineIndex = 0;
        // For t0 = 0, 1/8 … 7/8, the loop takes one point on each rotated edge, interleaving top,
        // right, bottom and left. t0 never reaches 1, so each corner appears once, as the start of
        // its edge.
        for (int i = 0; i < steps; i++) {
            float t0 = (float) i / steps;
            linePoints[lineIndex++] = PointMath.lerp(new PointF(boundTopLeftRotate.x, boundTopLeftRotate.y),
                    new PointF(boundTopRightRotate.x, boundTopRightRotate.y), t0);

            linePoints[lineIndex++] = PointMath.lerp(boundTopRightRotate, boundBottomRightRotate, t0);
            linePoints[lineIndex++] = PointMath.lerp(boundBottomRightRotate, boundBottomLeftRotate, t0);
            linePoints[lineIndex++] = PointMath.lerp(boundBottomLeftRotate, boundTopLeftRotate,t0);
        }

        List<PointF> triPoints = new ArrayList<>(32);
        // The 52 extra points come in this order: 6 midline, 5 top inner, 5 bottom inner, 32 edge
        // points, then the bitmap corners (0,0), (w,0), (0,h) and (w,h).
        triPoints.addAll(Arrays.asList(topMidline0, topMidline1, topMidline2, bottomMidline0, bottomMidline1, bottomMidline2,
                topLeft0, topLeft1, topLeft2, topLeft3, topLeft4, lowLeft0, lowLeft1, lowLeft2, lowLeft3, lowLeft4));
        triPoints.addAll(Arrays.asList(linePoints));
        triPoints.add(new PointF());
        triPoints.add(new PointF(gridWidth, 0));
        triPoints.add(new PointF(0, gridHeight));
        triPoints.add(new PointF(gridWidth, gridHeight));

        // The adjusted landmarks keep their own indices, and the extra points start at index
        // arrPointF.length.
        int meshCount = arrPointF.length + triPoints.size();
        PointF[] meshPoints = new PointF[meshCount];
        System.arraycopy(arrPointF, 0, meshPoints, 0, arrPointF.length);
        for (int j = 0; j < triPoints.size(); j++) {
            meshPoints[arrPointF.length + j] = triPoints.get(j);
        }

// cat vertices
        float[] vertices = new float[meshPoints.length * 2 + curveCoords.length + 8];
        for (int j = 0; j < meshPoints.length; j++) {
            vertices[j * 2] = meshPoints[j].x;
            vertices[j * 2 + 1] = meshPoints[j].y;
        }

// cat boundCoords
        float[] boundCoords = new float[8];
        PointF[] boundCornerPoints = {l, r, t, b};
        for (int j = 0; j < boundCornerPoints.length; j++) {
            boundCoords[j * 2] = boundCornerPoints[j].x;
            boundCoords[j * 2 + 1] = boundCornerPoints[j].y;
        }

        // The arc floats go right after the mesh points, and the side points fill the last 8
        // slots.
        System.arraycopy(curveCoords, 0, vertices, meshPoints.length * 2, curveCoords.length);
        System.arraycopy(boundCoords, 0, vertices, meshPoints.length * 2 + curveCoords.length, boundCoords.length);

        // create the mesh data
        MeshData meshData = new MeshData();
        meshData.vertices = vertices;
        // indices is the shared static table itself, the same for every call and not a copy, so
        // writing to it changes it for every holder.
        meshData.indices = triangleIndices;
        meshData.indexCount = triangleIndices.length;
        return meshData;
    }

    /**
     * This plain holder is filled by buildMesh, with indexCount set to the full table length.
     */
    public static class MeshData {
        public float[] vertices;
        public short[] indices;
        public int indexCount;
    }

    // triangle tessellation order
    private final static short[] triangleIndices = new short[] {62, 77, 105, 77, 62, 76, 2, 141, 1, 141, 2, 3, 1, 145, 0, 145, 1, 141, 91, 22, 21,
            22, 91, 90, 5, 137, 4, 137, 5, 6, 1, 0, 112, 10, 95, 11, 95, 10, 84, 195, 125, 156, 125, 195, 129, 2, 1, 52,
            49, 87, 86, 87, 49, 88, 137, 6, 133, 3, 2, 57, 86, 47, 48, 47, 86, 85, 133, 6, 7, 3, 4, 141, 4, 3, 106, 16,
            93, 17, 93, 16, 15, 5, 4, 106, 15, 94, 93, 94, 15, 14, 133, 7, 8, 6, 5, 107, 13, 94, 14, 94, 13, 12, 129, 9,
            10, 9, 129, 133, 7, 6, 108, 129, 10, 11, 8, 7, 108, 98, 103, 97, 103, 98, 102, 129, 11, 152, 8, 9, 133, 9,
            8, 84, 83, 89, 51, 89, 83, 90, 129, 152, 125, 10, 9, 84, 8, 108, 84, 12, 152, 11, 152, 12, 148, 24, 111, 25,
            111, 24, 90, 148, 12, 13, 12, 11, 95, 6, 107, 108, 14, 148, 13, 148, 14, 144, 46, 80, 45, 80, 46, 47, 144,
            14, 15, 107, 82, 108, 82, 107, 106, 16, 140, 15, 140, 16, 17, 57, 106, 3, 106, 57, 73, 198, 128, 124, 128,
            198, 132, 19, 132, 18, 132, 19, 20, 18, 132, 136, 132, 20, 128, 17, 18, 136, 18, 17, 92, 46, 51, 50, 51, 46,
            81, 128, 20, 21, 19, 18, 92, 81, 46, 45, 128, 21, 151, 20, 19, 92, 128, 151, 124, 21, 20, 91, 80, 106, 56,
            106, 80, 82, 22, 151, 21, 151, 22, 23, 54, 56, 74, 56, 54, 55, 23, 147, 151, 147, 23, 24, 23, 22, 90, 80,
            44, 45, 44, 80, 78, 147, 24, 25, 24, 23, 90, 57, 2, 52, 26, 147, 25, 147, 26, 143, 109, 29, 28, 29, 109, 62,
            143, 26, 27, 26, 25, 111, 52, 1, 112, 28, 143, 27, 143, 28, 139, 27, 26, 110, 53, 112, 113, 112, 53, 52, 29,
            139, 28, 139, 29, 30, 28, 27, 109, 112, 64, 113, 64, 112, 33, 143, 139, 196, 34, 65, 64, 65, 34, 35, 30,
            135, 139, 135, 30, 31, 30, 29, 62, 64, 65, 113, 194, 31, 32, 31, 194, 135, 31, 30, 61, 191, 42, 190, 42,
            191, 192, 32, 31, 42, 70, 41, 71, 41, 70, 40, 145, 158, 0, 158, 145, 159, 121, 43, 68, 43, 121, 79, 33, 112,
            0, 0, 158, 33, 149, 162, 161, 162, 149, 163, 38, 37, 175, 37, 38, 43, 33, 34, 64, 34, 33, 161, 163, 34, 162,
            34, 163, 164, 38, 39, 69, 39, 38, 177, 35, 34, 164, 35, 36, 65, 36, 35, 168, 38, 69, 68, 36, 37, 66, 37, 36,
            174, 58, 81, 79, 81, 58, 63, 79, 81, 44, 31, 61, 117, 36, 172, 173, 172, 36, 171, 174, 36, 173, 68, 69, 120,
            35, 167, 168, 167, 35, 166, 154, 155, 197, 39, 40, 70, 40, 39, 182, 178, 142, 179, 142, 178, 177, 31, 117,
            42, 41, 40, 187, 186, 40, 185, 40, 186, 187, 32, 42, 193, 41, 42, 71, 42, 41, 190, 190, 41, 189, 43, 38, 68,
            110, 26, 111, 37, 43, 67, 43, 44, 78, 44, 43, 79, 12, 95, 94, 45, 44, 81, 88, 49, 50, 47, 85, 82, 92, 17,
            93, 103, 96, 97, 96, 103, 95, 47, 46, 48, 82, 84, 108, 84, 82, 85, 98, 99, 101, 99, 98, 88, 48, 46, 49, 100,
            101, 99, 101, 100, 91, 48, 49, 86, 49, 46, 50, 90, 83, 111, 83, 110, 111, 110, 83, 109, 50, 51, 88, 62, 109,
            76, 66, 67, 115, 67, 66, 37, 57, 74, 73, 74, 57, 104, 52, 53, 57, 66, 114, 65, 114, 66, 115, 74, 56, 73, 67,
            43, 116, 116, 43, 78, 55, 54, 116, 78, 80, 55, 55, 80, 56, 56, 106, 73, 57, 53, 104, 60, 62, 105, 62, 60,
            61, 118, 70, 71, 70, 118, 119, 58, 59, 63, 59, 58, 121, 39, 70, 69, 63, 77, 76, 77, 63, 59, 60, 117, 61,
            117, 60, 118, 61, 30, 62, 81, 109, 83, 109, 81, 63, 109, 63, 76, 114, 53, 113, 53, 114, 72, 65, 36, 66, 115,
            67, 116, 115, 116, 54, 116, 78, 55, 59, 121, 120, 120, 121, 68, 69, 119, 120, 119, 69, 70, 119, 60, 75, 60,
            119, 118, 71, 42, 117, 53, 72, 104, 114, 115, 72, 54, 72, 115, 72, 54, 104, 5, 106, 107, 104, 54, 74, 75,
            60, 105, 59, 75, 105, 75, 59, 120, 120, 119, 75, 109, 27, 110, 59, 105, 77, 58, 79, 121, 80, 47, 82, 51, 81,
            83, 98, 97, 86, 84, 85, 96, 85, 86, 97, 86, 87, 98, 90, 91, 100, 87, 88, 98, 88, 51, 89, 88, 89, 99, 89, 90,
            100, 100, 99, 89, 91, 20, 92, 91, 92, 101, 92, 93, 102, 97, 96, 85, 93, 94, 102, 95, 84, 96, 94, 95, 103,
            103, 102, 94, 92, 102, 101, 101, 102, 98, 113, 65, 114, 71, 117, 118, 175, 138, 176, 138, 175, 174, 164,
            153, 165, 153, 164, 163, 122, 197, 126, 197, 122, 154, 40, 182, 183, 166, 35, 165, 127, 196, 131, 196, 127,
            123, 157, 156, 198, 155, 157, 196, 125, 198, 156, 198, 125, 152, 197, 130, 126, 130, 197, 134, 122, 126,
            153, 193, 42, 192, 123, 127, 150, 123, 155, 196, 198, 124, 157, 4, 137, 141, 129, 195, 133, 170, 36, 169,
            36, 170, 171, 126, 130, 168, 175, 37, 174, 127, 131, 189, 131, 196, 135, 17, 136, 140, 197, 138, 134, 138,
            197, 142, 130, 134, 171, 131, 135, 193, 135, 196, 139, 15, 140, 144, 136, 132, 198, 195, 141, 137, 141, 195,
            145, 137, 133, 195, 178, 39, 177, 39, 178, 179, 134, 138, 174, 182, 146, 150, 146, 182, 181, 140, 136, 198,
            154, 122, 195, 149, 195, 153, 146, 181, 180, 138, 142, 177, 197, 146, 142, 146, 197, 150, 151, 196, 124,
            196, 151, 147, 143, 196, 147, 144, 140, 198, 161, 33, 160, 123, 197, 155, 197, 123, 150, 142, 146, 179, 124,
            196, 157, 198, 152, 148, 148, 144, 198, 153, 126, 166, 145, 149, 159, 149, 145, 195, 153, 195, 122, 150,
            127, 185, 149, 153, 163, 156, 154, 195, 33, 158, 159, 33, 159, 160, 159, 149, 160, 160, 149, 161, 34, 161,
            162, 165, 153, 166, 35, 164, 165, 166, 126, 167, 167, 126, 168, 36, 168, 169, 169, 130, 170, 130, 169, 168,
            170, 130, 171, 171, 134, 172, 173, 134, 174, 134, 173, 172, 38, 175, 176, 38, 176, 177, 176, 138, 177, 39,
            179, 180, 39, 180, 181, 179, 146, 180, 39, 181, 182, 182, 150, 183, 40, 183, 184, 183, 150, 184, 40, 184,
            185, 184, 150, 185, 185, 127, 186, 187, 127, 188, 127, 187, 186, 41, 187, 188, 188, 127, 189, 41, 188, 189,
            189, 131, 190, 190, 131, 191, 191, 131, 192, 32, 193, 194, 192, 131, 193, 193, 135, 194};
}
