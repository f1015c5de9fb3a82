/*
 * Turns normalized 17-point body landmarks into per-person deformation parameters, then applies
 * them in one full-screen shader pass over a texture. Callers run setSize first, because getPoint
 * scales every landmark by width and height, then updateShape for each person, then draw. Results
 * go into flat float arrays with one fixed-size slot per person, addressed by a person index.
 * setWaistMode picks which waist array updateShape fills. draw uploads every array as a uniform
 * whatever the mode, along with waistMode, so the shader picks the branch. GLES20 calls need a
 * current GL context on the calling thread, so construction, draw and release belong there.
 */
package com.calvinia.muscle.editor.bodyshape;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;
import com.calvinia.muscle.editor.gl.GlUtils;

public class BodyShapeRenderer {
    /**
     * Number of person slots: each per-person array is sized from it, and the fragment shader's
     * array size is patched to match.
     */
    private final int count;

    /**
     * Only indices 4, 5 and 6 of these defaults are read: 4 and 5 scale the two length values, 6
     * scales both buttocks values.
     */
    private float[] legsDefaults = {1f, 0f, 0f, 1f, 1.2f, 1.3f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    private float[] waistDefaults = {1f, 0f, 0f, 1f, 1.2f, 0.5f, 0.75f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    private float[] stretchDefaults = {1f, 0f, 0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    /**
     * 0 to 3 choose the waist computation in updateShape; any other value computes no waist array
     * but is still uploaded.
     */
    private int waistMode;

    private int program;
    private int vertexMatrixLoc;
    private int textureMatrixLoc;
    private int textureLoc;
    private int resolutionLoc;
    private int positionLoc;
    private int texCoordLoc;
    private int legsParamLoc;
    private int legsMinMaxLoc;
    private int legsCenterScaleLoc;
    private int waistParamLoc;
    private int waistMinMaxLoc;
    private int waistCenterScaleLoc;
    /**
     * Four floats per person, starting at index * 4.
     */
    private float[] legsParam;
    private float[] legsMinMax;
    private float[] legsCenterScale;
    private float[] waistParam;
    private float[] waistMinMax;
    private float[] waistCenterScale;

    private int waistModeLoc;
    private int waistParam1Loc;
    private int waistParam2Loc;
    private int waistParam3Loc;
    /**
     * waistParam1 holds six floats per person; waistParam2 and waistParam3 hold nine each.
     */
    private float[] waistParam1;
    private float[] waistParam2;
    private float[] waistParam3;
    private int stretchLegsParamLoc;
    /**
     * Allocated as count * 4, but computeStretchLegs replaces it with a new 16-element array, so
     * draw then uploads 16 floats whatever count is.
     */
    private float[] stretchLegsParam;

    private int width;
    private int height;
    /**
     * Holds the scale from intensityToScale, not the raw intensity; it is copied into slot 6 of
     * stretchLegsParam.
     */
    private float intensity = 1f;

    /**
     * With both at 0, the shift in computeLegs is zero.
     */
    private float yScale = 0; // 左右屁股下部一起联动
    private float yOffset = 0; // 左右屁股下部一起联动
    private float yExtra = 0;

    public BodyShapeRenderer(int count) {
        this.count = count;
        allocateBuffers();

        String vertexShader = GlUtils.loadShader("5bb30c01badf36e207e1cb7a3bc8ebc0");
        // The '@' in the fragment source becomes count, so the shader's arrays match the buffers
        // sent in draw.
        String fragmentShader = withVertexCount(GlUtils.loadShader("885b73f780dc624917c9fc089d96eb87"));
        initProgram(vertexShader, fragmentShader);
    }

    private void allocateBuffers() {
        waistParam1 = new float[count * 6];
        waistParam2 = new float[count * 9];
        waistParam3 = new float[count * 9];

        legsParam = new float[count * 4];
        legsMinMax = new float[count * 4];
        legsCenterScale = new float[count * 4];
        waistParam = new float[count * 4];
        waistMinMax = new float[count * 4];
        waistCenterScale = new float[count * 4];

        stretchLegsParam = new float[count * 4];
    }

    private String withVertexCount(String fragmentShader) {
        // '@' has no special meaning in a regex, so replaceFirst swaps the first literal '@'; for
        // count 2 it becomes "2". A source without '@' is returned unchanged.
        return fragmentShader.replaceFirst("@", "" + count);
    }

    private float distance(PointF p1, PointF p2) {
        return (float) Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
    }

    /**
     * Linear blend: i = 0 gives p1, 1 gives p2, 0.5 the midpoint.
     */
    private PointF lerp(PointF p1, PointF p2, float i) {
        return new PointF(
                (float) (p1.x * (1.0 - i) + p2.x * i),
                (float) (p1.y * (1.0 - i) + p2.y * i)
        );
    }

    /**
     * A name the shader lacks yields location -1, and GLES ignores uniform uploads to -1 without
     * an error.
     */
    private void initProgram(String vertexShader, String fragmentShader) {
        program = GlUtils.createProgram(vertexShader, fragmentShader);

        positionLoc = GLES20.glGetAttribLocation(program, "position");
        texCoordLoc = GLES20.glGetAttribLocation(program, "texCoord");
        vertexMatrixLoc = GLES20.glGetUniformLocation(program, "vertexMatrix");
        textureMatrixLoc = GLES20.glGetUniformLocation(program, "textureMatrix");
        textureLoc = GLES20.glGetUniformLocation(program, "sTexture");
        resolutionLoc = GLES20.glGetUniformLocation(program, "resolution");
        // legs
        legsParamLoc = GLES20.glGetUniformLocation(program, "legs_param");
        legsMinMaxLoc = GLES20.glGetUniformLocation(program, "legs_min_max");
        legsCenterScaleLoc = GLES20.glGetUniformLocation(program, "legs_center_scale");
        waistParamLoc = GLES20.glGetUniformLocation(program, "waist_param");
        waistMinMaxLoc = GLES20.glGetUniformLocation(program, "waist_min_max");
        waistCenterScaleLoc = GLES20.glGetUniformLocation(program, "waist_center_scale");

        waistModeLoc = GLES20.glGetUniformLocation(program, "waist_mode");
        waistParam1Loc = GLES20.glGetUniformLocation(program, "waist_param1");
        waistParam2Loc = GLES20.glGetUniformLocation(program, "waist_param2");
        waistParam3Loc = GLES20.glGetUniformLocation(program, "waist_param3");
        stretchLegsParamLoc = GLES20.glGetUniformLocation(program, "stretch_legs_param");
    }

    /**
     * Worked case, width 1000: point 11 x=600 and 12 x=400 give 200; ankles 15 x=550 and 16 x=450
     * give 100; buttocks = max(200,100)*1.5 = 300. Knee mean y 700 and higher hip y 500 give
     * tight_x 200; lower ankle y 900 gives tight_y 200. After the defaults these become 240 and
     * 260.
     */
    private void computeLegs(float[] facePoints, int index) {
        PointF leftHip = getPoint(facePoints, index, 12);
        PointF rightHip = getPoint(facePoints, index, 11);
        PointF leftKnee = getPoint(facePoints, index, 14);
        PointF rightKnee = getPoint(facePoints, index, 13);
        PointF leftAnkle = getPoint(facePoints, index, 16);
        PointF rightAnkle = getPoint(facePoints, index, 15);

        PointF knee = new PointF(
                (leftKnee.x + rightKnee.x) / 2f,
                (leftKnee.y + rightKnee.y) / 2f
        );
        // Both buttocks values come from horizontal spans only, so they are equal before and after
        // scaling.
        float buttocks_x = Math.max(rightHip.x - leftHip.x, rightAnkle.x - leftAnkle.x) * 1.5f;
        float buttocks_y = Math.max(rightHip.x - leftHip.x, rightAnkle.x - leftAnkle.x) * 1.5f;
        float tight_x = knee.y - Math.min(leftHip.y, rightHip.y);
        float tight_y = Math.max(leftAnkle.y, rightAnkle.y) - knee.y;

        // 整体下移，微调时使用
        float extra_y = (tight_x + tight_y) * yScale + yOffset;
        // extra_y moves the knee and lengthens both segments by the same amount.
        knee.y += extra_y;
        tight_x += extra_y;
        tight_y += extra_y;

        tight_x *= legsDefaults[4];
        tight_y *= legsDefaults[5];
        buttocks_x *= legsDefaults[6];
        buttocks_y *= legsDefaults[6];

        // default: y_extra = 0
        if (yExtra > 0) {
            // Unlike extra_y, this moves only the knee centre and leaves the lengths alone.
            knee.y += yExtra;
        }

        float waistDefaultValue = 0f;
        // A size turns negative when point 11 lies left of point 12, or the knee mean is above the
        // higher hip.
        if (buttocks_x < 0 || buttocks_y < 0 || tight_x < 0 || tight_y < 0) {
            // Both x-range slots then hold width instead of spanning 0 to width.
            waistDefaultValue = width;
        }

        // knee_y > ankle_y or knee_y < hip_y 腿部姿态发生了180度翻转时不处理
        if (rightAnkle.y < rightKnee.y || rightKnee.y < rightHip.y) {
            // Only the right-side points (11, 13, 15) are checked for this vertical order.
            waistDefaultValue = width;
        }

        // Slot 2 of legsCenterScale is set only by setLegsCenterScale and resetLegsScale, so this
        // leaves it as it was.
        int idx = index * 4;
        legsParam[idx + 0] = buttocks_x;
        legsParam[idx + 1] = buttocks_y;
        legsParam[idx + 2] = tight_x;
        legsParam[idx + 3] = tight_y;

        legsMinMax[idx + 0] = waistDefaultValue;
        legsMinMax[idx + 1] = width;
        legsMinMax[idx + 2] = 0f;
        legsMinMax[idx + 3] = height;
        legsCenterScale[idx + 0] = knee.x;
        legsCenterScale[idx + 1] = knee.y;
    }

    /**
     * Worked case: points 5 and 6 at y=300, 11 and 12 at y=500 give widthWaist 200 and centre y
     * 500-70 = 430; waist_x = 80*1.2 = 96, waist_y = 120*0.5 = 60.
     */
    private void computeWaist(float[] facePoints, int index) {
        PointF leftWaist = getPoint(facePoints, index, 6);
        PointF rightWaist = getPoint(facePoints, index, 5);
        PointF leftHips = getPoint(facePoints, index, 12);
        PointF rightHips = getPoint(facePoints, index, 11);

        // Math.abs keeps widthWaist non-negative, so a negative buttocks span from mirrored points
        // 11 and 12 is what trips the check below.
        float widthWaist = Math.abs(Math.max(leftHips.y, rightHips.y) - Math.min(leftWaist.y, rightWaist.y));
        PointF waist = new PointF(
                (leftHips.x + rightHips.x) / 2f,
                (leftHips.y + rightHips.y) / 2f - 0.350f * widthWaist
        );
        float waist_x = 0.400f * widthWaist;
        float waist_y = 0.600f * widthWaist;

        waist_x *= waistDefaults[4];
        waist_y *= waistDefaults[5];
        float buttocks_x = (rightHips.x - leftHips.x) * 1.5f;
        float buttocks_y = (rightHips.x - leftHips.x) * 1.5f;
        buttocks_x *= waistDefaults[6];
        buttocks_y *= waistDefaults[6];

        float waistDefaultValue = 0f;
        if (buttocks_x < 0 || buttocks_y < 0 || waist_x < 0 || waist_y < 0) {
            waistDefaultValue = width;
        }

        int idx = index * 4;
        waistParam[idx + 0] = buttocks_x;
        waistParam[idx + 1] = buttocks_y;
        waistParam[idx + 2] = waist_x;
        waistParam[idx + 3] = waist_y;
        waistMinMax[idx + 0] = waistDefaultValue;
        waistMinMax[idx + 1] = width;
        waistMinMax[idx + 2] = 0f;
        waistMinMax[idx + 3] = height;
        // Slot 2 is left for setWaistCenterScale and resetWaistScale.
        waistCenterScale[idx + 0] = waist.x;
        waistCenterScale[idx + 1] = waist.y;
    }

    /**
     * Example: shoulder centre (500,300), hip centre (500,500): distance 200, radius 200*0.6*1.4 =
     * 168, minor 50.4, centre (500,450), angle atan2(-200,0)+π/2 = 0.
     */
    private void computeWaistParam1(float[] facePoints, int index) {
        PointF leftShoulder = getPoint(facePoints, index, 6);
        PointF rightShoulder = getPoint(facePoints, index, 5);
        PointF leftHip = getPoint(facePoints, index, 12);
        PointF rightHip = getPoint(facePoints, index, 11);
        PointF shoulderCenter = lerp(leftShoulder, rightShoulder, 0.5f);
        PointF hipCenter = lerp(leftHip, rightHip, 0.5f);
        PointF center = lerp(shoulderCenter, hipCenter, 0.75f);
        float torsoLength = distance(shoulderCenter, hipCenter) * 0.6f;
        // direction perpendicular to the shoulder-hip axis
        float angle = (float) (Math.atan2(shoulderCenter.y - hipCenter.y, shoulderCenter.x - hipCenter.x) + Math.PI / 2);
        float radius = torsoLength * 1.4f;

        int idx = index * 6;
        waistParam1[idx + 0] = center.x;
        waistParam1[idx + 1] = center.y;
        waistParam1[idx + 2] = radius;
        waistParam1[idx + 3] = radius * 0.3f;
        waistParam1[idx + 4] = angle;
        waistParam1[idx + 5] = 1.4f;
    }

    /**
     * Reads points 6 and 5. Example, height 1000, both at y=300 with x 400 and 600: arc y = 650-27
     * = 623, width 800, height (1000-623)*2 = 754, strength 16, left 100, right 900.
     */
    private void computeHipArc(float[] facePoints, int index) {
        PointF leftHip = getPoint(facePoints, index, 6);
        PointF rightHip = getPoint(facePoints, index, 5);
        PointF hipCenter = lerp(leftHip, rightHip, 0.5f);
        PointF arcCenter = new PointF(
                hipCenter.x,
                mix(hipCenter.y, height, 0.5f) - Math.abs(rightHip.x - leftHip.x) * 0.135f
        );
        float arcWidth = Math.abs(rightHip.x - leftHip.x) * 4f;
        float arcHeight = (height - arcCenter.y) * 2f;
        // A local that shadows the field; the stored intensity is not changed here.
        float intensity = Math.abs(rightHip.x - leftHip.x) * 0.080f;
        // The outer edges are clamped to the image, but the edge and centre mixes below are not
        // clamped.
        float arcLeft = Math.max(arcCenter.x - arcWidth / 2f, 0f);
        float arcLeftCenter = mix(arcLeft, arcCenter.x, 0.5f);
        // Mixing with amount 1 gives arcCenter.x, so both lower values equal the arc centre x.
        float arcLeftLower = mix(arcLeft, arcCenter.x, 1f);
        float arcRight = Math.min(arcCenter.x + arcWidth / 2f, width);
        float arcRightCenter = mix(arcRight, arcCenter.x, 0.5f);
        float arcRightLower = mix(arcRight, arcCenter.x, 1f);

        float[] values = new float[]{
                // arcLeft,  arcLeftCenter,  arcLeftLower
                // arcRightLower, arcRightCenter, arcRight
                // arcY, arcHeight, intensity,
                arcLeft, arcLeftCenter, arcLeftLower,
                arcRightLower, arcRightCenter, arcRight,
                arcCenter.y, arcHeight, intensity
        };

        // Nine values per person go to index * 9, which fits the count * 9 allocation.
        System.arraycopy(values, 0, waistParam2, index * values.length, values.length);
    }

    /**
     * Reads points 12 and 11 as the lower pair. Example: x difference 200 gives shoulderWidth 360,
     * d1 108, d2 576, d3 252; with centre x 500 the six x values are -184, 392, 644, 356, 608,
     * 1184, with no clamping to the image.
     */
    private void computeWaistParam2(float[] facePoints, int index) {
        PointF leftWaist = getPoint(facePoints, index, 6);
        PointF rightWaist = getPoint(facePoints, index, 5);
        PointF leftShoulder = getPoint(facePoints, index, 12);
        PointF rightShoulder = getPoint(facePoints, index, 11);

        // There is no Math.abs here, so widthWaist and waistHeight go negative if points 5/6 lie
        // below points 12/11.
        float widthWaist = Math.max(leftShoulder.y, rightShoulder.y) - Math.min(leftWaist.y, rightWaist.y);
        PointF waist = new PointF(
                (leftShoulder.x + rightShoulder.x) / 2f,
                (leftShoulder.y + rightShoulder.y) / 2f - 0.356f * widthWaist
        );

        float shoulderWidth = (rightShoulder.x - leftShoulder.x) * 1.8f;

        float d1 = 0.3f * shoulderWidth;
        float d2 = 1.6f * shoulderWidth;
        float d3 = 0.7f * shoulderWidth;

        float waistLeftLeft = waist.x - d1 - d2;
        float waistLeftCenter = waist.x - d1;
        float waistLeftRight = waist.x - d1 + d3;
        float waistRightLeft = waist.x + d1 - d3;
        float waistRightCenter = waist.x + d1;
        float waistRightRight = waist.x + d1 + d2;
        float waistCenterY = waist.y;
        float waistHeight = widthWaist * 0.78f * 2f;
        float intensity = shoulderWidth * 0.08f;

        float[] values = new float[]{
                // waistLeftLeft, waistLeftCenter, waistLeftRight
                // waistRightLeft, waistRightCenter, waistRightRight
                // waistCenterY, waistHeight, intensity
                waistLeftLeft, waistLeftCenter, waistLeftRight,
                waistRightLeft, waistRightCenter, waistRightRight,
                waistCenterY, waistHeight, intensity
        };
        System.arraycopy(values, 0, waistParam3, index * values.length, values.length);
    }

    /**
     * Landmarks come from index, but the output is not offset by it: each call overwrites the
     * whole array, so it holds one person's values.
     */
    private void computeStretchLegs(float[] facePoints, int index) {
        PointF leftWaist = getPoint(facePoints, index, 6);
        PointF rightWaist = getPoint(facePoints, index, 5);
        PointF leftShoulder = getPoint(facePoints, index, 12);
        PointF rightShoulder = getPoint(facePoints, index, 11);
        PointF leftKnee = getPoint(facePoints, index, 14);
        PointF rightKnee = getPoint(facePoints, index, 13);
        PointF leftAnkle = getPoint(facePoints, index, 16);
        PointF rightAnkle = getPoint(facePoints, index, 15);
        float waistHipHeight = Math.abs(Math.max(leftShoulder.y, rightShoulder.y) - Math.min(leftWaist.y, rightWaist.y));

        // Example: knees lowest at y=700 and points 11/12 highest at y=500 give y = 210 + 350 =
        // 560.
        PointF point = new PointF(
                (leftKnee.x + rightKnee.x) / 2f,
                Math.max(leftKnee.y, rightKnee.y) * 0.300f + Math.min(leftShoulder.y, rightShoulder.y) * 0.700f
        );

        float buttocks_x = Math.max(rightShoulder.x - leftShoulder.x, rightAnkle.x - leftAnkle.x) * 1.5f;
        float buttocks_y = Math.max(rightShoulder.x - leftShoulder.x, rightAnkle.x - leftAnkle.x) * 1.5f;
        float waist_x = 0.400f * waistHipHeight;
        float waist_y = waistHipHeight * 1.200f;

        waist_x *= stretchDefaults[4];
        waist_y *= stretchDefaults[5];
        buttocks_x *= stretchDefaults[6];
        buttocks_y *= stretchDefaults[6];

        // Keeps the centre at least 5 pixels above the bottom, and caps the vertical extent at the
        // distance left; with height 1000 and y 998, y becomes 995 and waist_y at most 5.
        point.y = Math.min(height - 5, point.y);
        waist_y = Math.min(waist_y, Math.abs(height - point.y));
        stretchLegsParam = new float[]{
                buttocks_x, buttocks_y, waist_x, waist_y, point.x, point.y, intensity,
                0, 0, 0, 0, 0, 0, 0, 0, 0
        };
    }

    /**
     * 1 is what setLegsCenterScale produces for intensity 0.
     */
    private void resetLegsScale() {
        for (int i = 0; i < count; i++) {
            legsCenterScale[i * 4 + 2] = 1.f;
        }
    }

    /**
     * 0 is what setWaistCenterScale produces for intensity 0.
     */
    private void resetWaistScale() {
        for (int i = 0; i < count; i++) {
            waistCenterScale[i * 4 + 2] = 0f;
        }
    }

    /**
     * Each person takes 34 floats (17 x,y pairs); index 1, point 11 reads elements 56 and 57. Only
     * the upper bound is checked: a missing person yields (0,0), which can drive the negative-size
     * checks above.
     */
    public PointF getPoint(float[] facePoints, int index, int pointIndex) {
        final int step = 17 * 2;
        int idx = index * step + pointIndex * 2;
        if (idx >= facePoints.length) {
            return new PointF(0, 0);
        }
        return new PointF(facePoints[idx] * width, facePoints[++idx] * height);
    }

    /**
     * Clears to transparent black, then draws a four-vertex triangle strip with 8-byte stride,
     * which is two floats per vertex, sampling texture unit 0. For float arrays glUniform1fv
     * counts elements, so each upload sends the whole buffer.
     */
    public void draw(int texture) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);
        GLES20.glUniform2f(resolutionLoc, width, height);
        GLES20.glUniform1fv(legsParamLoc, legsParam.length, legsParam, 0);
        GLES20.glUniform1fv(legsMinMaxLoc, legsMinMax.length, legsMinMax, 0);
        GLES20.glUniform1fv(legsCenterScaleLoc, legsCenterScale.length, legsCenterScale, 0);

        GLES20.glUniform1fv(waistParamLoc, waistParam.length, waistParam, 0);
        GLES20.glUniform1fv(waistMinMaxLoc, waistMinMax.length, waistMinMax, 0);

        GLES20.glUniform1i(waistModeLoc, waistMode);
        GLES20.glUniform1fv(waistParam1Loc, waistParam1.length, waistParam1, 0);
        GLES20.glUniform1fv(waistParam2Loc, waistParam2.length, waistParam2, 0);
        GLES20.glUniform1fv(waistParam3Loc, waistParam3.length, waistParam3, 0);

        GLES20.glUniform1fv(waistCenterScaleLoc, waistCenterScale.length, waistCenterScale, 0);
        GLES20.glUniform1fv(stretchLegsParamLoc, stretchLegsParam.length, stretchLegsParam, 0);

        GLES20.glUniformMatrix4fv(vertexMatrixLoc, 1, false, GlUtils.defaultMatrix, 0);
        GLES20.glUniformMatrix4fv(textureMatrixLoc, 1, false, GlUtils.defaultMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(textureLoc, 0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtils.vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtils.texCoordBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);

        // Only one pending error flag is read, and it is logged; draw carries on.
        int error = GLES20.glGetError();
        if (GLES20.GL_NO_ERROR != error) {
            Log.e(BodyShapeRenderer.class.getSimpleName(), "" + error);
        }
    }

    public float getIntensity() {
        return intensity;
    }

    public void release() {
        // -1 marks the program as deleted, so a second call does nothing.
        if (program != -1) {
            GLES20.glDeleteProgram(program);
            program = -1;
        }
    }

    /**
     * setIntensity(0) stores intensityToScale(0) = 1.
     */
    public void reset() {
        resetLegsScale();
        resetWaistScale();
        setIntensity(0f);
    }

    public void setLegsCenterScale(int index, float intensity) {
        // Maps 0 to 1 and 1 to 2, with no clamping: 0.5 gives 1.5.
        float scale = mapRange(intensity, 1f, 2f);
        legsCenterScale[index * 4 + 2] = scale;
    }

    /**
     * Legs and waist read landmarks at faceIndex, stretch at poseIndex; setSize must already have
     * set width and height.
     */
    public void updateShape(float[] facePoints, int faceIndex, int poseIndex) {
        computeLegs(facePoints, faceIndex);
        computeStretchLegs(facePoints, poseIndex);
        if (waistMode == 0) {
            computeWaist(facePoints, faceIndex);
        } else if (waistMode == 1) {
            computeHipArc(facePoints, faceIndex);
        } else if (waistMode == 2) {
            computeWaistParam1(facePoints, faceIndex);
        } else if (waistMode == 3) {
            computeWaistParam2(facePoints, faceIndex);
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensityToScale(intensity);
    }

    public void setWaistCenterScale(int index, float intensity) {
        // Maps 0..1 onto itself, so the value is stored unchanged (0.3 stays 0.3).
        float scale = mapRange(intensity, 0f, 1f);
        waistCenterScale[index * 4 + 2] = scale;
    }

    public void setWaistMode(int mode) {
        waistMode = mode;
    }

    public static float intensityToScale(float intensity) {
        // 0 maps to 1 and 1 to about 1.3.
        return 1f + intensity * 0.29999995f;
    }

    private float mix(float start, float stop, float amount) {
        return start * (1f - amount) + stop * amount;
    }

    private float mapRange(float value, float start, float end) {
        // Linear map without clamping: 1.5 on 1..2 gives 2.5.
        float result = start + value * (end - start);
        return result;
    }
}
