/*
 * Computes a tilted hip region per body from landmarks 12 and 11, then renders a texture through
 * its own GL program using those regions, a body count and per-body scale arrays. Storage is fixed
 * at five bodies: five geometry floats, one hip1 scale and two hip2 scales each. Callers set the
 * view size, call updateFromLandmarks with the body count, set the scales, and then call draw with
 * a GL context current.
 */
package com.calvinia.muscle.editor.bodyshape;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.bezier.PointMath;

import java.util.Arrays;

/**
 * 髋部变形滤镜（独立处理髋部及腿部区域的几何变换）。
 */
public class HipWarpFilter {
    /**
     * -1 marks no live program; releaseProgram resets it, so a repeated release does nothing.
     */
    private int programId = -1;
    private int viewWidth;
    private int viewHeight;
    private int positionAttrib;
    private int texCoordAttrib;
    private int inputTextureLocation;
    private int resolutionLocation;
    private int bodyCountLocation;
    private int hipParamsLocation;
    private int hip1ScaleLocation;
    private int hip2ScaleLocation;

    /**
     * Five floats per body for up to five bodies: center x, y, height, length, angle. A bodyCount
     * above 5 makes computeHipParams throw ArrayIndexOutOfBoundsException.
     */
    private final float[] hipParams = new float[25];
    private final float[] hip1Scales = new float[5];
    /**
     * Left and right hip2 strengths per body, at idx*2 and idx*2+1.
     */
    private final float[] hip2Scales = new float[10];

    /**
     * Number of bodies sent to the shader; entries past it keep whatever values they held before.
     */
    private int bodyCount;

    public HipWarpFilter() {
        programId = GlUtils.createProgram(
                GlUtils.loadShader("a105fefe5d46b9dffa3971775541df7f"),
                GlUtils.loadShader("be2a4d6e17423b0c6ec30700e5196912"));
        initLocations();
    }

    /**
     * Uses the same layout as BodyShapeFilter, 17 normalized x,y pairs per body scaled by the view
     * size, but with no (0,0) fallback, so an index past the array throws.
     */
    private PointF getLandmarkPoint(float[] landmarks, int bodyIndex, int landmarkIndex) {
        int idx = bodyIndex * 17 * 2 + landmarkIndex * 2;
        return new PointF(landmarks[idx] * viewWidth, landmarks[idx + 1] * viewHeight);
    }

    private void initLocations() {
        positionAttrib = GLES20.glGetAttribLocation(programId, "position");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        inputTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        resolutionLocation = GLES20.glGetUniformLocation(programId, "resolution");
        bodyCountLocation = GLES20.glGetUniformLocation(programId, "bodyCount");
        hipParamsLocation = GLES20.glGetUniformLocation(programId, "hip_params");
        hip1ScaleLocation = GLES20.glGetUniformLocation(programId, "hip1_scale");
        hip2ScaleLocation = GLES20.glGetUniformLocation(programId, "hip2_scale");
    }

    private void computeHipParams(float[] points, int bodyIndex) {
        PointF leftHip = getLandmarkPoint(points, bodyIndex, 12);
        PointF rightHip = getLandmarkPoint(points, bodyIndex, 11);
        // The hip midpoint, shifted 0.382 along the unit vector pointing from the right hip back
        // toward the left hip.
        PointF midHip = PointMath.add(
                PointMath.lerp(leftHip, rightHip, 0.5f),
                PointMath.scale(
                        PointMath.normalize(PointMath.subtract(rightHip, leftHip)),
                        -0.382f));
        // Height and length scale only the horizontal hip gap; a gap of 100 gives length 290 and
        // height 390.
        float hipWidth = Math.abs(rightHip.x - leftHip.x);
        float hipLength = hipWidth * 2.9f;
        float hipHeight = 3.9f * hipWidth;
        float angle = (float) Math.atan2(rightHip.y - leftHip.y, rightHip.x - leftHip.x);
        hipParams[bodyIndex * 5 + 0] = midHip.x;
        hipParams[bodyIndex * 5 + 1] = midHip.y;
        // Height goes in slot 2 and length in slot 3.
        hipParams[bodyIndex * 5 + 2] = hipHeight;
        hipParams[bodyIndex * 5 + 3] = hipLength;
        hipParams[bodyIndex * 5 + 4] = angle;
    }

    /**
     * Uploads every array in full on each call regardless of bodyCount, then draws a four-vertex
     * strip from the GlUtils buffers; the texture and program stay bound on return.
     */
    public void draw(int textureId) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(inputTextureLocation, 0);
        GLES20.glUniform2f(resolutionLocation, (float) viewWidth, (float) viewHeight);
        GLES20.glUniform1i(bodyCountLocation, bodyCount);
        GLES20.glUniform1fv(hipParamsLocation, hipParams.length, hipParams, 0);
        GLES20.glUniform1fv(hip1ScaleLocation, hip1Scales.length, hip1Scales, 0);
        GLES20.glUniform1fv(hip2ScaleLocation, hip2Scales.length, hip2Scales, 0);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 8, GlUtils.vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, GlUtils.textureBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    public void releaseProgram() {
        if (programId != -1) {
            GLES20.glDeleteProgram(programId);
            programId = -1;
        }
    }

    /**
     * Zeroes the scales only; hip geometry and bodyCount remain.
     */
    public void clearValues() {
        Arrays.fill(hip1Scales, 0f);
        Arrays.fill(hip2Scales, 0f);
    }

    /**
     * idx is the body index and comes last here.
     */
    public void setHip2Scale(float left, float right, int idx) {
        hip2Scales[idx * 2 + 0] = left;
        hip2Scales[idx * 2 + 1] = right;
    }

    /**
     * Recomputes bodies 0 through bodyCount-1 from points; setViewSize must be called first.
     */
    public void updateFromLandmarks(float[] points, int bodyCount) {
        this.bodyCount = bodyCount;
        for (int i = 0; i < bodyCount; i++) {
            computeHipParams(points, i);
        }
    }

    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }
}
