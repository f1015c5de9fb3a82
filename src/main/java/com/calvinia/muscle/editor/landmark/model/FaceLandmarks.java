/*
 * Holds one frame's face detection output as a flat array: a face count, then 216 floats per face,
 * made of a 4-value rectangle followed by 212 point values. It also carries a temporary flag for
 * the cache. It copies out single faces and returns whole-array copies scaled to pixels or mapped
 * to [-1, 1].
 */
package com.calvinia.muscle.editor.landmark.model;

import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.FloatBytes;

import java.util.Arrays;

public class FaceLandmarks {

    /*
    [n, rect...(4), pts...(212),
    rect, pts,
    rect, pts,
    ...
    ]
     */
    private final float[] data;
    public final int faceCount;
    public boolean isTemp = true;

    public FaceLandmarks(float[] data) {
        DebugAssert.checkConditionWithMessage(data != null && data.length > 0, "人脸关键点数据为空");
        // Length must be exactly 1 + 216n, so [0] is the valid empty record.
        DebugAssert.checkConditionWithMessage(data != null && (int) data[0] * (4 + 212) + 1 == data.length, "人脸关键点数据格式错误");
        this.data = data;
        faceCount = (int) data[0];
    }

    /**
     * Face i's rectangle starts at 216i + 1 and its points at 216i + 5; for example, face 1 has
     * its rectangle at 217 and its points at 221. Either output may be null to skip it, and an
     * out-of-range index fails a debug check and returns false.
     */
    public boolean copyFace(int index, float[] pts, float[] rect) {
        if (index >= 0 && index < faceCount) {
            if (rect != null) {
                DebugAssert.checkCondition(rect.length >= 4);
                System.arraycopy(data, index * 216 + 1, rect, 0, 4);
            }
            if (pts != null) {
                DebugAssert.checkCondition(pts.length >= 212);
                System.arraycopy(data, index * 216 + 5, pts, 0, 212);
            }
            return true;
        }
        DebugAssert.checkCondition(false);
        return false;
    }

    public byte[] toBytes() {
        return FloatBytes.toBytes(data);
    }

    /**
     * Multiplies every value after the count, rectangle included, by x and y in alternating order.
     */
    public float[] scale(float x, float y) {
        float[] result = this.data.clone();
        result[0] = this.data[0];
        for (int i = 1; i < this.data.length - 1; i+=2) {
            result[i] = this.data[i] * x;
            result[i + 1] = this.data[i + 1] * y;
        }
        return result;
    }

    // 归一化人脸关键点数据
    // x [0, 1] -> [-1, 1]
    // y [0, 1] -> [-1, 1] y 翻转
    public float[] normalize() {
        float[] result = this.data.clone();
        result[0] = this.data[0];
        // Example: x 0.75 becomes 0.5, and y 0.25 also becomes 0.5 because y is flipped before
        // mapping.
        for (int i = 1; i < this.data.length - 1; i+=2) {
            result[i] = this.data[i] * 2 - 1;
            result[i + 1] = (1 - this.data[i + 1]) * 2 - 1;
        }
        return result;
    }

    @Override
    public String toString() {
        return "PTFace{" +
                "faceInfo=" + Arrays.toString(data) +
                ", faceCount=" + faceCount +
                ", isTemp=" + isTemp +
                '}';
    }

}
