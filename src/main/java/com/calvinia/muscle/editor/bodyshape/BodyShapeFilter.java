/*
 * Turns per-body pose landmarks into warp parameters for breasts, hips, neck, shoulders, an angled
 * shoulder area and belly, and feeds them as float-array uniforms to one GL program that redraws a
 * texture through a full-screen quad. The arrays are sized once from maxBodies, and each body owns
 * a fixed-stride slot in every array. updateFromLandmarks fills one body's geometry slots, the
 * set*Scale methods fill its strength slots, and draw uploads every array in full on each call.
 * setViewSize must run before updateFromLandmarks, because landmarks are normalized and get scaled
 * by the view size when read. clearValues zeroes only the strengths and leaves the geometry in
 * place.
 */
package com.calvinia.muscle.editor.bodyshape;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.bezier.PointMath;
import com.calvinia.muscle.editor.geometry.GeometryUtil;

import java.util.Arrays;

/**
 * 身体形态变形滤镜（将乳房、肩、髋部、颈部、腹部等多项变形封装到一个 OpenGL 程序中）。
 * 支持最多 maxBodies 个身体的并行变形，参数通过 uniform 数组传入着色器。
 */
public class BodyShapeFilter {
    /**
     * Upper bound on bodies handled; it fixes every array length and is spliced into the fragment
     * shader source, so it cannot change after construction.
     */
    private final int maxBodies;
    /**
     * Handle from GlUtils.createProgram; releaseProgram sets it to -1, so a second release does
     * nothing.
     */
    private int programId;

    // OpenGL 位置与纹理坐标属性
    private int positionAttrib;
    private int texCoordAttrib;
    private int vertexMatrixLocation;
    private int textureMatrixLocation;
    private int inputTextureLocation;
    private int resolutionLocation;

    // 各特征的 uniform 位置
    private int breastLeftParamLocation;
    private int breastRightParamLocation;
    private int breastScaleLocation;
    private int hipCenterLocation;
    private int hipSizeRadianLocation;
    private int hipScaleLocation;
    private int neckCenterLocation;
    private int neckOffsetLocation;
    private int neckRadiusLocation;
    private int neckScaleLocation;
    private int shoulderLeftParamLocation;
    private int shoulderRightParamLocation;
    private int shoulderScaleLocation;
    private int angleShoulderLeftLocation;
    private int angleShoulderRightLocation;
    private int angleShoulderScaleLocation;
    private int bellyParamLocation;
    private int bellyScaleLocation;

    /**
     * Output size in pixels, set by setViewSize. It is sent as the resolution uniform and turns
     * normalized landmarks into pixel coordinates, so points read while it is 0 all collapse to
     * the origin.
     */
    private int viewWidth;
    private int viewHeight;

    // 各变形参数数组（长度为 maxBodies * 每身体参数个数）
    private float[] shoulderLeftParams;
    private float[] shoulderRightParams;
    private float[] shoulderScaleValues;
    private float[] angleShoulderLeftParams;
    private float[] angleShoulderRightParams;
    private float[] angleShoulderScaleValues;
    private float[] breastLeftParams;
    private float[] breastRightParams;
    private float[] breastScaleValues;
    private float[] hipCenters;
    private float[] hipSizeRadians;
    private float[] hipScaleValues;
    private float[] neckCenters;
    private float[] neckOffsets;
    private float[] neckRadii;
    private float[] neckScaleValues;
    private float[] bellyParams;
    private float[] bellyScaleValues;

    /**
     * The arrays are allocated first because they depend only on maxBodies. Program creation and
     * the location lookups issue GL calls, so construction needs a GL context current on the
     * calling thread.
     */
    public BodyShapeFilter(int maxBodies) {
        this.maxBodies = maxBodies;
        allocateArrays();
        String vs = GlUtils.loadShader("5bb30c01badf36e207e1cb7a3bc8ebc0");
        // Only the fragment source gets the body count substituted.
        String fs = replaceBodyCount(GlUtils.loadShader("d8d1f30457ce954173c88f8d46866498"));
        initProgram(vs, fs);
    }

