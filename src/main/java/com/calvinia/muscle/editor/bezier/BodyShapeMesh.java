/*
 * Deforms a triangle mesh laid over an image so that moving body landmarks reshapes the picture.
 * setup turns a flat x,y array into landmark points, builds two 17-point contours and two 5-point
 * side rows, copies the triangle table and records texture coordinates from these starting
 * positions. Each update shifts landmark groups and side points by the nonzero *Adjust strengths,
 * first in applyAdjustments and then in applyWarps, and rewrites glCoords. Both coordinate arrays
 * come from collectPoints, so one 84-point order serves the triangle table. texCoords keep the
 * setup positions while glCoords move, so drawing stretches the image.
 */
package com.calvinia.muscle.editor.bezier;

import android.graphics.PointF;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

public class BodyShapeMesh {
    /**
     * Vertex positions in normalized device coordinates, two floats per collectPoints entry;
     * refilled by every update and null until the first one.
     */
    public float[] glCoords;
    /**
     * Texture coordinates in 0..1 with y flipped, two per point, computed once in setup from the
     * unmoved points.
     */
    public float[] texCoords;
    /**
     * Index buffer for drawing; it is filled from triangleIndices only when null or empty, so an
     * array set beforehand is kept.
     */
    public short[] triangles;

    /**
     * Built by setup from the input pairs; the adjust blocks replace or mutate entries, and
     * indices up to 105 are read.
     */
    public PointF[] landmarks;
    /**
     * Direction in radians copied from config.strength; most offsets use directions derived from
     * it, such as -(angle + π/2) and -(angle - π/2).
     */
    public float angle;

    // Mesh triangles as vertex index triples into the list built by collectPoints()
    private static final short[] triangleIndices = new short[]{
            0, 1, 2,
            1, 2, 3,
            7, 9, 12,
            9, 7, 8,
            12, 5, 6,
            5, 12, 11,
            4, 51, 50,
            51, 4, 52,
            41, 4, 40,
            4, 41, 5,
            19, 18, 15,
            18, 19, 41,
            4, 5, 11,
            15, 18, 14,
            7, 12, 6,
            6, 5, 42,
            20, 42, 19,
            42, 20, 43,
            23, 30, 24,
            30, 23, 29,
            7, 6, 43,
            20, 21, 43,
            21, 20, 17,
            54, 9, 55,
            9, 54, 10,
            8, 7, 44,
            11, 12, 10,
            9, 8, 55,
            53, 10, 54,
            10, 53, 11,
            9, 10, 12,
            11, 53, 52,
            4, 11, 52,
            13, 65, 14,
            65, 13, 66,
            40, 18, 41,
            18, 40, 13,
            62, 15, 63,
            15, 62, 16,
            13, 14, 18,
            14, 64, 63,
            64, 14, 65,
            20, 19, 16,
            15, 14, 63,
            16, 62, 61,
            43, 21, 44,
            15, 16, 19,
            43, 44, 7,
            16, 17, 20,
            17, 16, 61,
            38, 47, 48,
            47, 38, 37,
            41, 42, 5,
            42, 41, 19,
            42, 43, 6,
            21, 17, 60,
            37, 38, 34,
            25, 26, 49,
            26, 25, 27,
            22, 68, 69,
            68, 22, 67,
            22, 23, 46,
            23, 22, 29,
            33, 36, 37,
            36, 33, 32,
            37, 36, 46,
            39, 76, 77,
            76, 39, 75,
            23, 24, 47,
            49, 48, 25,
            48, 49, 39,
            57, 8, 44,
            8, 57, 56,
            24, 25, 48,
            25, 24, 30,
            25, 30, 27,
            74, 26, 73,
            26, 74, 49,
            26, 27, 71,
            30, 29, 28,
            28, 70, 27,
            70, 28, 29,
            28, 27, 30,
            71, 27, 70,
            29, 22, 69,
            29, 69, 70,
            36, 45, 46,
            45, 36, 31,
            22, 46, 45,
            31, 82, 83,
            82, 31, 32,
            32, 31, 36,
            61, 60, 17,
            32, 81, 82,
            81, 32, 80,
            32, 33, 80,
            34, 78, 79,
            78, 34, 35,
            33, 79, 80,
            79, 33, 34,
            77, 78, 35,
            34, 33, 37,
            24, 48, 47,
            35, 34, 38,
            39, 38, 48,
            38, 39, 35,
            47, 46, 23,
            46, 47, 37,
            35, 39, 77,
            59, 21, 60,
            21, 59, 58,
            13, 40, 50,
            40, 4, 50,
            44, 21, 58,
            45, 31, 67,
            22, 45, 67,
            39, 49, 75,
            57, 44, 58,
            13, 50, 66,
            55, 8, 56,
            75, 49, 74,
            67, 31, 83,
            26, 71, 72,
            26, 72, 73
    };

    /**
     * Builds the 84-vertex order shared by texCoords, glCoords and triangleIndices: 0-3 are the
     * image corners, 4-39 the landmarks listed in order (vertex 4+k is landmarks[order[k]], e.g.
     * vertex 12 is landmarks[104]), 40-44 leftSidePoints, 45-49 rightSidePoints, 50-66 leftContour
     * and 67-83 rightContour. Changing any count or the order shifts every index in the triangle
     * table. The list holds the current PointF references, so it reflects every move made before
     * the call.
     */
    private List<PointF> collectPoints() {
        // The capacity of 36 is only a starting size; the list grows to 84 entries.
        List<PointF> points = new ArrayList<>(36);

        // Corners are rebuilt from imageSize on each call, so no adjust block can move them.
        points.add(new PointF(0, 0));
        points.add(new PointF(imageSize.getWidth(), 0));
        points.add(new PointF(0, imageSize.getHeight()));
        points.add(new PointF(imageSize.getWidth(), imageSize.getHeight()));

        int[] order = new int[]{52, 53, 72, 54, 55, 56, 73, 57, 104, 33, 34, 35, 36, 37, 64, 65, 66, 67, 61, 60, 75, 59, 58, 63, 76, 62, 105, 42, 41, 40, 39, 38, 71, 70, 69, 68};
        for (int idx : order) {
            points.add(landmarks[idx]);
        }

        // Side rows and contours must already be filled by buildContours; before setup these
        // arrays hold nulls.
        for (PointF p : leftSidePoints) points.add(p);
        for (PointF p : rightSidePoints) points.add(p);
        for (PointF p : leftContour) points.add(p);
        for (PointF p : rightContour) points.add(p);

        return points;
    }

