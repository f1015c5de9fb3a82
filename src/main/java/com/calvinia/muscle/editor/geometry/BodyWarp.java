/*
 * Builds a warp mesh that reshapes and shifts a body region from a set of landmark points. The
 * landmarks are remapped to 72 points, converted to pixels and boxed. Two step-size routines then
 * pick grid spacings and may move that box and set edge flags in shared static state. The box
 * becomes a 33-point control grid, whose outer ring is resized and offset by the widen and slant
 * factors. The grid is snapped again by the flags, and both the starting and the warped positions
 * go into a FaceMesh together with a fixed triangle list.
 */
package com.calvinia.muscle.editor.geometry;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class BodyWarp {

    /**
     * Bit values combined into adjustFlags, one per edge of the box; alignSymmetricPoints tests
     * each bit separately.
     */
    public static int FLAG_TOP = 1;
    public static int FLAG_LEFT = 2;
    public static int FLAG_BOTTOM = 4;
    public static int FLAG_RIGHT = 8;

    /**
     * Reset to 0 by each buildWarpMesh call, then OR-ed by the two step routines when a side of
     * the box had to be squeezed, so after a call it describes the most recent mesh.
     */
    public static int adjustFlags = 0;


    /**
     * Ratio of the shrunken vertical step to the first one, set only by computeVerticalSteps; 1.0
     * unless the box runs past the top or bottom, and later scales the slant offset.
     */
    private static float scale;
    // 关键点包围盒（像素），边界调整后会被更新
    private static float minX;
    private static float maxX;
    private static float minY;
    private static float maxY;

    /**
     * The bounds, flags and scale are reset and then rewritten by the helpers in a fixed order, so
     * the statics must not be read from a second build until this one returns; returns null for
     * null or very short input.
     */
    public static FaceMesh buildWarpMesh(float[] marks, float screenWidth, float screenHeight, float widenFactor, float slantFactor) {
        // Rejects only arrays with fewer than 10 entries; remapLandmarks and the reads of entries
        // 64 and 65 below need a longer array.
        if (marks == null || marks.length < 10) return null;

        FaceMesh mesh = new FaceMesh();


        // The result always holds 72 points (144 floats), whatever the input length.
        float[] remapedMarks = remapLandmarks(marks);
        // 像素坐标
        float[] pixelMarks = toPixelCoords(remapedMarks, screenWidth, screenHeight);

        // Starts min at the screen size and max at 0 so the first point sets both; with no points
        // inside the screen the box stays inverted.
        minX = screenWidth;
        minY = screenHeight;
        maxX = 0;
        maxY = 0;

        // Must be cleared before the step routines, which only OR bits in and never clear them.
        adjustFlags = 0;
        scale = 1.0f;
        for(int i = 0; i < pixelMarks.length; i+=2) {
            if(pixelMarks[i] < minX) minX = pixelMarks[i];
            if(pixelMarks[i] > maxX) maxX = pixelMarks[i];
            if(pixelMarks[i+1] < minY) minY = pixelMarks[i+1];
            if(pixelMarks[i+1] > maxY) maxY = pixelMarks[i+1];
        }

        // Vertical first: it resets scale and may overwrite the static minY/maxY; horizontal may
        // overwrite minX/maxX. Both run before buildControlPoints, which is passed the static
        // fields and so sees the moved box.
        int subdivideY = computeVerticalSteps(minY, maxY, screenHeight);
        int subdivideX = computeHorizontalSteps(minX, maxX, screenWidth);

        // Equal to the spacings that buildControlPoints derives from the same two steps:
        // 3×subdivideX and 2×subdivideY.
        float segmentWidth = subdivideX * 3f; // 身体区段边长
        float segmentHeight = subdivideY * 2f;

        List<PointF> pointGrid = buildControlPoints(
                screenWidth, screenHeight, subdivideY, subdivideX, minX, minY, maxX, maxY
        );

        // Snaps ring points to the squeezed edges before the starting positions are captured, so
        // the start and target grids follow the same rule.
        alignSymmetricPoints(pointGrid);

        // 当前位置坐标纹理
        float[] positionCoords = new float[pointGrid.size() * 2];
        int idx = 0;
        // Starting grid as fractions of the screen, roughly 0..1, in list order; points outside
        // the screen fall outside that range.
        for(int i = 0; i < pointGrid.size(); i++) {
            positionCoords[idx++] = pointGrid.get(i).x / (float) screenWidth;
            positionCoords[idx++] = pointGrid.get(i).y / (float) screenHeight;
        }

        mesh.setPositions(positionCoords);  // 设置位置坐标纹理


        // 目标位置
        PointF centerUpper = pointGrid.get(8);
        // These are the same PointF objects held in the list, so the edits below change pointGrid
        // in place. Indices 8–19 are the outer ring clockwise from the top-left quarter point, and
        // 20 is its center.
        PointF upperLeft = pointGrid.get(9);
        PointF upperMiddle = pointGrid.get(10);
        PointF upperRight = pointGrid.get(11);
        PointF left = pointGrid.get(12);
        PointF center = pointGrid.get(13);
        PointF right = pointGrid.get(14);
        PointF lowerLeft = pointGrid.get(15);
        PointF lowerMiddle = pointGrid.get(16);
        PointF lowerRight = pointGrid.get(17);
        PointF centerLower = pointGrid.get(18);
        PointF midLowerLeft = pointGrid.get(19);
        PointF midLowerRight = pointGrid.get(20);

        // 当前身体宽高,整体比例
        float currentBodyWidth = Math.abs(left.x - centerLower.x);
        // Width is the span between the right-center (12) and left-center (18) points, and height
        // the span between the top-center (9) and bottom-center (15) points of the outer ring.
        float currentBodyHeight = Math.abs(lowerLeft.y - upperLeft.y);
        float currentBodyAspectRatio = currentBodyWidth / currentBodyHeight;

        // 调整高度
        if(widenFactor >= 0) widenFactor *= 1.5f;
        // Worked example: width 400, height 800, segmentHeight 100 and widenFactor 1, raised to
        // 1.5, give extraWidth = min(40, 12.5) × 1.5 = 18.75 px.
        float extraWidth = Math.min(currentBodyWidth * 0.1f, segmentHeight / 8f) * widenFactor;
        // Simplifies to height × extraWidth / width, so the height changes by the same proportion
        // as the width; the example gives ((437.5 / 0.5) − 800) / 2 = 37.5 px. A zero height gives
        // an infinite ratio here.
        float heightDiff = ((currentBodyWidth + extraWidth * 2f) / currentBodyAspectRatio - currentBodyHeight) / 2f;
        // With a positive factor, all four side midpoints move toward the center (the top moves
        // down and the right moves left in pixel space); a negative factor moves them outward.
        upperLeft.y += heightDiff;
        lowerLeft.y -= heightDiff;
        left.x -= extraWidth;
        centerLower.x += extraWidth;

        // 更新其他对称点
        centerUpper.x = midLowerRight.x - (midLowerRight.x - centerLower.x) / 2f;
        // Rebuilds the other ring points from the four moved side midpoints and the unmoved center
        // 20, each as a midpoint between center and side, so the ring stays a rectangle with
        // quarter points.
        centerUpper.y = upperLeft.y;
        upperMiddle.x = midLowerRight.x + (left.x - midLowerRight.x) / 2f;
        upperMiddle.y = upperLeft.y;

        upperRight.x = left.x;
        upperRight.y = midLowerRight.y - (midLowerRight.y - upperLeft.y) / 2f;

        center.x = left.x;
        center.y = midLowerRight.y + (lowerLeft.y - midLowerRight.y) / 2f;

        right.x = lowerLeft.x + (left.x - lowerLeft.x) / 2f;
        right.y = lowerLeft.y;

        lowerMiddle.x = lowerLeft.x - (lowerLeft.x - centerLower.x) / 2f;
        lowerMiddle.y = lowerLeft.y;

        lowerRight.x = centerLower.x;
        lowerRight.y = centerLower.y + (lowerLeft.y - centerLower.y) / 2f;

        midLowerLeft.x = centerLower.x;
        midLowerLeft.y = centerLower.y - (centerLower.y - upperLeft.y) / 2f;

        // 长 / 宽
        float stepX = Math.abs(left.x - centerLower.x) / 25f;
        // A twenty-fifth of the resized ring's width and height; the smaller of the two bounds the
        // slant offset.
        float stepY = Math.abs(lowerLeft.y - upperLeft.y) / 25f;
        // Direction from point 0 to point 32 of the raw, un-remapped input (entries 0–1 and
        // 64–65), scaled to pixels.
        float dy = (marks[65] - marks[1]) * screenHeight;
        float dx = (marks[64] - marks[0]) * screenWidth;

        // 旋转角度
        float rotation = (float) Math.atan2(dy, dx);
        // Negative slant factors get a larger multiplier than positive ones.
        float multiplier = slantFactor < 0 ? 2.5f : 2f;

        // Shrinks the slant when the vertical step was reduced; for example, a halved step gives a
        // scale of about 0.15.
        multiplier *= scale;

        float ster = Math.min(stepY, stepX);
        // Worked example: stepX 16, stepY 30, segmentWidth 150, slantFactor 0.5 and scale 1 give
        // min(16, 120) × 0.5 × 2 = 16.
        float rotX = Math.min(ster, segmentWidth * 0.80f) * slantFactor * multiplier;
        // cos(−θ) equals cos θ, so for a level landmark line (θ = 0) xx is −16 and yy is 0 in the
        // example above.
        float xx = -(float)(rotX * Math.cos(-rotation));

        float yy = (float) (Math.min(Math.min(stepY, stepX), segmentWidth * 0.80f) * slantFactor * multiplier * Math.sin(-rotation));

        // 倾斜变化
        centerUpper.offset(yy, xx);
        // PointF.offset takes (dx, dy), so yy shifts x and xx shifts y; in the example the whole
        // ring 8–20 moves 16 px up. Only the outer ring moves, while points 0–7 and 21–32 stay
        // put.
        upperLeft.offset(yy, xx);
        upperMiddle.offset(yy, xx);
        upperRight.offset(yy, xx);
        left.offset(yy, xx);
        center.offset(yy, xx);
        right.offset(yy, xx);
        lowerLeft.offset(yy, xx);
        lowerMiddle.offset(yy, xx);
        lowerRight.offset(yy, xx);
        centerLower.offset(yy, xx);
        midLowerLeft.offset(yy, xx);
        midLowerRight.offset(yy, xx);


        // Re-snaps after the move so that points on squeezed edges share the side point's
        // coordinate again.
        alignSymmetricPoints(pointGrid);

        // 目标位置纹理
        float[] targetPositionCoords = new float[pointGrid.size() * 2];
        idx = 0;
        for(int i = 0; i < pointGrid.size(); i++) {
            // The warped grid is mapped to the −1..1 range (x' = 2x/width − 1), unlike the 0..1
            // starting grid, and keeps pixel y pointing down.
            targetPositionCoords[idx++] = (2.0f * (pointGrid.get(i).x / (float) screenWidth) - 1.0f);
            targetPositionCoords[idx++] = (2.0f * (pointGrid.get(i).y / (float) screenHeight) - 1.0f);
        }

        mesh.setTextureCoords(targetPositionCoords);// 设置目标位置纹理坐标

        // The static array is passed as is, with no copy made here.
        short[] triangles = triangleIndices;
        mesh.setTriangleIndices(triangles);

        return mesh;
    }

    /**
     * Picks a horizontal spacing of a tenth of the box width, capped at width/15. When the box
     * plus margins would leave the screen, it shrinks the step, may move the static minX/maxX, and
     * sets FLAG_LEFT/FLAG_RIGHT.
     */
    private static int computeHorizontalSteps(float minX, float maxX, float screenWidth) {
        int stepX = (int) (Math.abs(maxX - minX) / 10f);
        stepX = (int) Math.min(stepX, screenWidth / 15f);
        // Requires four steps to the left and three to the right.
        boolean leftOut = minX - stepX * 2 - stepX * 2 < 0f;
        boolean rightOut = maxX + stepX + stepX * 2 > screenWidth;
        if (leftOut || rightOut) {
            int stepXLeft = stepX;
            int stepXRight = stepX;
            float poseWidth = maxX - minX;
            float newMinX;
            float newMaxX;

            if (leftOut) {
                // The largest step that still fits four steps left of minX; the right side fits
                // three steps.
                stepXLeft = (int) (minX / 4.0);
            }

            if (rightOut) {
                stepXRight = (int) ((screenWidth - maxX) / 3.0);
            }

            // A fitting step under 10 px counts as too small, so the box is moved or both sides
            // are squeezed instead.
            if (stepXLeft < 10 || stepXRight < 10) {
                if (rightOut && !leftOut) {
                    stepX = (int) (stepX / 2f);
                    // Box pushed left so its right edge sits 2.1 steps from the screen edge,
                    // keeping its width; the left is clamped at 0.
                    newMaxX = screenWidth - stepX * 2 - stepX * 0.10f;
                    newMinX = (float) Math.max(newMaxX - poseWidth, 0.0);
                    adjustFlags |= FLAG_RIGHT;  // 设置调整右边
                } else if (!rightOut && leftOut) {
                    stepX = (int) (stepX / 2f);
                    newMinX = stepX * 2 + stepX * 1.0f;
                    newMaxX = Math.min(newMinX + poseWidth, screenWidth);
                    adjustFlags |= FLAG_LEFT;  // 设置调整左边
                } else {
                    // Both sides are out, so the step drops to a third and the box stays where it
                    // is.
                    stepX = (int) (stepX / 3f);
                    adjustFlags |= (FLAG_LEFT | FLAG_RIGHT); // 设置调整左右两边
                    newMinX = minX;
                    newMaxX = maxX;
                }
                BodyWarp.maxX = newMaxX;
                BodyWarp.minX = newMinX;
            } else {
                // Both fitting steps are usable, so the smaller one keeps both margins on screen,
                // with no flag and no move.
                stepX = Math.min(stepXLeft, stepXRight);
            }
        }
        return stepX;
    }

    /**
     * The vertical counterpart of computeHorizontalSteps, needing seven steps above and four
     * below, with a 20 px floor. Example: height 1000, minY 100, maxY 600 give step 50; the top is
     * out, and the top fit of 14 is under 20, so the step becomes 25, the box moves to 175–675,
     * and scale is 0.15.
     */
    private static int computeVerticalSteps(float minY, float maxY, float screenHeight) {
        scale = 1.0f;
        int stepY = (int) (Math.abs(maxY - minY) / 10f); // 间隔为 1/10
        stepY = (int) Math.min(stepY, screenHeight / 15f);
        // The int step is promoted in these products, so the margins are whole multiples.
        boolean topOut = minY - stepY * 4 - stepY * 3 < 0f;
        boolean bottomOut = maxY + stepY + stepY * 3 > screenHeight;
        if (topOut || bottomOut) {
            int stepYTop = stepY, stepYBottom = stepY;
            float newMinY, newMaxY;
            float baseStepY = stepY;

            float poseHeight = maxY - minY;
            if (topOut) {
                stepYTop = (int) (minY / 7.0);
            }

            if (bottomOut) {
                stepYBottom = (int) ((screenHeight - maxY) / 4.0);
            }

            if (stepYTop < 20 || stepYBottom < 20) {
                if (bottomOut && !topOut) {
                    stepY = (int) (stepY / 2f); // 间隔为 1/2
                    newMaxY = screenHeight - stepY * 3 - stepY * 0.5f;
                    newMinY = (float) Math.max(newMaxY - poseHeight, 0.0);
                    adjustFlags |= FLAG_BOTTOM;
                } else if (!bottomOut && topOut) {
                    stepY = (int) (stepY / 2f);
                    // Places the top of the box seven steps below the screen top, keeping its
                    // height and clamping the bottom at the screen height.
                    newMinY = stepY * 3 + stepY * 4;
                    newMaxY = Math.min(newMinY + poseHeight, screenHeight);
                    adjustFlags |= FLAG_TOP;
                } else {
                    stepY = (int) (stepY / 3f); // 间隔为 1/3
                    adjustFlags |= (FLAG_TOP | FLAG_BOTTOM);
                    newMinY = minY;
                    newMaxY = maxY;
                }
                // Compares the reduced step with the first one; the 0.3 factor sets scale well
                // below 1 even when the step is only halved.
                scale = stepY * 0.3f / baseStepY;
                BodyWarp.maxY = newMaxY;
                BodyWarp.minY = newMinY;
            } else {
                stepY = Math.min(stepYTop, stepYBottom); // 取新的间隔
                // Also computed when the step fits, so scale differs from 1 whenever the top or
                // bottom was out.
                scale = (float) (stepY * 0.3 / baseStepY);
            }
        }
        return stepY;
    }

    /**
     * 新增中心点
     * 重组为匹配原 mesh 点数组的 float 数组
     */
    public static float[] remapLandmarks(float[] sourcePoints) {
        // Each output pair copies one source pair chosen by FaceIndexTable.indices, so the source
        // must be long enough for the largest index used.
        float[] destPoints = new float[144]; // 目标有 72 个点
        for (int i = 0; i < destPoints.length; i += 2) {
            int index = FaceIndexTable.indices[i / 2] * 2;
            destPoints[i] = sourcePoints[index];
            destPoints[i + 1] = sourcePoints[index + 1];
        }
        // Output points 48 and 55 are replaced by the midpoints of their neighbors (47 and 49, 54
        // and 56), so the source values picked for them are discarded.
        destPoints[96] = (destPoints[94] + destPoints[98]) / 2.0f; // x 坐标
        destPoints[97] = (destPoints[95] + destPoints[99]) / 2.0f; // y 坐标
        destPoints[110] = (destPoints[108] + destPoints[112]) / 2.0f; // x 坐标
        destPoints[111] = (destPoints[109] + destPoints[113]) / 2.0f; // y 坐标
        return destPoints;
    }

    /**
     * 构建网格控制点
     */
    private static List<PointF> buildControlPoints(float screenWidth, float screenHeight, float subdivideY, float subdivideX, float minX, float minY, float maxX, float maxY) {
        // The vertical step sets horizontal distances and the horizontal step sets vertical ones:
        // for example, the top margin is 4 × subdivideX and the left margin is subdivideY.
        float upperSpacing = 2.0f * subdivideY;
        float lowerSpacing = 3.0f * subdivideX;

        List<PointF> points = new ArrayList<>();

        // 外部边界点
        float outerLeft = minX - subdivideY;
        // Box grown by one step on the left, right and bottom and by four on the top; this forms
        // the outer ring.
        float outerTop = minY - 4.0f * subdivideX;
        float outerRight = maxX + subdivideY;
        float outerBottom = maxY + subdivideX;

        // 内部边界点
        float innerLeft = outerLeft - upperSpacing;
        // Named inner, yet it lies outside the outer rectangle by one more spacing on every side.
        float innerTop = outerTop - lowerSpacing;
        float innerRight = outerRight + upperSpacing;
        float innerBottom = outerBottom + lowerSpacing;

        // 边界保护
        float leftProtected = Math.min(innerLeft - 1.0f, 0.0f);
        // Each value is at or beyond its screen edge and is pushed a further pixel past the larger
        // rectangle whenever that rectangle crosses the edge.
        float topProtected = Math.min(innerTop - 1.0f, 0.0f);
        float rightProtected = Math.max(innerRight + 1.0f, screenWidth);
        float bottomProtected = Math.max(innerBottom + 1.0f, screenHeight);

        // 添加边界外点
        points.add(new PointF(leftProtected, topProtected));
        // Indices 0–7 are the frame: top-left corner, top middle, top-right, left middle, right
        // middle, bottom-left, bottom middle and bottom-right. Only index 0 uses both protected
        // values; the others sit on screen edges 0.
        points.add(new PointF(rightProtected / 2f, 0));
        points.add(new PointF(rightProtected, 0));
        points.add(new PointF(0, bottomProtected / 2f));
        points.add(new PointF(rightProtected, bottomProtected / 2f));
        points.add(new PointF(0, bottomProtected));
        points.add(new PointF(rightProtected / 2f, bottomProtected));
        points.add(new PointF(rightProtected, bottomProtected));

        // 外部矩形边界点
        PointF outerTopLeft = new PointF(outerLeft, outerTop);
        // Added as indices 8–19 clockwise, as quarter points on the top and bottom and half-height
        // points on the sides, with the rectangle's corners left out, followed by the center at
        // 20.
        PointF outerTopCenter = new PointF((outerLeft + outerRight) / 2f, outerTop);
        PointF outerTopRight = new PointF(outerRight, outerTop);
        PointF outerLeftCenter = new PointF(outerLeft, (outerTop + outerBottom) / 2f);
        PointF outerCenter = new PointF(outerTopCenter.x, outerLeftCenter.y); // 新增中心点坐标
        PointF outerRightCenter = new PointF(outerRight, (outerTop + outerBottom) / 2f);
        PointF outerBottomLeft = new PointF(outerLeft, outerBottom);
        PointF outerBottomCenter = new PointF((outerLeft + outerRight) / 2f, outerBottom);
        PointF outerBottomRight = new PointF(outerRight, outerBottom);

        // 添加外部矩形角点和边线中点
        points.add(new PointF(outerTopCenter.x - (outerTopCenter.x - outerTopLeft.x) / 2f, outerTopCenter.y));
        points.add(outerTopCenter);
        points.add(new PointF(outerTopCenter.x + (outerTopRight.x - outerTopCenter.x) / 2f, outerTopCenter.y));
        points.add(new PointF(outerRightCenter.x, outerRightCenter.y - (outerRightCenter.y - outerTopRight.y) / 2f));
        points.add(outerRightCenter);
        points.add(new PointF(outerRightCenter.x, outerRightCenter.y + (outerBottomRight.y - outerRightCenter.y) / 2f));
        points.add(new PointF(outerBottomCenter.x + (outerBottomRight.x - outerBottomCenter.x) / 2f, outerBottomCenter.y));
        points.add(outerBottomCenter);
        points.add(new PointF(outerBottomCenter.x - (outerBottomCenter.x - outerBottomLeft.x) / 2f, outerBottomCenter.y));
        points.add(new PointF(outerLeftCenter.x, outerLeftCenter.y + (outerBottomLeft.y - outerLeftCenter.y) / 2f));
        points.add(outerLeftCenter);
        points.add(new PointF(outerLeftCenter.x, outerLeftCenter.y - (outerLeftCenter.y - outerTopLeft.y) / 2f));
        points.add(outerCenter);

        // 内部矩形边界点
        PointF innerTopLeft = new PointF(innerLeft, innerTop);
        // Same clockwise layout for the larger rectangle at indices 21–32, with no center point,
        // giving 33 grid points in all.
        PointF innerTopCenter = new PointF((innerLeft + innerRight) / 2f, innerTop);
        PointF innerTopRight = new PointF(innerRight, innerTop);
        PointF innerLeftCenter = new PointF(innerLeft, (innerTop + innerBottom) / 2f);
        PointF innerRightCenter = new PointF(innerRight, (innerTop + innerBottom) / 2f);
        PointF innerBottomLeft = new PointF(innerLeft, innerBottom);
        PointF innerBottomCenter = new PointF((innerLeft + innerRight) / 2f, innerBottom);
        PointF innerBottomRight = new PointF(innerRight, innerBottom);

        // 添加内部矩形角点和边线中点
        points.add(new PointF(innerTopCenter.x - (innerTopCenter.x - innerTopLeft.x) / 2f, innerTopCenter.y));
        points.add(innerTopCenter);
        points.add(new PointF(innerTopCenter.x + (innerTopRight.x - innerTopCenter.x) / 2f, innerTopCenter.y));
        points.add(new PointF(innerRightCenter.x, innerRightCenter.y - (innerRightCenter.y - innerTopRight.y) / 2f));
        points.add(innerRightCenter);
        points.add(new PointF(innerRightCenter.x, innerRightCenter.y + (innerBottomRight.y - innerRightCenter.y) / 2f));
        points.add(new PointF(innerBottomCenter.x + (innerBottomRight.x - innerBottomCenter.x) / 2f, innerBottomCenter.y));
        points.add(innerBottomCenter);
        points.add(new PointF(innerBottomCenter.x - (innerBottomCenter.x - innerBottomLeft.x) / 2f, innerBottomCenter.y));
        points.add(new PointF(innerLeftCenter.x, innerLeftCenter.y + (innerBottomLeft.y - innerLeftCenter.y) / 2f));
        points.add(innerLeftCenter);
        points.add(new PointF(innerLeftCenter.x, innerLeftCenter.y - (innerLeftCenter.y - innerTopLeft.y) / 2f));

        return points;
    }

    /**
     * 将归一化坐标转换为像素坐标
     * @param normalizedCoords 归一化坐标数组
     * @param width 屏幕宽度
     * @param height 屏幕高度
     * @return 转换后的像素坐标数组
     */
    public static float[] toPixelCoords(float[] normalizedCoords, float width, float height) {
        // x = (nx + 1)/2 × width and y = (1 − ny)/2 × height, so −1..1 input becomes pixels with y
        // flipped; for example nx = 0 gives width/2 and ny = 1 gives 0, the top.
        float[] pixelCoords = new float[normalizedCoords.length];
        // A trailing odd entry is not converted and stays 0.
        for (int i = 0; i < normalizedCoords.length / 2; i++) {
            pixelCoords[i * 2] = (width - ((1.0f - normalizedCoords[i * 2]) * 0.5f * width)); // x坐标
            pixelCoords[i * 2 + 1] = (1.0f - normalizedCoords[i * 2 + 1]) * 0.5f * height; // y坐标
        }
        return pixelCoords;
    }

    /**
     * 对称的点保持对称
     */
    private static void alignSymmetricPoints(List<PointF> pointGrid) {
        // The top-left and bottom-left quarter points (8, 16) take the left side's x (18); on the
        // larger ring, points 21 and 29 take the x of 31.
        if ((adjustFlags & FLAG_LEFT) != 0) {
            PointF centralPoint = pointGrid.get(18);
            PointF topLeftPoint = pointGrid.get(8);
            PointF bottomLeftPoint = pointGrid.get(16);
            topLeftPoint.x = centralPoint.x;
            bottomLeftPoint.x = centralPoint.x;

            PointF outerCentralPoint = pointGrid.get(31);
            PointF innerTopLeftPoint = pointGrid.get(21);
            PointF innerBottomLeftPoint = pointGrid.get(29);
            innerTopLeftPoint.x = outerCentralPoint.x;
            innerBottomLeftPoint.x = outerCentralPoint.x;
        }

        // Mirror of the left case: points 10 and 14 take the x of 12, and points 23 and 27 take
        // the x of 25.
        if ((adjustFlags & FLAG_RIGHT) != 0) {
            PointF rightCentralPoint = pointGrid.get(12);
            PointF topRightPoint = pointGrid.get(10);
            PointF bottomRightPoint = pointGrid.get(14);
            topRightPoint.x = rightCentralPoint.x;
            bottomRightPoint.x = rightCentralPoint.x;

            PointF outerRightCentralPoint = pointGrid.get(25);
            PointF innerTopRightPoint = pointGrid.get(23);
            PointF innerBottomRightPoint = pointGrid.get(27);
            innerTopRightPoint.x = outerRightCentralPoint.x;
            innerBottomRightPoint.x = outerRightCentralPoint.x;
        }

        // The upper side points (19, 11) take the top center's y (9); on the larger ring, 32 and
        // 24 take the y of 22.
        if ((adjustFlags & FLAG_TOP) != 0) {
            PointF topCentralPoint = pointGrid.get(9);
            PointF topLeftPoint = pointGrid.get(19);
            PointF topRightPoint = pointGrid.get(11);
            topLeftPoint.y = topCentralPoint.y;
            topRightPoint.y = topCentralPoint.y;

            PointF outerTopCentralPoint = pointGrid.get(22);
            PointF innerTopLeft = pointGrid.get(32);
            PointF innerTopRight = pointGrid.get(24);
            innerTopLeft.y = outerTopCentralPoint.y;
            innerTopRight.y = outerTopCentralPoint.y;
        }

        // The lower side points (17, 13) take the bottom center's y (15); on the larger ring, 30
        // and 26 take the y of 28.
        if ((adjustFlags & FLAG_BOTTOM) != 0) {
            PointF bottomCentralPoint = pointGrid.get(15);
            PointF bottomLeftPoint = pointGrid.get(17);
            PointF bottomRightPoint = pointGrid.get(13);
            bottomLeftPoint.y = bottomCentralPoint.y;
            bottomRightPoint.y = bottomCentralPoint.y;

            PointF outerBottomCentralPoint = pointGrid.get(28);
            PointF innerBottomLeft = pointGrid.get(30);
            PointF innerBottomRight = pointGrid.get(26);
            innerBottomLeft.y = outerBottomCentralPoint.y;
            innerBottomRight.y = outerBottomCentralPoint.y;
        }
    }

    /**
     * Grouped in threes, each entry is an index into the 33-point grid built by
     * buildControlPoints, so any change to that point order must be matched here.
     */
    public static final short[] triangleIndices = {
            0, 21, 22,   0, 1, 22,   1, 22, 2,   2, 22, 23,   2, 23, 24,   2, 24, 25,   4, 2, 25,   4, 7, 25,


            7, 25, 26,   7, 26, 27,   7, 27, 28,   6, 7, 28,   6, 28, 5,   5, 28, 29,   5, 29, 30,   5, 30, 31,


            5, 31, 3,   3, 31, 0,   0, 31, 32,   0, 32, 21,   21, 8, 22,   8, 22, 9,   22, 9, 10,   22, 23,


            10, 23, 10, 11, 11, 23, 24, 11, 23, 24, 24, 11, 25, 11, 25, 12, 12, 25, 13, 13, 25, 26, 13, 26, 27, 13, 14,


            27, 14, 27, 28, 15, 28, 14, 16, 15, 28, 29, 16, 28, 29, 16, 17, 17, 30, 29, 31, 30, 17, 31, 18, 17,


            31, 18, 19, 31, 32, 19, 32, 19, 21, 19, 21, 8, 8, 9, 20, 9, 10, 20, 10, 11, 20, 11, 12, 20, 12, 13, 20,


            13, 14, 20, 14, 15, 20, 15, 16, 20, 16, 17, 20, 17, 18, 20, 18, 19, 20, 19, 8, 20
    };
}