    /**
     * Replaces only the first '@' in the source with maxBodies; for example 4 turns '@' into '4',
     * and any later '@' stays as is.
     */
    private String replaceBodyCount(String fs) {
        return fs.replaceFirst("@", String.valueOf(maxBodies));
    }

    /**
     * Linear blend from a (t=0) to b (t=1). A t outside [0,1] extrapolates, as computeBreastParams
     * does with negative t; for example a=(0,0), b=(10,0), t=-0.2 gives (-2,0).
     */
    private PointF interpolatePoint(PointF a, PointF b, float t) {
        float u = 1.0f - t;
        return new PointF(a.x * u + b.x * t, a.y * u + b.y * t);
    }

    /**
     * Caches attribute and uniform locations once per program. A name absent from the linked
     * program yields -1, and GL silently ignores uniform uploads to location -1.
     */
    private void initProgram(String vertexShader, String fragmentShader) {
        programId = GlUtils.createProgram(vertexShader, fragmentShader);
        positionAttrib = GLES20.glGetAttribLocation(programId, "position");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "texCoord");
        vertexMatrixLocation = GLES20.glGetUniformLocation(programId, "vertexMatrix");
        textureMatrixLocation = GLES20.glGetUniformLocation(programId, "textureMatrix");
        inputTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        resolutionLocation = GLES20.glGetUniformLocation(programId, "resolution");

        bellyParamLocation = GLES20.glGetUniformLocation(programId, "belly_param");
        bellyScaleLocation = GLES20.glGetUniformLocation(programId, "belly_scale");

        breastLeftParamLocation = GLES20.glGetUniformLocation(programId, "breast_left_param");
        breastRightParamLocation = GLES20.glGetUniformLocation(programId, "breast_right_param");
        breastScaleLocation = GLES20.glGetUniformLocation(programId, "breast_scale");

        hipCenterLocation = GLES20.glGetUniformLocation(programId, "hip_center");
        hipSizeRadianLocation = GLES20.glGetUniformLocation(programId, "hip_size_radian");
        hipScaleLocation = GLES20.glGetUniformLocation(programId, "hip_scale");

        neckCenterLocation = GLES20.glGetUniformLocation(programId, "neck_center");
        neckOffsetLocation = GLES20.glGetUniformLocation(programId, "neck_offset");
        neckRadiusLocation = GLES20.glGetUniformLocation(programId, "neck_radius");
        neckScaleLocation = GLES20.glGetUniformLocation(programId, "neck_scale");

        shoulderLeftParamLocation = GLES20.glGetUniformLocation(programId, "shoulder_left_param");
        shoulderRightParamLocation = GLES20.glGetUniformLocation(programId, "shoulder_right_param");
        shoulderScaleLocation = GLES20.glGetUniformLocation(programId, "shoulder_scale");

