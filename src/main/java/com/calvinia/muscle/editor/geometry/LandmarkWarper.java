/*
 * Grows 106 face landmarks into 280 points by appending interpolated points along landmark chains.
 * reorderLandmarks then also permutes the first 104. expandLandmarks copies the input and writes
 * each new point at the next index through a PointSink. A PointSource reads any point already in
 * the same array, so later steps can build on points added earlier. reorderLandmarks expands into
 * a shared static buffer and then copies into the caller's array under a fixed permutation.
 */
package com.calvinia.muscle.editor.geometry;

import android.graphics.PointF;

import com.calvinia.muscle.editor.bezier.CubicBezier;
import com.calvinia.muscle.editor.bezier.PointMath;

/**
 * 由106个关键点插值扩展出更多关键点
 */
public class LandmarkWarper {
    /**
     * Holds 280 points, exactly what expandLandmarks writes: 106 inputs plus 174 added points. The
     * buffer is reused across calls of reorderLandmarks.
     */
    static float[] workBuffer = new float[140 * 4];
    /**
     * Only the first 104 entries are read, and they form a permutation of 0 to 103.
     */
    static int[] landmarkOrder = {0, 1, 2, 3, 4, 5, 6, 7,
            8, 9, 10, 11, 12, 13, 14, 15,
            16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31,
            32, 33, 34, 35, 36, 37, 42, 43,
            44, 45, 46, 51, 52, 53, 54, 58,
            59, 60, 61, 62, 66, 67, 69, 70,
            71, 73, 74, 75, 77, 78, 79, 81,
            41, 40, 39, 38, 50, 49, 48, 47,
            68, 72, 102, 76, 80, 103, 55, 65,
            56, 64, 57, 63, 82, 83, 84, 85,
            86, 87, 88, 89, 90, 91, 92, 93,
            94, 95, 96, 97, 98, 99, 100, 101,
            102, 103};
    /**
     * Built on the first call of reorderLandmarks as the inverse of the first 104 entries of
     * landmarkOrder, then kept for later calls.
     */
    static int[] inverseOrder = null;