    /**
     * Derives the two 17-point contours and the two 5-point side rows from landmarks and angle. It
     * runs only in setup, so later landmark moves never reach the contours, which stay where setup
     * put them while the inner vertices shift. Landmark indices up to 105 are read, so the input
     * needs at least 106 points, i.e. 212 floats.
     */
    private void buildContours() {
        PointF[] L = leftContour;
        PointF[] lm = landmarks;
        // The 104–55 and 55–78 lengths scale the outer points, so the contour grows with the
        // body's size in the image.
        float leftShoulderWaist = PointMath.distance(lm[104], lm[55]);
        float leftWaistKnee = PointMath.distance(lm[55], lm[78]);
        // A negative distance is passed to moveToward here and for lbr, kneeLeft, hipLeft and the
        // thighMid points, the reverse of a positive step toward the second point; here the step
        // is 1.5 times the 104–55 length.
        PointF lt = PointMath.moveToward(lm[52], lm[104], -leftShoulderWaist * 1.5f);
        PointF lc = PointMath.offsetByAngle(lm[73], (float) -(angle - Math.PI / 2.0), leftShoulderWaist * 1.2f);
        // lbr is pushed by the shorter of the two segment lengths, e.g. min(120, 90) = 90.
        PointF lbr = PointMath.moveToward(lm[55], lm[104], -Math.min(leftWaistKnee, leftShoulderWaist));
        PointF rc = PointMath.blend(lm[37], lm[38], 0.4f);
        // thigh is three times the 65–35 distance; e.g. 20 px gives 60, so kneeLeft is offset by
        // 42, hipLeft by 51 and both thighMid points by 60, all as negative distances.
        float thigh = PointMath.distance(lm[65], lm[35]) * 3f;
        PointF kneeLeft = PointMath.moveToward(lm[37], lm[67], -thigh * 0.7f);
        PointF hipLeft = PointMath.moveToward(lm[36], lm[66], -thigh * 0.85f);
        PointF thighMid = PointMath.moveToward(lm[35], lm[65], -thigh);
        PointF thighMid2 = PointMath.moveToward(lm[34], lm[64], -thigh);
        // hipIn is landmark 33 shifted by the same vector that took landmark 34 to thighMid2.
        PointF hipIn = PointMath.translate(lm[33], PointMath.subtract(thighMid2, lm[34]));
        PointF bezierLeft = PointMath.offsetByAngle(lm[33], (float) -(angle + Math.PI), thigh * 0.4f);

        L[0] = lt;
        // Slots 1-2 and 4-5 are samples at 0.33 and 0.66 on cubic curves from CubicBezier; slots
        // 0, 3, 6 and 10-16 hold the control points themselves.
        L[1] = CubicBezier.bezierPointAtLength(hipIn, lt, lc, lbr, 1.0f, 0.33f);
        L[2] = CubicBezier.bezierPointAtLength(hipIn, lt, lc, lbr, 1.0f, 0.66f);
        L[3] = lc;
        L[4] = CubicBezier.bezierPointAtLength(lt, lc, lbr, kneeLeft, 0.5f, 0.33f);
        L[5] = CubicBezier.bezierPointAtLength(lt, lc, lbr, kneeLeft, 0.5f, 0.66f);
        L[6] = lbr;
        // Slots 7-9 sample the curve through lc, lbr, rc and kneeLeft at quarter steps.
        CubicBezier knee = new CubicBezier(lc, lbr, rc, kneeLeft, 0.5f);
        L[7] = knee.pointAtLength(0.25f);
        L[8] = knee.pointAtLength(0.50f);
        L[9] = knee.pointAtLength(0.75f);
        L[10] = rc;
        L[11] = kneeLeft;
        L[12] = hipLeft;
        L[13] = thighMid;
        L[14] = thighMid2;
        L[15] = hipIn;
        L[16] = bezierLeft;

        // The right contour repeats the construction on the mirrored landmark set (105, 58, 79,
        // 61, 76, 38-42, 68-71); bezierRight uses -angle where the left used -(angle + π).
        PointF[] R = rightContour;
        float rightShoulderWaist = PointMath.distance(lm[105], lm[58]);
        float rightWaistKnee = PointMath.distance(lm[58], lm[79]);
        PointF rt = PointMath.moveToward(lm[61], lm[105], -rightShoulderWaist * 1.5f);
        PointF rc2 = PointMath.offsetByAngle(lm[76], (float) -(angle - Math.PI / 2.0), rightShoulderWaist * 1.2f);
        PointF rbr = PointMath.moveToward(lm[58], lm[105], -Math.min(rightWaistKnee, rightShoulderWaist));
        PointF shortMid = PointMath.blend(lm[38], lm[37], 0.4f);
        float shortThigh = PointMath.distance(lm[70], lm[40]) * 3f;
        PointF kneeSix = PointMath.moveToward(lm[38], lm[68], -shortThigh * 0.7f);
        PointF hipSix = PointMath.moveToward(lm[39], lm[69], -shortThigh * 0.85f);
        PointF shortMidSix = PointMath.moveToward(lm[40], lm[70], -shortThigh);
        PointF shortMidSix2 = PointMath.moveToward(lm[41], lm[71], -shortThigh);
        PointF innerShort = PointMath.translate(lm[42], PointMath.subtract(shortMidSix2, lm[41]));
        PointF bezierRight = PointMath.offsetByAngle(lm[42], -angle, shortThigh * 0.4f);

        R[0] = rt;
        R[1] = CubicBezier.bezierPointAtLength(innerShort, rt, rc2, rbr, 1.0f, 0.33f);
        R[2] = CubicBezier.bezierPointAtLength(innerShort, rt, rc2, rbr, 1.0f, 0.66f);
        R[3] = rc2;
        R[4] = CubicBezier.bezierPointAtLength(rt, rc2, rbr, kneeSix, 0.5f, 0.33f);
        R[5] = CubicBezier.bezierPointAtLength(rt, rc2, rbr, kneeSix, 0.5f, 0.66f);
        R[6] = rbr;
        CubicBezier kneeRight = new CubicBezier(rc2, rbr, shortMid, kneeSix, 0.5f);
        R[7] = kneeRight.pointAtLength(0.25f);
        R[8] = kneeRight.pointAtLength(0.50f);
        R[9] = kneeRight.pointAtLength(0.75f);
        R[10] = shortMid;
        R[11] = kneeSix;
        R[12] = hipSix;
        R[13] = shortMidSix;
        R[14] = shortMidSix2;
        R[15] = innerShort;
        R[16] = bezierRight;

        // sL104 and sR105 repeat the 104–55 and 105–58 lengths computed above.
        float sL104 = PointMath.distance(lm[104], lm[55]);
        float sR105 = PointMath.distance(lm[105], lm[58]);
        // Each side point moves from a landmark toward a partner by the smaller of 70% of their
        // gap and a share (0.7, 0.6, 0.5, 0.5, 0.6) of sL104; e.g. gap 100 and sL104 80 give
        // min(70, 56) = 56 for slot 0.
        leftSidePoints[0] = PointMath.moveToward(lm[52], lm[33], Math.min(PointMath.distance(lm[52], lm[33]) * 0.7f, sL104 * 0.7f));
        leftSidePoints[1] = PointMath.moveToward(lm[53], lm[64], Math.min(PointMath.distance(lm[53], lm[64]) * 0.7f, sL104 * 0.6f));
        leftSidePoints[2] = PointMath.moveToward(lm[72], lm[65], Math.min(PointMath.distance(lm[72], lm[65]) * 0.7f, sL104 * 0.5f));
        leftSidePoints[3] = PointMath.moveToward(lm[54], lm[66], Math.min(PointMath.distance(lm[54], lm[66]) * 0.7f, sL104 * 0.5f));
        leftSidePoints[4] = PointMath.moveToward(lm[55], lm[67], Math.min(PointMath.distance(lm[55], lm[67]) * 0.7f, sL104 * 0.6f));

        // The right row uses the same shares of sR105.
        rightSidePoints[0] = PointMath.moveToward(lm[61], lm[42], Math.min(PointMath.distance(lm[61], lm[42]) * 0.7f, sR105 * 0.7f));
        rightSidePoints[1] = PointMath.moveToward(lm[60], lm[71], Math.min(PointMath.distance(lm[60], lm[71]) * 0.7f, sR105 * 0.6f));
        rightSidePoints[2] = PointMath.moveToward(lm[75], lm[70], Math.min(PointMath.distance(lm[75], lm[70]) * 0.7f, sR105 * 0.5f));
        rightSidePoints[3] = PointMath.moveToward(lm[59], lm[69], Math.min(PointMath.distance(lm[59], lm[69]) * 0.7f, sR105 * 0.5f));
        rightSidePoints[4] = PointMath.moveToward(lm[58], lm[68], Math.min(PointMath.distance(lm[58], lm[68]) * 0.7f, sR105 * 0.6f));
    }

