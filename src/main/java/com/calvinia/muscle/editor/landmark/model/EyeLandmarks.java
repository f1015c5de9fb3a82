/*
 * Checks in debug builds that iris data has the form [n, then 80 floats per face]; the constructor
 * keeps none of the data.
 */
package com.calvinia.muscle.editor.landmark.model;

import com.calvinia.muscle.editor.util.DebugAssert;

public class EyeLandmarks {

    public EyeLandmarks(float[] data) {
        DebugAssert.checkConditionWithMessage(data != null && data.length > 0, "眼瞳关键点数据为空");
        DebugAssert.checkConditionWithMessage(data != null && (int) data[0] * 80 + 1 == data.length, "眼瞳关键点数据格式错误");
        float faceCount = data[0];
    }
}