    /**
     * lm must hold at least 560 floats, because points are written up to index 279. sourceLm needs
     * at least 212 floats.
     */
    public static void expandLandmarks(float[] sourceLm, float[] lm) {
        System.arraycopy(sourceLm, 0, lm, 0, 106 * 2);
        int[] count = {106};
        // count starts at 106, so the first added point lands just after the copied input, and
        // each call advances it by one.
        PointSink pointSink = p -> {
            lm[count[0] * 2] = p.x;
            lm[count[0] * 2 + 1] = p.y;
            count[0]++;
        };
        PointSource pointSource = i -> new PointF(lm[i * 2], lm[i * 2 + 1]);
        // Each interpolatePoint call passes a sliding four-point window along a chain, repeating
        // the first or last point at the chain's ends. Offsets of 1/3, 2/3 and 1 spread the new
        // points between landmarks. This block adds 26 points, at indices 106 to 131.
        pointSink.addPoint(pointSource.get(33));
        pointSink.addPoint(interpolatePoint(pointSource.get(33), pointSource.get(33), pointSource.get(34), pointSource.get(35), 0.6666667f));
        pointSink.addPoint(interpolatePoint(pointSource.get(33), pointSource.get(34), pointSource.get(35), pointSource.get(36), 0.33333334f));
        pointSink.addPoint(interpolatePoint(pointSource.get(33), pointSource.get(34), pointSource.get(35), pointSource.get(36), 1.0f));
        pointSink.addPoint(interpolatePoint(pointSource.get(34), pointSource.get(35), pointSource.get(36), pointSource.get(37), 0.6666667f));
        pointSink.addPoint(interpolatePoint(pointSource.get(35), pointSource.get(36), pointSource.get(37), pointSource.get(37), 0.33333334f));
        pointSink.addPoint(interpolatePoint(pointSource.get(35), pointSource.get(36), pointSource.get(37), pointSource.get(37), 1.0f));
        pointSink.addPoint(pointSource.get(67));
        pointSink.addPoint(interpolatePoint(pointSource.get(67), pointSource.get(67), pointSource.get(66), pointSource.get(65), 0.6666667f));
        pointSink.addPoint(interpolatePoint(pointSource.get(67), pointSource.get(66), pointSource.get(65), pointSource.get(64), 0.33333334f));
        pointSink.addPoint(interpolatePoint(pointSource.get(67), pointSource.get(66), pointSource.get(65), pointSource.get(64), 1.0f));
        pointSink.addPoint(interpolatePoint(pointSource.get(66), pointSource.get(65), pointSource.get(64), pointSource.get(33), 0.6666667f));
        pointSink.addPoint(interpolatePoint(pointSource.get(65), pointSource.get(64), pointSource.get(33), pointSource.get(33), 0.33333334f));
        pointSink.addPoint(pointSource.get(38));
        pointSink.addPoint(interpolatePoint(pointSource.get(38), pointSource.get(38), pointSource.get(39), pointSource.get(40), 0.6666667f));
        pointSink.addPoint(interpolatePoint(pointSource.get(38), pointSource.get(39), pointSource.get(40), pointSource.get(41), 0.33333334f));
        pointSink.addPoint(interpolatePoint(pointSource.get(38), pointSource.get(39), pointSource.get(40), pointSource.get(41), 1.0f));
        pointSink.addPoint(interpolatePoint(pointSource.get(39), pointSource.get(40), pointSource.get(41), pointSource.get(42), 0.6666667f));
        pointSink.addPoint(interpolatePoint(pointSource.get(40), pointSource.get(41), pointSource.get(42), pointSource.get(42), 0.33333334f));
        pointSink.addPoint(interpolatePoint(pointSource.get(40), pointSource.get(41), pointSource.get(42), pointSource.get(42), 1.0f));
        pointSink.addPoint(interpolatePoint(pointSource.get(42), pointSource.get(42), pointSource.get(71), pointSource.get(70), 0.6666667f));
        pointSink.addPoint(interpolatePoint(pointSource.get(42), pointSource.get(71), pointSource.get(70), pointSource.get(69), 0.33333334f));
        pointSink.addPoint(interpolatePoint(pointSource.get(42), pointSource.get(71), pointSource.get(70), pointSource.get(69), 1.0f));
        pointSink.addPoint(interpolatePoint(pointSource.get(71), pointSource.get(70), pointSource.get(69), pointSource.get(68), 0.6666667f));
        pointSink.addPoint(interpolatePoint(pointSource.get(70), pointSource.get(69), pointSource.get(68), pointSource.get(68), 0.33333334f));
        pointSink.addPoint(interpolatePoint(pointSource.get(70), pointSource.get(69), pointSource.get(68), pointSource.get(68), 1.0f));
        WarpListener listener = new LandmarkWarpAdapter(pointSource, pointSink);
        // Fills indices start to end inclusive with one point per index, so 132 to 153 is 22
        // points. Each range must match the sink's running count, or later reads by index return
        // the wrong points.
        listener.warpSegment(132, 153,
                new int[]{52, 53, 72, 54, 55, 56, 73, 57, 52},
                new int[]{52, 52, 53, 72, 55, 55, 56, 73, 57},
                new int[]{53, 72, 54, 55, 55, 73, 57, 52, 52},
                4, 11);
        listener.warpSegment(154, 175,
                new int[]{58, 59, 75, 60, 61, 62, 76, 63, 58},
                new int[]{58, 58, 59, 75, 61, 61, 62, 76, 63},
                new int[]{59, 75, 60, 61, 61, 76, 63, 58, 58},
                4, 11);
        listener.warpSegment(176, 182,
                new int[]{84, 85, 86},
                new int[]{84, 84, 85},
                new int[]{85, 86, 86},
                2, 6);
        // Indices 183 to 185 are added directly: a lerp at 0.5 between points 86 and 87, point 87
        // itself, and a lerp at 0.5 between points 87 and 88.
        pointSink.addPoint(PointMath.lerp(pointSource.get(86), pointSource.get(87), 0.5f));
        pointSink.addPoint(pointSource.get(87));
        pointSink.addPoint(PointMath.lerp(pointSource.get(87), pointSource.get(88), 0.5f));
        listener.warpSegment(186, 191,
                new int[]{88, 89, 90},
                new int[]{88, 88, 89},
                new int[]{89, 90, 90},
                2, 6);
        listener.warpSegment(192, 207,
                new int[]{90, 91, 92, 93, 94, 95, 84},
                new int[]{90, 90, 91, 92, 93, 94, 95},
                new int[]{91, 92, 93, 94, 95, 84, 84},
                6, 16);
        // pos starts at 4 instead of 0, so the first point here uses offset 4/18.
        listener.warpRange(208, 224,
                new int[]{96, 97, 98, 99, 100},
                new int[]{84, 96, 97, 98, 99},
                new int[]{97, 98, 99, 100, 90},
                4, 18, 4);
        // This chain reads points 224 and 208, which the call above generated, so these two calls
        // must stay in this order.
        listener.warpRange(225, 239,
                new int[]{224, 101, 102, 103, 208},
                new int[]{224, 224, 101, 102, 103},
                new int[]{101, 102, 103, 208, 208},
                4, 16, 4);
        // Indices 240 to 279 are filled with point 104 repeated 20 times, then point 105 repeated
        // 20 times.
        for (int i = 240; i <= 259; i++) {
            pointSink.addPoint(pointSource.get(104));
        }
        for (int i = 260; i <= 279; i++) {
            pointSink.addPoint(pointSource.get(105));
        }
    }