    /**
     * Takes the signed distances of landmarks 72 and 54 from the line through leftSidePoints[2]
     * and [3], negates them and keeps the smaller. The negation makes this positive on the
     * opposite side of that line from where measureRightWaist is positive.
     */
    private float measureLeftWaist() {
        float l = PointMath.signedDistance(landmarks[72], leftSidePoints[2], leftSidePoints[3]);
        float r = PointMath.signedDistance(landmarks[54], leftSidePoints[2], leftSidePoints[3]);
        return Math.min(-l, -r);
    }

    /**
     * Keeps the smaller signed distance of landmarks 65 and 66 from the same left side line;
     * callers floor it at 0 and use it as the room available, e.g. 12 and 8 give 8.
     */
    private float measureRightWaist() {
        float l = PointMath.signedDistance(landmarks[65], leftSidePoints[2], leftSidePoints[3]);
        float r = PointMath.signedDistance(landmarks[66], leftSidePoints[2], leftSidePoints[3]);
        return Math.min(l, r);
    }

    /**
     * Same measure for landmarks 59 and 75, taken against the line through rightSidePoints[2] and
     * [3].
     */
    private float measureRightHip() {
        float l = PointMath.signedDistance(landmarks[59], rightSidePoints[2], rightSidePoints[3]);
        float r = PointMath.signedDistance(landmarks[75], rightSidePoints[2], rightSidePoints[3]);
        return Math.min(l, r);
    }

    /**
     * Negated signed distances of landmarks 69 and 70 from the right side line, smaller kept,
     * mirroring measureLeftWaist.
     */
    private float measureLeftHip() {
        float l = PointMath.signedDistance(landmarks[69], rightSidePoints[2], rightSidePoints[3]);
        float r = PointMath.signedDistance(landmarks[70], rightSidePoints[2], rightSidePoints[3]);
        return Math.min(-l, -r);
    }

