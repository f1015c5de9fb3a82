/*
 * Holds the pose keypoints of every person in one frame as a flat array: n, then 17 x/y pairs per
 * person, with coordinates in [0, 1]. It blends two frames, scales to pixel size, serializes to
 * bytes and looks up single points. The detectors set isTemp and isKeyFrame to mark provisional
 * and interpolated entries.
 */
package com.calvinia.muscle.editor.landmark.model;

import android.graphics.PointF;

import com.calvinia.muscle.editor.util.DebugAssert;
import com.calvinia.muscle.editor.util.FloatBytes;

public class BodyLandmarks {

    // x0 y0 x1 y1 ...
    // 关节点 x y 坐标 x,y 取值范围[0, 1]
    private final float[] data;     // size >= 1 + 17*2*n
    // n 人数
    public final int pointCount;    // n

    /**
     * Defaults are temporary and not a key frame; callers set both flags after construction.
     */
    public boolean isTemp = true;
    public boolean isKeyFrame = false;

    public BodyLandmarks(float[] data) {
        /*
        人体关键点数据格式:
        关键点(x,y)坐标在 [0, 1] 范围内
        float[n,x0,y0,x1,y1,...]
         */
        DebugAssert.checkConditionWithMessage(data != null && data.length > 0, "人体关键点数据为空");
        // data may be longer than 1 + 34n; extra floats are kept, but interpolate drops them.
        DebugAssert.checkConditionWithMessage(data != null && (int) data[0] * 17 * 2 + 1 <= data.length, "人体关键点数据格式错误");
        this.data = data;
        pointCount = (int) data[0];
    }

    /**
     * Returns a copy of whichever side is non-null, or of the side with more people when the
     * counts differ; otherwise it blends each value linearly. Example: ratio 0.25 between 0.2 and
     * 0.6 gives 0.2*0.75 + 0.6*0.25 = 0.3.
     */
    public static BodyLandmarks interpolate(BodyLandmarks previous, BodyLandmarks next, float ratio) {
        if (previous == null && next == null) {
            return null;
        } else if (previous == null) {
            return new BodyLandmarks(next.data.clone());
        } else if (next == null){
            return new BodyLandmarks(previous.data.clone());
        }
        if (previous.pointCount != next.pointCount) {
            BodyLandmarks landmarks = previous.pointCount > next.pointCount ? previous : next;
            return new BodyLandmarks(landmarks.data.clone());
        }
        int count = previous.pointCount;
        float[] data = new float[17*2*count + 1];
        data[0] = count;
        for (int i = 1; i < data.length; i++) {
            data[i] = previous.data[i] * (1 - ratio) + next.data[i] * ratio;
        }
        return new BodyLandmarks(data);
    }

    public float[] scale(float x, float y) {
        float[] result = this.data.clone();
        result[0] = this.data[0];
        // The bound length-1 keeps i+1 in range; a trailing unpaired value would be copied
        // unscaled.
        for (int i = 1; i < this.data.length - 1; i+=2) {
            result[i] = this.data[i] * x;
            result[i + 1] = this.data[i + 1] * y;
        }
        return result;
    }

    public byte[] toBytes() {
        return FloatBytes.toBytes(data);
    }

    /**
     * Person p, point k sits at 34p + 1 + 2k; for example, person 1, point 2 reads x at 39 and y
     * at 40, with no bounds check beyond the array's own.
     */
    public PointF getPoint(int persion, int handle) {
        int index = 17*2*persion + 1;
        float x = data[index + 2*handle];
        float y = data[index + 2*handle + 1];
        return new PointF(x, y);
    }

}