    /**
     * 用 expandLandmarks 扩展关键点，前104个点按 landmarkOrder 重新排序，其余扩展点直接拷贝
     */
    public static void reorderLandmarks(float[] sourceLm, float[] lm) {
        expandLandmarks(sourceLm, workBuffer);
        if (inverseOrder == null) {
            inverseOrder = new int[104];
            for (int i = 0; i < 104; i++) {
                inverseOrder[landmarkOrder[i]] = i;
            }
        }
        // Output point i takes expanded point inverseOrder[i]. Example: landmarkOrder[38] is 42,
        // so inverseOrder[42] is 38, and output point 42 gets expanded point 38.
        for (int i = 0; i < 104; i++) {
            int destLm = inverseOrder[i];
            lm[i * 2] = workBuffer[destLm * 2];
            lm[i * 2 + 1] = workBuffer[destLm * 2 + 1];
        }
        // Copies expanded points 106 to 279 (174 points, 348 floats) into output points 104
        // onward. Expanded points 104 and 105 are not carried over, and lm needs at least 556
        // floats.
        System.arraycopy(workBuffer, 212, lm, 208, 87 * 4);
    }

    /**
     * Passes a fixed 0.5 together with interpOffset to CubicBezier.bezierPointAt.
     */
    static PointF interpolatePoint(PointF l1, PointF l2, PointF l3, PointF l4, float interpOffset) {
        return CubicBezier.bezierPointAt(l1, l2, l3, l4, 0.5f, interpOffset);
    }

    /**
     * 在 start 到 end 之间逐个生成插值点，pos 每次累加 step，超过 sum 时进入下一段
     */
    static void warpRange(PointSource source, PointSink sink, int start, int end, int[] arrayA, int[] arrayB, int[] arrayC, int step, int sum, int pos) {
        // For window j the control points are arrayB[j], arrayA[j], arrayA[j+1] and arrayC[j+1],
        // and the offset is pos/sum. The window advances only when pos exceeds sum, so pos equal
        // to sum still yields offset 1 within the same window. Trace with step 2, sum 6 and pos 0:
        // window 0 gets offsets 0, 1/3, 2/3 and 1; then pos 8 becomes 2, and window 1 gets 1/3,
        // 2/3 and 1. The arrays must reach index j+1 for the last window used.
        int j = 0;
        for (int i = start; i <= end; i++) {
            sink.addPoint(interpolatePoint(source.get(arrayB[j]), source.get(arrayA[j]), source.get(arrayA[j + 1]), source.get(arrayC[j + 1]), (float) pos / sum));
            pos += step;
            if (pos > sum) {
                pos -= sum;
                j++;
            }
        }
    }

    interface PointSource {
        PointF get(int i);
    }

    interface PointSink {
        void addPoint(PointF pt);
    }

    /**
     * Implemented by LandmarkWarpAdapter, where warpSegment is warpRange with pos starting at 0.
     */
    interface WarpListener {
        void warpSegment(int start, int end, int[] arrayA, int[] arrayB, int[] arrayC, int step, int sum);

        void warpRange(int start, int end, int[] arrayA, int[] arrayB, int[] arrayC, int step, int sum, int pos);
    }
}