    /**
     * Applies the hip, calf/arm, buttock, bust and leg strengths in that order. Each entry of a
     * pair acts on one landmark group and side row, and a zero entry skips its block. Later blocks
     * measure points that earlier ones have already moved, so reordering the blocks changes the
     * result. Strengths are used as raw multipliers with no clamp.
     */
    private void applyAdjustments() {
        // hip
        if (hipAdjust[0] != 0) {
            float p = hipAdjust[0];
            // The base shift L is 22% of the 35–65 distance for p ≤ 0 and 26% for p > 0.
            float L = PointMath.distance(landmarks[35], landmarks[65]) * (p <= 0 ? 0.22f : 0.26f);
            // dR is floored at 0 and dL at 1e-6, so dR+dL is never zero and dL/(dR+dL) lies in (0,
            // 1]; e.g. dR 30 and dL 10 give 0.25, and dR 0 gives 1.
            float dR = Math.max(measureRightWaist(), 0f);
            float dL = Math.max(measureLeftWaist(), 1e-6f);
            float factor = PointMath.lerpFloat(0.75f, 0.45f, dL / (dR + dL));
            // k is capped at half of dR, so with no measured room (dR 0) k is 0 and eff becomes
            // 2L; e.g. L 20, L*0.5*factor 6 and dR 8 give k 4 and eff 36.
            float k = Math.min(L * 0.5f * factor, dR * 0.5f);
            float eff = L + (L - k);

            int[] idx = {34, 35, 36, 37};
            float[] w = {0.8f, 1.0f, 1.0f, 0.8f};
            // Landmarks 34-37 move eff*p along -(angle + π/2), with the two ends weighted 0.8.
            for (int i = 0; i < 4; i++) {
                int a = idx[i];
                float d = w[i] * eff * p;
                landmarks[a] = PointMath.offsetByAngle(landmarks[a], (float) -(angle + Math.PI / 2.0), d);
            }
            int[] idx2 = {64, 65, 66, 67, 33};
            float[] w2 = {1, 1, 1, 1, 1};
            // Landmarks 64-67 and 33 move k*p along -(angle - π/2), an angle π away from the first
            // group's.
            for (int i = 0; i < 5; i++) {
                int a = idx2[i];
                float d = w2[i] * k * p;
                landmarks[a] = PointMath.offsetByAngle(landmarks[a], (float) -(angle - Math.PI / 2.0), d);
            }
        }
        // Mirror of the block above on landmarks 38-41, 68-71 and 42, using the measures taken on
        // the right side row.
        if (hipAdjust[1] != 0) {
            float p = hipAdjust[1];
            float L = PointMath.distance(landmarks[40], landmarks[70]) * (p <= 0 ? 0.22f : 0.26f);
            float dR = Math.max(measureLeftHip(), 0f);
            float dL = Math.max(measureRightHip(), 1e-6f);
            float factor = PointMath.lerpFloat(0.75f, 0.45f, dL / (dR + dL));
            float k = Math.min(L * 0.5f * factor, dR * 0.5f);
            float eff = L + (L - k);

            int[] idx = {41, 40, 39, 38};
            float[] w = {0.8f, 1.0f, 1.0f, 0.8f};
            for (int i = 0; i < 4; i++) {
                int a = idx[i];
                float d = w[i] * eff * p;
                landmarks[a] = PointMath.offsetByAngle(landmarks[a], (float) -(angle + Math.PI / 2.0), d);
            }
            int[] idx2 = {71, 70, 69, 68, 42};
            float[] w2 = {1, 1, 1, 1, 1};
            for (int i = 0; i < 5; i++) {
                int a = idx2[i];
                float d = w2[i] * k * p;
                landmarks[a] = PointMath.offsetByAngle(landmarks[a], (float) -(angle - Math.PI / 2.0), d);
            }
        }

        // calf & arm
        if (calfAdjust[0] != 0 || armAdjust[0] != 0) {
            float calf = calfAdjust[0];
            float arm = armAdjust[0];
            // cap is the smaller of a quarter of the 65–72 distance and half of the 65–35
            // distance; cap2 further limits negative moves to 40% of the measured room.
            float base = PointMath.distance(landmarks[65], landmarks[72]) * 0.25f;
            float cap = Math.min(base, PointMath.distance(landmarks[65], landmarks[35]) * 0.5f);
            float dL = Math.max(measureRightWaist(), 0f);
            float cap2 = Math.min(dL * 0.4f, cap);
            // Positive calf scales by cap and negative calf by cap2; arm adds arm*cap, and the sum
            // is clamped to [-cap2, cap]. E.g. with cap 10 and cap2 4, calf -1 and arm 0.5 give
            // -4+5 = 1, while calf -1 and arm -1 give -14, clamped to -4.
            float d = calf > 0 ? calf * cap : calf * cap2;
            d += arm * cap;
            d = PointMath.clamp(d, -cap2, cap);
            int[] idx = {33, 34, 35, 36, 37, 64, 65, 66, 67};
            // One offset vector is built from the origin and added to all nine landmarks, so the
            // group moves rigidly.
            PointF v = PointMath.offsetByAngle(new PointF(0, 0), (float) -(angle + Math.PI / 2.0), d);
            for (int a : idx) landmarks[a] = PointMath.translate(landmarks[a], v);
        }
        if (calfAdjust[1] != 0 || armAdjust[1] != 0) {
            float calf = calfAdjust[1];
            float arm = armAdjust[1];
            float base = PointMath.distance(landmarks[70], landmarks[75]) * 0.25f;
            float cap = Math.min(base, PointMath.distance(landmarks[70], landmarks[40]) * 0.5f);
            float dL = Math.max(measureLeftHip(), 0f);
            float cap2 = Math.min(dL * 0.4f, cap);
            float d = calf > 0 ? calf * cap : calf * cap2;
            // Arm is subtracted on this side, so the same arm value moves the group the other way
            // relative to calf.
            d -= arm * cap;
            d = PointMath.clamp(d, -cap2, cap);
            int[] idx = {42, 41, 40, 39, 38, 71, 70, 69, 68};
            PointF v = PointMath.offsetByAngle(new PointF(0, 0), (float) -(angle + Math.PI / 2.0), d);
            for (int a : idx) landmarks[a] = PointMath.translate(landmarks[a], v);
        }

        // buttock
        if (buttockAdjust[0] != 0) {
            float p = buttockAdjust[0];
            float dR = Math.max(measureRightWaist(), 0f);
            float dL = Math.max(measureLeftWaist(), 1e-6f);
            // factor runs from 1.1 to 0.4 over the room ratio; the left constant is positive and
            // the right one negative, so equal strengths act in mirrored senses.
            float factor = PointMath.lerpFloat(1.1f, 0.4f, dL / (dR + dL));
            float k = factor * 0.22689281f * p;
            // The anchor is the 35–65 midpoint, blended at 0.65 toward the 36–66 midpoint when p >
            // 0; all nine landmarks step toward it by the same k.
            PointF anchor = PointMath.blend(landmarks[35], landmarks[65], 0.5f);
            if (p > 0) anchor = PointMath.blend(anchor, PointMath.blend(landmarks[36], landmarks[66], 0.5f), 0.65f);
            int[] idx = {33, 34, 35, 36, 37, 64, 65, 66, 67};
            for (int a : idx) landmarks[a] = PointMath.moveToward(landmarks[a], anchor, k);
            // Side points 0, 1, 3 and 4 step toward leftSidePoints[2] by reduced amounts (0.3 for
            // slot 0, 0.5 for the rest); slot 2 is the target and stays put.
            leftSidePoints[0] = PointMath.moveToward(leftSidePoints[0], leftSidePoints[2], k * 0.3f * PointMath.lerpFloat(0.4f, 0.7f, dL / (dR + dL)));
            leftSidePoints[1] = PointMath.moveToward(leftSidePoints[1], leftSidePoints[2], k * 0.5f * PointMath.lerpFloat(0.4f, 0.7f, dL / (dR + dL)));
            leftSidePoints[3] = PointMath.moveToward(leftSidePoints[3], leftSidePoints[2], k * 0.5f * PointMath.lerpFloat(0.4f, 0.7f, dL / (dR + dL)));
            leftSidePoints[4] = PointMath.moveToward(leftSidePoints[4], leftSidePoints[2], k * 0.5f * PointMath.lerpFloat(0.4f, 0.7f, dL / (dR + dL)));
        }
        if (buttockAdjust[1] != 0) {
            float p = buttockAdjust[1];
            float dR = Math.max(measureLeftHip(), 0f);
            float dL = Math.max(measureRightHip(), 1e-6f);
            float factor = PointMath.lerpFloat(1.1f, 0.4f, dL / (dR + dL));
            float k = factor * -0.2268928f * p;
            PointF anchor = PointMath.blend(landmarks[40], landmarks[70], 0.5f);
            if (p > 0) anchor = PointMath.blend(anchor, PointMath.blend(landmarks[39], landmarks[69], 0.5f), 0.65f);
            int[] idx = {42, 41, 40, 39, 38, 71, 70, 69, 68};
            for (int a : idx) landmarks[a] = PointMath.moveToward(landmarks[a], anchor, k);
            rightSidePoints[0] = PointMath.moveToward(rightSidePoints[0], rightSidePoints[2], k * 0.3f * PointMath.lerpFloat(0.4f, 0.7f, dL / (dR + dL)));
            rightSidePoints[1] = PointMath.moveToward(rightSidePoints[1], rightSidePoints[2], k * 0.5f * PointMath.lerpFloat(0.4f, 0.7f, dL / (dR + dL)));
            rightSidePoints[3] = PointMath.moveToward(rightSidePoints[3], rightSidePoints[2], k * 0.5f * PointMath.lerpFloat(0.4f, 0.7f, dL / (dR + dL)));
            rightSidePoints[4] = PointMath.moveToward(rightSidePoints[4], rightSidePoints[2], k * 0.5f * PointMath.lerpFloat(0.4f, 0.7f, dL / (dR + dL)));
        }

        // bust
        if (bustAdjust[0] != 0) {
            float p = bustAdjust[0];
            // dR is the smaller of 80% of the 65–35 distance and 65% of the 65–72 distance.
            float L = PointMath.distance(landmarks[65], landmarks[35]) * 0.8f;
            float dR = Math.min(L, PointMath.distance(landmarks[65], landmarks[72]) * 0.65f);
            // For p > 0 every pair uses the full dR. Otherwise the landmark's signed distance from
            // the side line is clamped to [0, 0.8*dR], so a point on the other side of the line
            // gets 0 and does not move.
            float dL064 = p > 0 ? dR : PointMath.clamp(PointMath.signedDistance(landmarks[64], leftSidePoints[1], leftSidePoints[2]), 0f, dR * 0.8f);
            float dL065 = p > 0 ? dR : PointMath.clamp(PointMath.signedDistance(landmarks[65], leftSidePoints[2], leftSidePoints[3]), 0f, dR * 0.8f);
            float dL066 = p > 0 ? dR : PointMath.clamp(PointMath.signedDistance(landmarks[66], leftSidePoints[2], leftSidePoints[3]), 0f, dR * 0.8f);
            // The pairs (34,64), (35,65) and (36,66) move together with weights 0.3, 0.4 and 0.2;
            // e.g. dR 10 and p 0.5 move 35 and 65 by 0.4*10*0.5 = 2.
            int[] idx = {34, 64, 35, 65, 36, 66};
            float[] w = {0.3f, 0.3f, 0.4f, 0.4f, 0.2f, 0.2f};
            float[] dist = {dL064, dL064, dL065, dL065, dL066, dL066};
            for (int i = 0; i < 6; i++) {
                int a = idx[i];
                float d = w[i] * dist[i] * p;
                landmarks[a] = PointMath.offsetByAngle(landmarks[a], (float) -(angle + Math.PI / 2.0), d);
            }
        }
        if (bustAdjust[1] != 0) {
            float p = bustAdjust[1];
            float L = PointMath.distance(landmarks[70], landmarks[40]) * 0.8f;
            float dR = Math.min(L, PointMath.distance(landmarks[70], landmarks[75]) * 0.65f);
            // Signed distances are negated on this side to mirror the sign used in the left block.
            float dX = p > 0 ? dR : PointMath.clamp(-PointMath.signedDistance(landmarks[71], rightSidePoints[1], rightSidePoints[2]), 0f, dR * 0.8f);
            float dY = p > 0 ? dR : PointMath.clamp(-PointMath.signedDistance(landmarks[70], rightSidePoints[2], rightSidePoints[3]), 0f, dR * 0.8f);
            float dZ = p > 0 ? dR : PointMath.clamp(-PointMath.signedDistance(landmarks[69], rightSidePoints[2], rightSidePoints[3]), 0f, dR * 0.8f);
            int[] idx = {41, 71, 40, 70, 39, 69};
            float[] w = {0.3f, 0.3f, 0.4f, 0.4f, 0.2f, 0.2f};
            float[] dist = {dX, dX, dY, dY, dZ, dZ};
            for (int i = 0; i < 6; i++) {
                int a = idx[i];
                float d = w[i] * dist[i] * p;
                landmarks[a] = PointMath.offsetByAngle(landmarks[a], (float) -(angle + Math.PI / 2.0), d);
            }
        }

        // leg
        if (legAdjust[0] != 0) {
            float p = legAdjust[0];
            // d starts as 0.3 times the signed distance of landmark 33 from the line through
            // landmarks 0 and 1, then is clamped to [0.3*dLC, dLC]. It never drops below 0.3*dLC,
            // e.g. dLC 10 and dL31 -5 give d 3.
            float dL31 = PointMath.signedDistance(landmarks[33], landmarks[0], landmarks[1]) * 0.3f;
            float dLC = PointMath.distance(landmarks[33], landmarks[64]) * 0.3f;
            float d = PointMath.clamp(dL31, dLC * 0.3f, dLC);
            int[] idx = {33, 34, 64, 35, 65};
            float[] w = {1, 0.75f, 0.75f, 0.5f, 0.5f};
            for (int i = 0; i < 5; i++) {
                int a = idx[i];
                float m = w[i] * d * p;
                // Weights fall from 1 at landmark 33 to 0.5 at 35 and 65 along π - angle;
                // leftSidePoints[0] follows with a quarter of d.
                landmarks[a] = PointMath.offsetByAngle(landmarks[a], (float) -(angle - Math.PI), m);
            }
            leftSidePoints[0] = PointMath.offsetByAngle(leftSidePoints[0], (float) -(angle - Math.PI), d * 0.25f * p);
        }
        if (legAdjust[1] != 0) {
            float p = legAdjust[1];
            // Mirror using the line from landmark 32 to 31 with the sign flipped and direction
            // -angle, which is π from the left block's.
            float dL42 = -PointMath.signedDistance(landmarks[42], landmarks[32], landmarks[31]) * 0.3f;
            float dLC = PointMath.distance(landmarks[42], landmarks[71]) * 0.3f;
            float d = PointMath.clamp(dL42, dLC * 0.3f, dLC);
            int[] idx = {42, 41, 71, 40, 70};
            float[] w = {1, 0.75f, 0.75f, 0.5f, 0.5f};
            for (int i = 0; i < 5; i++) {
                int a = idx[i];
                float m = w[i] * d * p;
                landmarks[a] = PointMath.offsetByAngle(landmarks[a], -angle, m);
            }
            rightSidePoints[0] = PointMath.offsetByAngle(rightSidePoints[0], -angle, d * 0.25f * p);
        }
    }