        angleShoulderLeftLocation = GLES20.glGetUniformLocation(programId, "angleshoulder_left_params");
        angleShoulderRightLocation = GLES20.glGetUniformLocation(programId, "angleshoulder_right_params");
        angleShoulderScaleLocation = GLES20.glGetUniformLocation(programId, "angleshoulder_scale");
    }

    /**
     * The belly center is 19.1% of the way from the hip midpoint (landmarks 12, 11) toward the
     * shoulder midpoint (6, 5). Width is 0.768 times the hip distance and height is 0.196 of
     * width; hips 200 px apart give width 153.6 and height about 30.1.
     */
    private void computeBellyParams(float[] points, int i) {
        PointF p1 = getLandmarkPoint(points, i, 6);
        PointF p2 = getLandmarkPoint(points, i, 5);
        PointF p3 = getLandmarkPoint(points, i, 12);
        PointF p4 = getLandmarkPoint(points, i, 11);
        PointF m1 = PointMath.lerp(p3, p4, 0.5f);
        PointF m2 = PointMath.lerp(p1, p2, 0.5f);
        PointF center = PointMath.lerp(m1, m2, 0.191f);
        float width = 2.0f * PointMath.distance(p3, p4) * 0.384f;
        float height = width * 0.196f;
        // Four floats per body: center x, center y, width, height.
        int offset = i * 4;
        bellyParams[offset + 0] = center.x;
        bellyParams[offset + 1] = center.y;
        bellyParams[offset + 2] = width;
        bellyParams[offset + 3] = height;
    }

    /**
     * Places one point per breast from the shoulder (6, 5) and hip (12, 11) landmarks, then stores
     * x, scaled y and a height for each side at stride 3.
     */
    private void computeBreastParams(float[] points, int i) {
        PointF p1 = getLandmarkPoint(points, i, 6);
        PointF p2 = getLandmarkPoint(points, i, 5);
        PointF p3 = getLandmarkPoint(points, i, 12);
        PointF p4 = getLandmarkPoint(points, i, 11);
        PointF leftMid = new PointF((p1.x + p3.x) / 2, (p1.y + p3.y) / 2);
        PointF rightMid = new PointF((p2.x + p4.x) / 2, (p2.y + p4.y) / 2);
        float angle1 = (float) Math.atan2(p2.y - p1.y, p2.x - p1.x);
        float angle2 = (float) Math.atan2(p4.y - p3.y, p4.x - p3.x);
        // diff is the tilt of the shoulder line minus the tilt of the hip line, in radians; it
        // skews the side shifts and heights so the two sides differ when the torso leans.
        float diff = angle1 - angle2;
        // Positive and negative diff use swapped weights 0.8 and 1.2. With diff = 0.1 the right
        // factor is -0.2+0.08 = -0.12 and yff is -0.2-0.12 = -0.32; with diff = 0 both are -0.2.
        float coeffRight = diff > 0 ? 0.8f * diff : 1.2f * diff;
        float yff = -0.2f - (diff > 0 ? 1.2f * diff : 0.8f * diff);
        // Negative factors push each side midpoint outward, away from the other side; at -0.2 each
        // moves out by a fifth of the distance between them.
        PointF leftShifted = interpolatePoint(leftMid, rightMid, yff);
        PointF rightShifted = interpolatePoint(rightMid, leftMid, -0.2f + coeffRight);
        // The center sits 20% of the way from the shoulder midpoint toward the midpoint of the two
        // shifted side points, and each breast point lies halfway between its shifted side point
        // and that center.
        PointF center = interpolatePoint(interpolatePoint(p1, p2, 0.5f), interpolatePoint(leftShifted, rightShifted, 0.5f), 0.2f);
        PointF breastLeft = interpolatePoint(leftShifted, center, 0.5f);
        PointF breastRight = interpolatePoint(rightShifted, center, 0.5f);
        float dist = GeometryUtil.distance(breastLeft, breastRight);
        float size = dist * 0.65f;
        // Heights split by diff: with size 100 and diff 0.2, left is 95 and right is 105; at diff
        // 0 both equal size.
        float heightL = size * (1 - diff * 0.25f);
        float heightR = size * (1 + diff * 0.25f);
        // 乳房参数
        int offset = i * 3;
        breastLeftParams[offset + 0] = breastLeft.x;
        // y is divided by 1.03, pulling it about 2.9% toward zero, while x is stored unchanged.
        breastLeftParams[offset + 1] = breastLeft.y / 1.03f;
        breastLeftParams[offset + 2] = heightL;
        breastRightParams[offset + 0] = breastRight.x;
        breastRightParams[offset + 1] = breastRight.y / 1.03f;
        breastRightParams[offset + 2] = heightR;
    }

    /**
     * Builds an offset circle beyond each shoulder point and stores position xy, direction xy and
     * radius at stride 5 per side.
     */
    private void computeAngleShoulderParams(float[] points, int i) {
        PointF p1 = getLandmarkPoint(points, i, 6);
        PointF p2 = getLandmarkPoint(points, i, 5);
        float angle = (float) Math.atan2(p2.y - p1.y, p2.x - p1.x);
        float width = PointMath.distance(p1, p2) * 0.721f;
        float radius = 0.5f * width;
        // Extrapolates 9.2% of the shoulder span beyond p1, away from p2.
        PointF baseL = PointMath.lerp(p1, p2, -0.092f);
        // 沿相对肩线偏转的方向移动基点
        PointF targetL = PointMath.offsetByAngle(baseL, (float) ((double) angle - 1.6399114116127436), radius * 0.278f);
        // dir is the full base-to-target vector, while pos stops at 99.4% of it.
        PointF dirL = PointMath.subtract(targetL, baseL);
        PointF posL = PointMath.lerp(baseL, targetL, 0.994f);
        angleShoulderLeftParams[i * 5 + 0] = posL.x;
        angleShoulderLeftParams[i * 5 + 1] = posL.y;
        angleShoulderLeftParams[i * 5 + 2] = dirL.x;
        angleShoulderLeftParams[i * 5 + 3] = dirL.y;
        angleShoulderLeftParams[i * 5 + 4] = radius;
        PointF baseR = PointMath.lerp(p2, p1, -0.092f);
        // Mirrors the left side: the base is extrapolated beyond p2, and the angle is angle - π
        // plus the same constant instead of angle minus it.
        PointF targetR = PointMath.offsetByAngle(baseR, (float) ((double) angle - 3.141592653589793 + 1.6399114116127436), radius * 0.278f);
        PointF dirR = PointMath.subtract(targetR, baseR);
        PointF posR = PointMath.lerp(baseR, targetR, 0.994f);
        angleShoulderRightParams[i * 5 + 0] = posR.x;
        angleShoulderRightParams[i * 5 + 1] = posR.y;
        angleShoulderRightParams[i * 5 + 2] = dirR.x;
        angleShoulderRightParams[i * 5 + 3] = dirR.y;
        angleShoulderRightParams[i * 5 + 4] = radius;
    }

    /**
     * The hip center is 5% of the way from the hip midpoint (12, 11) toward the midpoint of
     * landmarks 14 and 13. Width uses only the horizontal hip gap.
     */
    private void computeHipParams(float[] points, int i) {
        PointF p1 = getLandmarkPoint(points, i, 12);
        PointF p2 = getLandmarkPoint(points, i, 11);
        PointF p3 = getLandmarkPoint(points, i, 14);
        PointF p4 = getLandmarkPoint(points, i, 13);
        PointF hipTopA = interpolatePoint(p1, p2, 0.5f);
        PointF hipBottomA = interpolatePoint(p3, p4, 0.5f);
        PointF hipMid = interpolatePoint(hipTopA, hipBottomA, 0.05f);
        float width = Math.abs(p2.x - p1.x) * 1.0f;
        // This equals 0.75 * 0.95 times the top-minus-bottom y gap, so it is negative whenever
        // landmarks 14/13 have larger y than the hips. For example, top y 400 and bottom y 600
        // give hipMid.y 410 and a height of -142.5.
        float heightHip = (hipMid.y - hipBottomA.y) * 0.75f;
        float angle = (float) Math.atan2(p2.y - p1.y, p2.x - p1.x);
        // Centers use two slots per body; size and angle use three.
        int idx2 = i * 2;
        int idx3 = i * 3;
        hipCenters[idx2 + 0] = hipMid.x;
        hipCenters[idx2 + 1] = hipMid.y;
        hipSizeRadians[idx3 + 0] = width;
        hipSizeRadians[idx3 + 1] = heightHip;
        hipSizeRadians[idx3 + 2] = angle;
    }

    /**
     * Derives a left and a right neck point, radius and offset from the shoulders (6, 5) and
     * landmarks 4 and 3, then a middle entry from both.
     */
    private void computeNeckParams(float[] points, int i) {
        PointF p1 = getLandmarkPoint(points, i, 6);
        PointF p2 = getLandmarkPoint(points, i, 5);
        PointF p3 = getLandmarkPoint(points, i, 4);
        PointF p4 = getLandmarkPoint(points, i, 3);
        // 左侧颈部
        PointF arm1 = interpolatePoint(p1, p2, 0.45f);
        // arm1 is 45% along the shoulder line from p1 and arm2 is 40% from p1 toward landmark 4;
        // the neck point lies 22% of the way from arm2 to arm1.
        PointF arm2 = interpolatePoint(p1, p3, 0.4f);
        PointF neckLeft = interpolatePoint(arm2, arm1, 0.22f);
        float r1 = Math.min(GeometryUtil.distance(neckLeft, arm1), GeometryUtil.distance(neckLeft, p1));
        PointF offL = new PointF(arm1.x - neckLeft.x, arm1.y - neckLeft.y);
        // Each offset component is capped from above at the radius, while negative components pass
        // unchanged; a quarter of the result is stored.
        offL.x = Math.min(offL.x, r1);
        offL.y = Math.min(offL.y, r1);
        PointF smallOff = new PointF(0.25f * offL.x, 0.25f * offL.y);
        // Per body, centers and offsets hold left xy, right xy, then middle xy, and radii hold
        // left, right, middle.
        neckCenters[i * 6 + 0] = neckLeft.x;
        neckCenters[i * 6 + 1] = neckLeft.y;
        neckOffsets[i * 6 + 0] = smallOff.x;
        neckOffsets[i * 6 + 1] = smallOff.y;
        neckRadii[i * 3 + 0] = r1;
        // 右侧颈部
        PointF arm1r = interpolatePoint(p2, p1, 0.45f);
        PointF arm2r = interpolatePoint(p2, p4, 0.4f);
        PointF neckRight = interpolatePoint(arm2r, arm1r, 0.22f);
        float r2 = Math.min(GeometryUtil.distance(neckRight, arm1r), GeometryUtil.distance(neckRight, p2));
        PointF offR = new PointF(arm1r.x - neckRight.x, arm1r.y - neckRight.y);
        offR.x = Math.min(offR.x, r2);
        offR.y = Math.min(offR.y, r2);
        PointF smallOffR = new PointF(0.25f * offR.x, 0.25f * offR.y);
        neckCenters[i * 6 + 2] = neckRight.x;
        neckCenters[i * 6 + 3] = neckRight.y;
        neckOffsets[i * 6 + 2] = smallOffR.x;
        neckOffsets[i * 6 + 3] = smallOffR.y;
        neckRadii[i * 3 + 1] = r2;
        // 平均颈部
        PointF avg = interpolatePoint(p1, p2, 0.5f);
        neckCenters[i * 6 + 4] = avg.x;
        neckCenters[i * 6 + 5] = avg.y;
        // The middle entries average values written just above, so these lines must stay after
        // both side blocks.
        neckOffsets[i * 6 + 4] = (neckOffsets[i * 6 + 0] + neckOffsets[i * 6 + 2]) / 2.0f;
        neckOffsets[i * 6 + 5] = (neckOffsets[i * 6 + 1] + neckOffsets[i * 6 + 3]) / 2.0f;
        neckRadii[i * 3 + 2] = (neckRadii[i * 3 + 0] + neckRadii[i * 3 + 1]) / 2.0f;
    }

    private void computeShoulderParams(float[] points, int i) {
        PointF p1 = getLandmarkPoint(points, i, 6);
        PointF p2 = getLandmarkPoint(points, i, 5);
        float width = PointMath.distance(p1, p2);
        float angle = (float) Math.atan2(p2.y - p1.y, p2.x - p1.x);
        PointF shoulderL = PointMath.lerp(p1, p2, -0.234f);
        PointF shoulderR = PointMath.lerp(p2, p1, -0.234f);
        // Both points move by 0.093 of the span along (-sin, cos) of the shoulder angle, which is
        // perpendicular to the shoulder line; a span of 200 gives a shift of 18.6.
        shoulderL.x = (float) ((double) shoulderL.x - (double) (0.093f * width) * Math.sin((double) angle));
        shoulderL.y = (float) ((double) shoulderL.y + (double) (0.093f * width) * Math.cos((double) angle));
        shoulderR.x = (float) ((double) shoulderR.x - (double) (0.093f * width) * Math.sin((double) angle));
        shoulderR.y = (float) ((double) shoulderR.y + (double) (0.093f * width) * Math.cos((double) angle));
        // With a span of 200: leftWidth 105.2, leftHeight1 about 69.6, rightWidth 151.6,
        // rightHeight1 about 190.7.
        float leftWidth = 2.0f * 0.263f * width;
        float rightWidth = 2.0f * 0.379f * width;
        float leftHeight1 = 2.0f * (leftWidth * 0.331f);
        float rightHeight1 = 2.0f * (rightWidth * 0.629f);
        // Eight left slots: point xy, left height and 2*leftWidth minus it, right height and
        // 2*rightWidth minus it, 0.048 of the span, and the angle. The right array holds only the
        // other point's xy.
        shoulderLeftParams[i * 8 + 0] = shoulderL.x;
        shoulderLeftParams[i * 8 + 1] = shoulderL.y;
        shoulderLeftParams[i * 8 + 2] = leftHeight1;
        shoulderLeftParams[i * 8 + 3] = 2.0f * leftWidth - leftHeight1;
        shoulderLeftParams[i * 8 + 4] = rightHeight1;
        shoulderLeftParams[i * 8 + 5] = 2.0f * rightWidth - rightHeight1;
        shoulderLeftParams[i * 8 + 6] = 0.6f * width * 0.08f;
        shoulderLeftParams[i * 8 + 7] = angle;
        shoulderRightParams[i * 2 + 0] = shoulderR.x;
        shoulderRightParams[i * 2 + 1] = shoulderR.y;
    }

    /**
     * Java zero-fills new arrays, so every scale starts at 0 until a setter runs.
     */
    private void allocateArrays() {
        int nb = maxBodies;
        shoulderLeftParams = new float[nb * 8];
        shoulderRightParams = new float[nb * 2];
        shoulderScaleValues = new float[nb];
        angleShoulderLeftParams = new float[nb * 5];
        angleShoulderRightParams = new float[nb * 5];
        angleShoulderScaleValues = new float[nb];
        breastLeftParams = new float[nb * 3];
        breastRightParams = new float[nb * 3];
        breastScaleValues = new float[nb];
        hipCenters = new float[nb * 2];
        hipSizeRadians = new float[nb * 3];
        hipScaleValues = new float[nb];
        neckCenters = new float[nb * 6];
        neckOffsets = new float[nb * 6];
        neckRadii = new float[nb * 3];
        neckScaleValues = new float[nb];
        bellyParams = new float[nb * 4];
        bellyScaleValues = new float[nb];
    }

    /**
     * Reads landmark landmarkIndex of body bodyIndex from a flat array of normalized x,y pairs and
     * scales it to pixels; body 1, landmark 6 reads indices 46 and 47.
     */
    public PointF getLandmarkPoint(float[] points, int bodyIndex, int landmarkIndex) {
        // 每个身体 17 个关键点，每点两个坐标
        int idx = bodyIndex * 17 * 2 + landmarkIndex * 2;
        // An index past the array end yields (0,0) instead of throwing.
        if (idx >= points.length) return new PointF(0, 0);
        return new PointF(points[idx] * viewWidth, points[idx + 1] * viewHeight);
    }

    /**
     * Clears the bound target to transparent black, uploads every array with its full length as
     * the count, binds the texture to unit 0 and draws a four-vertex strip. Afterward it unbinds
     * the texture and program and logs any pending GL error code.
     */
    public void draw(int textureId) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(programId);
        GLES20.glUniform2f(resolutionLocation, (float) viewWidth, (float) viewHeight);

        // 上传所有参数数组
        GLES20.glUniform1fv(breastLeftParamLocation, breastLeftParams.length, breastLeftParams, 0);
        GLES20.glUniform1fv(breastRightParamLocation, breastRightParams.length, breastRightParams, 0);
        GLES20.glUniform1fv(breastScaleLocation, breastScaleValues.length, breastScaleValues, 0);
        GLES20.glUniform1fv(neckCenterLocation, neckCenters.length, neckCenters, 0);
        GLES20.glUniform1fv(neckOffsetLocation, neckOffsets.length, neckOffsets, 0);
        GLES20.glUniform1fv(neckRadiusLocation, neckRadii.length, neckRadii, 0);
        GLES20.glUniform1fv(neckScaleLocation, neckScaleValues.length, neckScaleValues, 0);
        GLES20.glUniform1fv(hipCenterLocation, hipCenters.length, hipCenters, 0);
        GLES20.glUniform1fv(hipSizeRadianLocation, hipSizeRadians.length, hipSizeRadians, 0);
        GLES20.glUniform1fv(hipScaleLocation, hipScaleValues.length, hipScaleValues, 0);
        GLES20.glUniform1fv(shoulderLeftParamLocation, shoulderLeftParams.length, shoulderLeftParams, 0);
        GLES20.glUniform1fv(shoulderRightParamLocation, shoulderRightParams.length, shoulderRightParams, 0);
        GLES20.glUniform1fv(shoulderScaleLocation, shoulderScaleValues.length, shoulderScaleValues, 0);
        GLES20.glUniform1fv(angleShoulderLeftLocation, angleShoulderLeftParams.length, angleShoulderLeftParams, 0);
        GLES20.glUniform1fv(angleShoulderRightLocation, angleShoulderRightParams.length, angleShoulderRightParams, 0);
        GLES20.glUniform1fv(angleShoulderScaleLocation, angleShoulderScaleValues.length, angleShoulderScaleValues, 0);
        GLES20.glUniform1fv(bellyParamLocation, bellyParams.length, bellyParams, 0);
        GLES20.glUniform1fv(bellyScaleLocation, bellyScaleValues.length, bellyScaleValues, 0);

        // 变换矩阵
        GLES20.glUniformMatrix4fv(vertexMatrixLocation, 1, false, GlUtils.identityMatrix, 0);
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, GlUtils.identityMatrix, 0);

        // 绑定纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(inputTextureLocation, 0);

        // 绘制四边形
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        // A stride of 8 bytes means two packed floats per vertex, matching size 2.
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 8, GlUtils.vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, GlUtils.textureBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);

        // glGetError returns one queued error flag, which may come from GL calls made before this
        // method.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(BodyShapeFilter.class.getSimpleName(), String.valueOf(error));
        }
    }

    public void releaseProgram() {
        if (programId != -1) {
            GLES20.glDeleteProgram(programId);
            programId = -1;
        }
    }

    /**
     * Zeroes only the six strength arrays; geometry from updateFromLandmarks stays until it is
     * overwritten.
     */
    public void clearValues() {
        Arrays.fill(breastScaleValues, 0f);
        Arrays.fill(hipScaleValues, 0f);
        Arrays.fill(neckScaleValues, 0f);
        Arrays.fill(shoulderScaleValues, 0f);
        Arrays.fill(angleShoulderScaleValues, 0f);
        Arrays.fill(bellyScaleValues, 0f);
    }

    /**
     * Each scale setter writes one body's strength; i must be below maxBodies.
     */
    public void setBellyScale(int i, float v) {
        bellyScaleValues[i] = v;
    }

    public void setBreastScale(int i, float v) {
        breastScaleValues[i] = v;
    }

    public void setAngleShoulderScale(int i, float v) {
        angleShoulderScaleValues[i] = v;
    }

    /**
     * Maps v from [0,1] onto [-1,1]: 0 gives -1, 0.5 gives 0, 1 gives 1. Values outside that range
     * extrapolate linearly.
     */
    public void setHipScaleNormalized(int i, float v) {
        hipScaleValues[i] = lerp(v, -1f, 1f);
    }

    public void setHipScale(int i, float v) {
        hipScaleValues[i] = v;
    }

    public void setNeckScale(int i, float v) {
        neckScaleValues[i] = v;
    }

    /**
     * Returns a at t=0 and b at t=1; note that t comes first in the argument order.
     */
    private float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    /**
     * Fills one body's geometry slots. Each compute method writes only its own arrays, so their
     * order does not matter, but the view size must already be set and bodyIndex must be below
     * maxBodies.
     */
    public void updateFromLandmarks(float[] points, int bodyIndex) {
        computeBreastParams(points, bodyIndex);
        computeHipParams(points, bodyIndex);
        computeNeckParams(points, bodyIndex);
        computeShoulderParams(points, bodyIndex);
        computeAngleShoulderParams(points, bodyIndex);
        computeBellyParams(points, bodyIndex);
    }

    /**
     * Applies to landmarks read afterward and to the next draw; stored parameters keep their old
     * pixel units until recomputed.
     */
    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * 设置肩部缩放值
     * @param i 身体索引
     * @param v 缩放因子
     */
    public void setShoulderScale(int i, float v) {
        shoulderScaleValues[i] = v;
    }
}