    /**
     * Runs after applyAdjustments and applies shoulder, waist, chest, twist and stretch in that
     * order, skipping any block whose entry is zero. The shoulder and waist blocks end by sliding
     * the lower landmark group after the side row, so their measures read points this call has
     * just moved.
     */
    private void applyWarps() {
        // shoulder
        if (shoulderAdjust[0] != 0) {
            float p = shoulderAdjust[0];
            // a and b compare the 52–0 and 55–78 distances with the distances from landmark 104;
            // the smaller is clamped to [0, 1], so |s| ≤ 0.8*|p|. E.g. a 0.5, b 0.7 and p 1 give s
            // 0.4.
            float a = PointMath.distance(landmarks[52], landmarks[0]) / PointMath.distance(landmarks[104], landmarks[0]);
            float b = PointMath.distance(landmarks[55], landmarks[78]) / PointMath.distance(landmarks[104], landmarks[78]);
            float s = (0.8f * PointMath.clamp(Math.min(a, b), 0f, 1f)) * p;

            int[] left = {52, 53, 72, 54, 55, 56, 73, 57};
            for (int idx : left) {
                // Each listed landmark is blended with landmark 104 at weight 1+s; 104 is not in
                // the list, so the pivot stays fixed during the loop.
                landmarks[idx] = PointMath.blend(landmarks[104], landmarks[idx], 1.0f + s);
            }
            // Lrc keeps the slot-2 point from before the row is replaced, so f is that slot's
            // shift; the row uses half of s, e.g. weight 1.2 for s 0.4.
            PointF Lrc = leftSidePoints[2];
            for (int i = 0; i < 5; i++) {
                leftSidePoints[i] = PointMath.blend(landmarks[104], leftSidePoints[i], 1.0f + s * 0.5f);
            }
            PointF f = PointMath.subtract(leftSidePoints[2], Lrc);
            float dR = Math.max(measureRightWaist(), 0f);
            float dL = Math.max(measureLeftWaist(), 1e-6f);
            float m = dL / (dR + dL);
            // Only when dL outweighs dR (ratio above 0.5) does the lower group follow, by the
            // slot-2 shift plus the 104→72 vector, scaled by a weight between 0.5 and 0.9.
            if (m > 0.5f) {
                float eased = PointMath.lerpFloat(0.5f, 0.9f, m);
                PointF e = PointMath.subtract(landmarks[72], landmarks[104]);
                PointF move = PointMath.scale(PointMath.add(f, e), eased);
                int[] idx = {33, 34, 35, 36, 37, 67, 66, 65, 64};
                for (int id : idx) landmarks[id] = PointMath.translate(landmarks[id], move);
            }
        }
        if (shoulderAdjust[1] != 0) {
            float p = shoulderAdjust[1];
            float a = PointMath.distance(landmarks[61], landmarks[32]) / PointMath.distance(landmarks[105], landmarks[32]);
            float b = PointMath.distance(landmarks[58], landmarks[79]) / PointMath.distance(landmarks[105], landmarks[79]);
            float s = (0.8f * PointMath.clamp(Math.min(a, b), 0f, 1f)) * p;
            int[] right = {61, 60, 75, 59, 58, 63, 76, 62};
            for (int idx : right) landmarks[idx] = PointMath.blend(landmarks[105], landmarks[idx], 1.0f + s);
            PointF Rrc = rightSidePoints[2];
            for (int i = 0; i < 5; i++) rightSidePoints[i] = PointMath.blend(landmarks[105], rightSidePoints[i], 1.0f + s * 0.5f);
            PointF f = PointMath.subtract(rightSidePoints[2], Rrc);
            float dL = Math.max(measureLeftHip(), 0f);
            float dR = Math.max(measureRightHip(), 1e-6f);
            float m = dR / (dL + dR);
            if (m > 0.5f) {
                float eased = PointMath.lerpFloat(0.5f, 0.9f, m);
                PointF e = PointMath.subtract(landmarks[75], landmarks[105]);
                PointF move = PointMath.scale(PointMath.add(f, e), eased);
                int[] idx = {42, 41, 40, 39, 38, 68, 69, 70, 71};
                for (int id : idx) landmarks[id] = PointMath.translate(landmarks[id], move);
            }
        }

        // waist
        if (waistAdjust[0] != 0) {
            // p is 36% of the strength; b rescales it by the ratio of landmark 72's projection to
            // slot 2's, so the side row moves in step with the landmarks.
            float p = waistAdjust[0] * 0.36f;
            float a = PointMath.projectionRatio(landmarks[72], landmarks[52], landmarks[55]) * p;
            PointF srcRc = leftSidePoints[2];
            float b = a / PointMath.projectionRatio(srcRc, landmarks[52], landmarks[55]);

            int[] left = {52, 53, 72, 54, 55, 56, 73, 57};
            for (int i : left) {
                PointF pt = landmarks[i];
                // Each point is pushed along the 52–55 line by its negated signed distance times
                // p; 52 and 55 are in the list, so points after them are measured against the line
                // as already moved.
                float off = -PointMath.signedDistance(pt, landmarks[52], landmarks[55]) * p;
                landmarks[i] = PointMath.pushAlong(pt, landmarks[52], landmarks[55], off);
            }
            // Rrc is the same slot-2 point as srcRc and is kept to measure the row's shift.
            PointF Rrc = leftSidePoints[2];
            for (int i = 0; i < 5; i++) {
                PointF pt = leftSidePoints[i];
                float off = -PointMath.signedDistance(pt, landmarks[52], landmarks[55]) * b;
                leftSidePoints[i] = PointMath.pushAlong(pt, landmarks[52], landmarks[55], off);
            }
            PointF vSide = PointMath.subtract(leftSidePoints[2], Rrc);
            float dR = Math.max(measureRightWaist(), 0f);
            float dLh = Math.max(measureLeftWaist(), 1e-6f);
            float m1 = dLh / (dR + dLh);
            // As in the shoulder block, the lower group follows only when the room ratio is above
            // 0.5.
            if (m1 > 0.5f) {
                float eased = PointMath.lerpFloat(0.5f, 0.9f, m1);
                PointF e = PointMath.subtract(landmarks[72], landmarks[104]);
                PointF move = PointMath.scale(PointMath.add(vSide, e), eased);
                int[] idx = {33, 34, 35, 36, 37, 67, 66, 65, 64};
                for (int id : idx) landmarks[id] = PointMath.translate(landmarks[id], move);
            }
        }
        if (waistAdjust[1] != 0) {
            float p = waistAdjust[1] * 0.36f;
            float a = PointMath.projectionRatio(landmarks[75], landmarks[61], landmarks[58]) * p;
            PointF src = rightSidePoints[2];
            float b = a / PointMath.projectionRatio(src, landmarks[61], landmarks[58]);

            int[] right = {61, 60, 75, 59, 58, 63, 76, 62};
            for (int i : right) {
                PointF pt = landmarks[i];
                float off = -PointMath.signedDistance(pt, landmarks[61], landmarks[58]) * p;
                landmarks[i] = PointMath.pushAlong(pt, landmarks[61], landmarks[58], off);
            }
            PointF Rrc = rightSidePoints[2];
            for (int i = 0; i < 5; i++) {
                PointF pt = rightSidePoints[i];
                float off = -PointMath.signedDistance(pt, landmarks[61], landmarks[58]) * b;
                rightSidePoints[i] = PointMath.pushAlong(pt, landmarks[61], landmarks[58], off);
            }
            PointF vSide = PointMath.subtract(rightSidePoints[2], Rrc);
            float dL = Math.max(measureLeftHip(), 0f);
            float dRh = Math.max(measureRightHip(), 1e-6f);
            float m2 = dRh / (dL + dRh);
            if (m2 > 0.5f) {
                float eased = PointMath.lerpFloat(0.5f, 0.9f, m2);
                PointF e = PointMath.subtract(landmarks[75], landmarks[105]);
                PointF move = PointMath.scale(PointMath.add(vSide, e), eased);
                int[] idx = {42, 41, 40, 39, 38, 68, 69, 70, 71};
                for (int id : idx) landmarks[id] = PointMath.translate(landmarks[id], move);
            }
        }

        // chest
        if (chestAdjust[0] != 0) {
            float p = chestAdjust[0];
            float a = Math.min(PointMath.distance(landmarks[0], landmarks[52]), PointMath.distance(landmarks[55], landmarks[78]));
            float torso = Math.min(a, Math.min(PointMath.distance(landmarks[58], landmarks[79]), PointMath.distance(landmarks[61], landmarks[32])));
            // d is 20% of the shortest of the four torso distances; off is (-d p sin(angle - π/2),
            // -d p cos(angle - π/2)), so angle π/2 gives (0, -d p).
            float d = 0.2f * torso;
            PointF off = new PointF((float) (-d * p * Math.sin(angle - Math.PI / 2.0)), (float) (-d * p * Math.cos(angle - Math.PI / 2.0)));
            int[] left = {52, 53, 54, 55, 56, 57, 72, 73, 74, 104};
            // Points are shifted in place through pt.x and pt.y, so every holder of the same
            // PointF object moves with it; the store back into the array changes nothing.
            for (int i : left) {
                PointF pt = landmarks[i];
                pt.x += off.x;
                pt.y += off.y;
                landmarks[i] = pt;
            }
            for (int i = 0; i < 5; i++) {
                PointF pt = leftSidePoints[i];
                pt.x += off.x;
                pt.y += off.y;
                leftSidePoints[i] = pt;
            }
        }
        if (chestAdjust[1] != 0) {
            float p = chestAdjust[1];
            float a = Math.min(PointMath.distance(landmarks[0], landmarks[52]), PointMath.distance(landmarks[55], landmarks[78]));
            float torso = Math.min(a, Math.min(PointMath.distance(landmarks[58], landmarks[79]), PointMath.distance(landmarks[61], landmarks[32])));
            float d = 0.2f * torso;
            // The right offset has the opposite sign to the left one.
            PointF off = new PointF((float) (d * p * Math.sin(angle - Math.PI / 2.0)), (float) (d * p * Math.cos(angle - Math.PI / 2.0)));
            int[] right = {61, 60, 59, 58, 63, 62, 75, 76, 77, 105};
            for (int i : right) {
                PointF pt = landmarks[i];
                pt.x += off.x;
                pt.y += off.y;
                landmarks[i] = pt;
            }
            for (int i = 0; i < 5; i++) {
                PointF pt = rightSidePoints[i];
                pt.x += off.x;
                pt.y += off.y;
                rightSidePoints[i] = pt;
            }
        }

        // twist
        if (twistAdjust[0] != 0) {
            float p = twistAdjust[0];
            // The strength scales 7.5 degrees, so p 1 turns the group by 7.5°, about 0.131 rad,
            // around landmark 104; the side row turns by that angle times a factor between 0.8 and
            // 0.4.
            float deg = p * 7.5f;
            float rad = (float) (deg / 180f * Math.PI);
            PointF p2 = landmarks[104];
            int[] left = {52, 53, 72, 54, 55, 56, 73, 57};
            for (int i : left) landmarks[i] = PointMath.rotateAround(landmarks[i], p2, rad);
            float dR = Math.max(measureRightWaist(), 0f);
            float dL = Math.max(measureLeftWaist(), 1e-6f);
            float factor = PointMath.lerpFloat(0.8f, 0.4f, dL / (dR + dL));
            for (int i = 0; i < 5; i++) leftSidePoints[i] = PointMath.rotateAround(leftSidePoints[i], p2, rad * factor);
        }
        if (twistAdjust[1] != 0) {
            float p = twistAdjust[1];
            // The right side turns the other way, around landmark 105.
            float deg = p * -7.5f;
            float rad = (float) (deg / 180f * Math.PI);
            PointF p2 = landmarks[105];
            int[] right = {61, 60, 75, 59, 58, 63, 76, 62};
            for (int i : right) landmarks[i] = PointMath.rotateAround(landmarks[i], p2, rad);
            float dL = Math.max(measureLeftHip(), 0f);
            float dR = Math.max(measureRightHip(), 1e-6f);
            float factor = PointMath.lerpFloat(0.8f, 0.4f, dR / (dL + dR));
            for (int i = 0; i < 5; i++) rightSidePoints[i] = PointMath.rotateAround(rightSidePoints[i], p2, rad * factor);
        }

        // stretch
        if (stretchAdjust[0] != 0) {
            float p = stretchAdjust[0];
            float dR = Math.max(measureRightWaist(), 0f);
            float dL = Math.max(measureLeftWaist(), 1e-6f);
            // d is the smaller of 10% of the 104–55 distance and half the room dR, e.g. 200 and 30
            // give min(20, 15) = 15.
            float d = Math.min(PointMath.distance(landmarks[104], landmarks[55]) * 0.1f, dR * 0.5f);
            PointF move = PointMath.scale(PointMath.offsetByAngle(new PointF(0, 0), (float) -(angle - Math.PI / 2.0), d), p);
            int[] left = {52, 53, 72, 54, 55, 56, 73, 57, 74, 104};
            // The move is subtracted from ten landmarks, 74 and 104 included; for p > 0 the side
            // row takes a smaller share, and for p < 0 it takes the full move.
            for (int i : left) landmarks[i] = PointMath.subtract(landmarks[i], move);
            float factor = PointMath.lerpFloat(0.8f, 0.4f, dL / (dR + dL));
            if (p > 0) move = PointMath.scale(move, factor);
            for (int i = 0; i < 5; i++) leftSidePoints[i] = PointMath.subtract(leftSidePoints[i], move);
        }
        if (stretchAdjust[1] != 0) {
            float p = stretchAdjust[1];
            float dR = Math.max(measureLeftHip(), 0f);
            float dL = Math.max(measureRightHip(), 1e-6f);
            float d = Math.min(PointMath.distance(landmarks[105], landmarks[58]) * 0.1f, dR * 0.5f);
            PointF move = PointMath.scale(PointMath.offsetByAngle(new PointF(0, 0), (float) -(angle - Math.PI / 2.0), d), p);
            int[] right = {61, 60, 75, 59, 58, 63, 76, 62, 77, 105};
            for (int i : right) landmarks[i] = PointMath.subtract(landmarks[i], move);
            float factor = PointMath.lerpFloat(0.8f, 0.4f, dL / (dR + dL));
            if (p > 0) move = PointMath.scale(move, factor);
            for (int i = 0; i < 5; i++) rightSidePoints[i] = PointMath.subtract(rightSidePoints[i], move);
        }
    }

    /**
     * Copies triangleIndices triple by triple into triangles when that field is null or empty;
     * only whole triples are copied, so the table length must stay a multiple of three.
     */
    private void initTriangles() {
        if (triangles == null || triangles.length == 0) {
            triangles = new short[triangleIndices.length];
            for (int i = 0; i < triangleIndices.length / 3; i++) {
                short index1 = triangleIndices[i * 3];
                short index2 = triangleIndices[i * 3 + 1];
                short index3 = triangleIndices[i * 3 + 2];
                triangles[i * 3 + 0] = index1;
                triangles[i * 3 + 1] = index2;
                triangles[i * 3 + 2] = index3;
            }
        }
    }

    /**
     * Maps each collected point into 0..1 texture space with y flipped; e.g. width 1000, height
     * 800 and point (250, 200) give (0.25, 0.75). It runs only in setup, so texture lookups stay
     * at the starting positions.
     */
    private void computeTexCoords() {
        List<PointF> points = collectPoints();
        texCoords = new float[points.size() * 2];
        int i = 0;
        for (PointF p : points) {
            texCoords[i * 2] = p.x / imageSize.getWidth();
            texCoords[i * 2 + 1] = (imageSize.getHeight() - p.y) / imageSize.getHeight();
            i++;
        }
    }

    /**
     * Maps each point to -1..1 with y pointing up; the same example point gives (-0.5, 0.5). A new
     * array is allocated on every call.
     */
    private void computeGlCoords() {
        List<PointF> points = collectPoints();
        glCoords = new float[points.size() * 2];
        int i = 0;
        for (PointF p : points) {
            glCoords[i * 2] = p.x / imageSize.getWidth() * 2f - 1f;
            glCoords[i * 2 + 1] = 1 - p.y / imageSize.getHeight() * 2f;
            i++;
        }
    }

    // runtime control variables
    public float[] shoulderAdjust = new float[2];
    /**
     * Like shoulderAdjust above, each adjust pair holds strengths: entry 0 drives the block on the
     * left-named landmark group and leftSidePoints, entry 1 the mirrored group and
     * rightSidePoints, and 0 skips the block.
     */
    public float[] waistAdjust = new float[2];
    public float[] chestAdjust = new float[2];
    public float[] twistAdjust = new float[2];
    public float[] stretchAdjust = new float[2];
    public float[] hipAdjust = new float[2];
    public float[] calfAdjust = new float[2];
    public float[] bustAdjust = new float[2];
    public float[] buttockAdjust = new float[2];
    public float[] armAdjust = new float[2];
    public float[] legAdjust = new float[2];
    /**
     * Pixel size taken from config.gridWidth and gridHeight; every coordinate conversion divides
     * by it.
     */
    public Size imageSize;

    /**
     * Five interior points per side, set by buildContours and moved by the adjust blocks; the
     * lines used by the measure methods run through their slots 1 to 3.
     */
    public PointF[] leftSidePoints = new PointF[5];
    public PointF[] rightSidePoints = new PointF[5];
    /**
     * Seventeen points per side, written once by buildContours and never reassigned by update.
     */
    public PointF[] leftContour = new PointF[17];
    public PointF[] rightContour = new PointF[17];

    /**
     * Applies the current strengths to the landmarks and refreshes glCoords, and does nothing
     * while landmarks is null or empty. Nothing is reset between calls, so calling it twice with
     * the same strengths applies them twice.
     */
    public void update() {
        if (landmarks != null && landmarks.length > 0) {
            applyAdjustments();
            applyWarps();
            computeGlCoords();
        }
    }

    /**
     * Must run before update. It reads x,y pairs and drops an odd trailing value. It builds
     * contours before texture coordinates because collectPoints needs the side rows and contours
     * filled.
     */
    public void setup(float[] landmarks, BezierParams config) {
        imageSize = new Size(config.gridWidth, config.gridHeight);
        this.landmarks = new PointF[landmarks.length / 2];
        for (int i = 0; i < landmarks.length / 2; i++) {
            PointF p = new PointF(landmarks[i * 2], landmarks[i * 2 + 1]);
            this.landmarks[i] = p;
        }
        // The angle is taken from config.strength as it stands.
        this.angle = config.strength;
        buildContours();
        initTriangles();
        computeTexCoords();
    }
}
