/*
 * Reshapes a body contour by moving indexed points according to per-region left and right
 * strengths, then rewrites their normalized positions. setImageData must run first: it builds the
 * PointF array from interleaved x,y data, sets imageSize and rotation, and allocates
 * normalizedPoints and uvCoords. warp then runs warpUpperBody, warpTorso and warpByMode in that
 * order over the same array. Each step edits points in place, so later blocks measure lengths on
 * positions that earlier blocks have already moved. Many blocks scale their push by a length taken
 * from the current contour and by each side's share of two clamped distances of point 46.
 */
package com.calvinia.muscle.editor.bezier;

import android.graphics.PointF;
import android.util.Size;

/**
 * Every setting is a public field that callers assign directly before calling warp; nothing here
 * validates strengths or mode.
 */
public class MuscleWarper {
    /**
     * Read only by warpByMode; the values 0 to 4 select a branch, and any other value leaves the
     * points unchanged.
     */
    public int mode; // 当前模式
    /**
     * Modes 0, 1 and 2 read only index 0, even for right-side points; modes 3 and 4 read both
     * indexes.
     */
    public float[] modeStrengths = new float[2]; // 当前强度，左和右
    /**
     * In this and the region arrays below, index 0 drives the left block and index 1 the right
     * block. A value of exactly zero skips that block, and for several regions the sign also picks
     * a different amplitude.
     */
    public float[] chestStrengths = new float[2];
    public float[] shoulderStrengths = new float[2];
    public float[] hipStrengths = new float[2];
    public float[] legStrengths = new float[2];
    public float[] buttockStrengths = new float[2];
    public float[] armStrengths = new float[2];
    public float[] lateralStrengths = new float[2];
    public float[] ribStrengths = new float[2];
    public float[] abdomenStrengths = new float[2];
    public float[] pectoralStrengths = new float[2];
    public float[] jawStrengths = new float[2];
    public float[] neckStrengths = new float[2];
    public float[] bustStrengths = new float[2];
    public float[] waistLineStrengths = new float[2];

    /**
     * Cheek blocks run last in warpTorso, so they measure positions already moved by the jaw,
     * neck, lateral and rib blocks.
     */
    public float[] cheekStrengths = new float[2];
    public float[] lowerLipStrengths = new float[2];

    /**
     * Used in radians through sin and cos by the leg warp; setImageData copies it from
     * BezierParams.strength.
     */
    public float rotation; // 角度
    /**
     * The warp steps index this array directly up to entry 194, so it must hold at least 195
     * points or an ArrayIndexOutOfBoundsException is thrown.
     */
    public PointF[] points; // 所有轮廓点
    public short[] indices; // 索引
    /**
     * Supplies width and height to both coordinate conversions; setImageData builds it from the
     * grid size.
     */
    public Size imageSize; // 分辨率
    /**
     * Interleaved x,y pairs, two floats per point, with y flipped so positive is up; warp rewrites
     * it from the moved points.
     */
    public float[] normalizedPoints; // 标准化轮廓点，(-1,-1) ~ (1,1)
    /**
     * Interleaved like normalizedPoints; filled by setImageData from the unwarped points and not
     * changed by warp.
     */
    public float[] uvCoords; // UV坐标，（0,0）~（1,1）

    /**
     * Runs a fixed sequence of region blocks over contour indices 0 to 32 and 158 to 194, using
     * points 43 and 46 as references. Each block is skipped when its strength is zero. Because
     * every block writes back into newPoints, a later block measures spans on points that earlier
     * blocks have already moved.
     */
    private void warpTorso(PointF[] newPoints) {
        // Left jaw: points 0 to 8 are moved toward their mirror partners 32 to 24 by a weight that
        // rises and then falls along the run.
        if (WarpMath.notEqual(this.jawStrengths[0], 0f)) {
            float s = this.jawStrengths[0];
            float[] weights = new float[9];
            float[] weightsRight = new float[9];
            // All maxima start at 1e-6 so that the divisions below stay finite even when every
            // distance clamps to zero.
            float maxLeft = 1e-6f;
            float maxRight = 1e-6f;
            float maxNewX = 1e-6f;
            float maxNewXRight = 1e-6f;

            for (int i = 0; i <= 8; i++) {
                // Negative signed distances are clamped to zero, so only points on one side of the
                // 8-0 line count toward maxLeft.
                float left = Math.max(WarpMath.signedDistance(newPoints[i], newPoints[8], newPoints[0]), 0f);
                float right = Math.max(WarpMath.signedDistance(newPoints[32 - i], newPoints[32], newPoints[24]), 0f);
                maxLeft = Math.max(maxLeft, left);
                maxRight = Math.max(maxRight, right);

                float nx;
                // The first three points follow 1 - cos and the rest follow 1 + sin(t*pi) with t =
                // (i+1)/6. For example, i = 3 gives t = 0.667 and nx = 1.866, i = 5 gives nx = 1,
                // and i = 8 gives t = 1.5 and nx = 0, so point 8 does not move.
                if (i <= 2) {
                    // If inverseLerp returns i / 4 here, then i = 2 gives t = 0.5 and nx = 2,
                    // which is the largest value in the run.
                    float t = WarpMath.inverseLerp(0f, 4f, i);
                    nx = (float) (-Math.cos(t * 2.0f * Math.PI) + 1.0f);
                } else {
                    float t = i * 0.16666667F + 0.16666667F;
                    nx = (float) (Math.sin(t * Math.PI) + 1.0f);
                }

                // The value is halved here and divided by maxNewX below, so each final weight lies
                // between 0 and 0.5.
                weights[i] = nx * 0.5f;
                weightsRight[i] = nx * 0.5f;

                maxNewX = Math.max(maxNewX, nx);
                maxNewXRight = Math.max(maxNewXRight, nx);
            }

            float shoulderLeft = Math.max(WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]), 0f);
            float shoulderRight = Math.max(WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]), 0f);
            float t = shoulderLeft / Math.max(Math.max(shoulderLeft, shoulderRight), 1e-6f);
            // The amplitude is the smaller of the 0-32 span and the largest clamped distance found
            // in the loop above.
            float la = Math.min(WarpMath.distance(newPoints[0], newPoints[32]), maxLeft);

            for (int i = 0; i <= 8; i++) {
                float w = weights[i] / maxNewX;
                // The offset is weight times side share times capped amplitude times strength. A
                // negative strength passes a negative offset to moveToward.
                float offset = w * (t * la) * s;
                newPoints[i] = WarpMath.moveToward(newPoints[i], newPoints[32 - i], offset);
            }
        }

        // Right jaw mirrors the left block on points 32 to 24, using the right side's share of the
        // 46 distances and moving each point toward its partner i.
        if (WarpMath.notEqual(this.jawStrengths[1], 0f)) {
            float s = this.jawStrengths[1];
            float[] weightsLeft = new float[9];
            float[] weightsRight = new float[9];
            float maxRightW = 1e-6f;
            float maxLeft = 1e-6f;
            float maxNewXLeft = 1e-6f;
            float maxNewX = 1e-6f;

            for (int i = 0; i <= 8; i++) {
                float wl = Math.max(WarpMath.signedDistance(newPoints[i], newPoints[8], newPoints[0]), 0f);
                float wr = Math.max(WarpMath.signedDistance(newPoints[32 - i], newPoints[32], newPoints[24]), 0f);
                maxRightW = Math.max(maxRightW, wl);
                maxLeft = Math.max(maxLeft, wr);

                float nx;
                if (i <= 2) {
                    float t = WarpMath.inverseLerp(0f, 4f, i);
                    nx = (float) (-Math.cos(t * 2.0f * Math.PI) + 1.0f);
                } else {
                    float t = i * 0.16666667F + 0.16666667F;
                    nx = (float) (Math.sin(t * Math.PI) + 1.0f);
                }

                weightsLeft[i] = nx * 0.5f;
                weightsRight[i] = nx * 0.5f;

                maxNewX = Math.max(maxNewX, nx);
                maxNewXLeft = Math.max(maxNewXLeft, nx);
            }

            float shoulderLeft = Math.max(WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]), 0f);
            float shoulderRight = Math.max(WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]), 0f);
            // shoulderRight divided by the larger distance gives this side's share, which is 1
            // when the right distance is the larger one.
            float t = shoulderRight / Math.max(Math.max(shoulderLeft, shoulderRight), 1e-6f);
            float la = Math.min(WarpMath.distance(newPoints[0], newPoints[32]), maxLeft);

            for (int i = 0; i <= 8; i++) {
                int ri = 32 - i;
                float x = weightsRight[i] / maxNewXLeft;
                float offset = x * (t * la) * s;
                // The target newPoints[i] may already have been moved by the left jaw block above.
                newPoints[ri] = WarpMath.moveToward(newPoints[ri], newPoints[i], offset);
            }
        }

        // Left neck: points 6 to 15 are offset from the 16-6 line by an eased bell weight, scaled
        // by the left side's share.
        if (WarpMath.notEqual(this.neckStrengths[0], 0f)) {
            float s = this.neckStrengths[0];
            float[] w = new float[10];
            float maxD = 1e-6f;
            float maxW = 1e-6f;

            for (int i = 6; i <= 15; i++) {
                float d = Math.max(WarpMath.signedDistance(newPoints[i], newPoints[16], newPoints[6]), 0f);
                maxD = Math.max(maxD, d);

                // If inverseLerp is linear over 6..16, then i = 6 gives t = 0, wi = 0 and nx = 0.
                // i = 11 gives t = 0.5, wi = 0.5 and nx = pi/2, the peak. i = 15 gives t = 0.9, wi
                // of about 0.976 and nx of about 0.119.
                float t = WarpMath.inverseLerp(6f, 16f, i);
                float wi = (float) (-(Math.cos(t * Math.PI) - 1.0) / 2.0);
                float nx = (float) (Math.sin(Math.PI * wi) * Math.PI / 2.0);
                w[i - 6] = nx;
                maxW = Math.max(maxW, nx);
            }

            float shoulderLeft = Math.max(WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]), 0f);
            float shoulderRight = Math.max(WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]), 0f);
            float t = shoulderLeft / Math.max(Math.max(shoulderLeft, shoulderRight), 1e-6f);

            float bustLeft = WarpMath.distance(newPoints[7], newPoints[25]);
            // The amplitude is the smaller of 4 percent of the 7-25 distance and half the largest
            // clamped distance of the run.
            float la = Math.min(0.04f * bustLeft, maxD * 0.5f);

            for (int i = 6; i <= 15; i++) {
                // Dividing by maxW also cancels the constant pi/2 factor, so the peak weight
                // becomes exactly 1.
                float wi = w[i - 6] / maxW;
                float la2 = wi * (t * la) * s;
                newPoints[i] = WarpMath.offsetFromLine(newPoints[i], newPoints[16], newPoints[6], la2);
            }
        }

        // Right neck mirrors the left block on points 26 down to 17, measuring against the 26-16
        // line and using the right side's share.
        if (WarpMath.notEqual(this.neckStrengths[1], 0f)) {
            float s = this.neckStrengths[1];
            float[] w = new float[10];
            float maxD = 1e-6f;
            float maxW = 1e-6f;

            for (int i = 6; i <= 15; i++) {
                float d = Math.max(WarpMath.signedDistance(newPoints[32 - i], newPoints[26], newPoints[16]), 0f);
                maxD = Math.max(maxD, d);

                float t = WarpMath.inverseLerp(6f, 16f, i);
                float wi = (float) (-(Math.cos(t * Math.PI) - 1.0) / 2.0);
                float nx = (float) (Math.sin(Math.PI * wi) * Math.PI / 2.0);
                w[i - 6] = nx;
                maxW = Math.max(maxW, nx);
            }

            float shoulderLeft = Math.max(WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]), 0f);
            float shoulderRight = Math.max(WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]), 0f);
            float t = shoulderRight / Math.max(Math.max(shoulderLeft, shoulderRight), 1e-6f);

            float bustLeft = WarpMath.distance(newPoints[7], newPoints[25]);
            float la = Math.min(0.04f * bustLeft, maxD * 0.5f);

            for (int i = 6; i <= 15; i++) {
                int ri = 32 - i;
                float wi = w[i - 6] / maxW;
                float la2 = wi * (t * la) * s;
                newPoints[ri] = WarpMath.offsetFromLine(newPoints[ri], newPoints[26], newPoints[16], la2);
            }
        }

        // The bust block runs when either side is non-zero. The left loop covers 162 to 176 and
        // the right loop 176 to 190, and both pass point 43 to moveToward as the target.
        if (WarpMath.notEqual(this.bustStrengths[0], 0f) || WarpMath.notEqual(this.bustStrengths[1], 0f)) {
            float sL = this.bustStrengths[0];
            float sR = this.bustStrengths[1];

            float leftD = Math.max(WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]), 0f);
            float rightD = Math.max(WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]), 0f);

            // Both sides use the same base length: the distance of 176 from the 162-190 line.
            float chest = WarpMath.distanceToLine(newPoints[176], newPoints[162], newPoints[190]);

            // A positive strength uses 9 percent of that length; a zero or negative strength uses
            // 6.5 percent.
            float left = 0.09f;
            if (!(sL > 0f)) {
                left = 0.065f;
            }
            float ampL = left * chest;

            float maxD = Math.max(leftD, rightD);
            // Each end's amplitude is scaled by that side's share of the larger 46 distance. If
            // both distances clamp to zero, the 1e-6 floor gives zero shares and nothing moves.
            float ampL2 = leftD / Math.max(maxD, 1e-6f) * ampL;
            float ampR2 = rightD / Math.max(maxD, 1e-6f) * ampL;

            for (int i = 162; i <= 176; i++) {
                // The position is parameterized over the whole 162-190 span, so the triangular
                // weight w is 0 at both ends and 1 at 176. For example, with a linear inverseLerp,
                // i = 169 gives t = 0.25, w = 0.5 and sqrt(w) = 0.707.
                float t = WarpMath.inverseLerp(162f, 190f, i);
                float w = 1.0f - Math.abs((t - 0.5f) * 2.0f);
                // The amplitude blends from the left share at 162 to the right share at 190.
                float amp = WarpMath.lerp(ampL2, ampR2, t);

                // Point 176 belongs to both loops, so each pass applies half, one half scaled by
                // sL and the other by sR.
                if (i == 176) amp *= 0.5f;

                newPoints[i] = WarpMath.moveToward(newPoints[i], newPoints[43], (float) Math.sqrt(w) * amp * sL);
            }

            // The right loop picks its percentage from the sign of sR. ampR holds the left-share
            // value used at the 162 end of the blend.
            ampL = chest * (sR > 0.0F ? 0.09F : 0.065F);
            float ampR = leftD / Math.max(maxD, 1e-6f) * ampL;
            ampR2 = rightD / Math.max(maxD, 1e-6f) * ampL;

            for (int i = 176; i <= 190; i++) {
                float t = WarpMath.inverseLerp(162f, 190f, i);
                float w = 1.0f - Math.abs((t - 0.5f) * 2.0f);
                float amp = WarpMath.lerp(ampR, ampR2, t);

                if (i == 176) amp *= 0.5f;

                newPoints[i] = WarpMath.moveToward(newPoints[i], newPoints[43], (float) Math.sqrt(w) * amp * sR);
            }
        }

        // The waist block uses the same two-loop profile on 165 to 187. Points are offset from the
        // 165-187 line instead of moved toward 43, with a fixed 20 percent amplitude that does not
        // depend on sign.
        if (WarpMath.notEqual(this.waistLineStrengths[0], 0f) || WarpMath.notEqual(this.waistLineStrengths[1], 0f)) {
            float sLeft = this.waistLineStrengths[0];
            float sRight = this.waistLineStrengths[1];
            float leftD = Math.max(WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]), 0f);
            float rightD = Math.max(WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]), 0f);

            float waist = WarpMath.distanceToLine(newPoints[176], newPoints[165], newPoints[187]);
            float amp = 0.2f * waist;

            float maxD = Math.max(leftD, rightD);
            float ampL = leftD / Math.max(maxD, 1e-6f) * amp;
            float ampR = rightD / Math.max(maxD, 1e-6f) * amp;

            for (int i = 165; i <= 176; i++) {
                float t = WarpMath.inverseLerp(165f, 187f, i);
                float w = 1.0f - Math.abs((t - 0.5f) * 2.0f);
                float ampTI = WarpMath.lerp(ampL, ampR, t);

                // Point 176 is again shared by both loops and is halved in each.
                if (i == 176) ampTI *= 0.5f;

                newPoints[i] = WarpMath.offsetFromLine(newPoints[i], newPoints[165], newPoints[187], (float) Math.sqrt(w) * ampTI * sLeft);
            }

            for (int i = 176; i <= 187; i++) {
                float t = WarpMath.inverseLerp(165f, 187f, i);
                float w = 1.0f - Math.abs((t - 0.5f) * 2.0f);
                float ampTI = WarpMath.lerp(ampL, ampR, t);

                if (i == 176) ampTI *= 0.5f;

                newPoints[i] = WarpMath.offsetFromLine(newPoints[i], newPoints[165], newPoints[187], (float) Math.sqrt(w) * ampTI * sRight);
            }
        }

        // Left lateral: the raw clamped distances of points 1 to 15 from the 16-0 line serve as
        // weights, and each point moves toward its partner 32 - i.
        if (this.lateralStrengths[0] != 0.0F) {
            float s = this.lateralStrengths[0];
            float[] w = new float[15];
            float maxW = 1e-6F;

            for (int i = 1; i <= 15; i++) {
                float dd = WarpMath.signedDistance(newPoints[i], newPoints[16], newPoints[0]);
                float dst = Math.max(dd, 0.0F);
                w[i - 1] = dst;
                maxW = Math.max(maxW, dst);
            }

            float shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
            float es_1 = Math.max(shl, 0.0F);
            float srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
            float es_2 = Math.max(srl, 0.0F);

            float shw = WarpMath.distance(newPoints[0], newPoints[32]);
            float f = 0.04F * shw;
            float ds = Math.max(es_1, es_2);
            // The amplitude is 4 percent of the 0-32 distance, capped at half the largest weight,
            // times this side's share. For example, a span of 500 and maxW of 30 give min(20, 15)
            // = 15.
            float ratio = es_1 / Math.max(ds, 1e-6F) * Math.min(f, 0.5F * maxW);

            for (int i = 1; i <= 15; i++) {
                // The normalized weight is 1 for the point farthest from the line and 0 for points
                // on or behind it.
                float nw = w[i - 1] / maxW;
                PointF nx = WarpMath.moveToward(newPoints[i], newPoints[32 - i], nw * ratio * s);
                newPoints[i] = nx;
            }
        }

        // Right lateral mirrors the left block on points 31 down to 17, with weights taken from
        // the 32-16 line.
        if (this.lateralStrengths[1] != 0.0F) {
            float s = this.lateralStrengths[1];
            float[] w = new float[15];
            float maxW = 1e-6F;

            for (int i = 1; i <= 15; i++) {
                float dd = WarpMath.signedDistance(newPoints[32 - i], newPoints[32], newPoints[16]);
                float dst = Math.max(dd, 0.0F);
                w[i - 1] = dst;
                maxW = Math.max(maxW, dst);
            }

            float shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
            float es_1 = Math.max(shl, 0.0F);
            float srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
            float es_2 = Math.max(srl, 0.0F);

            float shw = WarpMath.distance(newPoints[0], newPoints[32]);
            float f = 0.04F * shw;
            float ds = Math.max(es_1, es_2);
            float ratio = es_2 / Math.max(ds, 1e-6F) * Math.min(f, 0.5F * maxW);

            for (int i = 1; i <= 15; i++) {
                int ri = 32 - i;
                float nw = w[i - 1] / maxW;
                PointF nx = WarpMath.moveToward(newPoints[ri], newPoints[i], nw * ratio * s);
                newPoints[ri] = nx;
            }
        }

        // Left rib: points 4 to 15 are weighted by their distance from the 16-3 line and pulled
        // toward point 46.
        if (this.ribStrengths[0] != 0.0F) {
            float s = this.ribStrengths[0];
            float[] w = new float[12];
            float maxW = 1e-6F;

            for (int i = 4; i <= 15; i++) {
                float dd = WarpMath.signedDistance(newPoints[i], newPoints[16], newPoints[3]);
                float dst = Math.max(dd, 0.0F);
                w[i - 4] = dst;
                maxW = Math.max(maxW, dst);
            }

            float shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
            float es_1 = Math.max(shl, 0.0F);
            float srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
            float es_2 = Math.max(srl, 0.0F);

            // The span for this block is the 4-28 distance rather than 0-32.
            float shw = WarpMath.distance(newPoints[4], newPoints[28]);
            float f = 0.04F * shw;
            float ds = Math.max(es_1, es_2);
            float ratio = es_1 / Math.max(ds, 1e-6F) * Math.min(f, 0.5F * maxW);

            for (int i = 4; i <= 15; i++) {
                float nw = w[i - 4] / maxW;
                // Squaring the weight concentrates the pull on the points farthest from the line;
                // a weight of 0.5 becomes 0.25.
                PointF nx = WarpMath.moveToward(newPoints[i], newPoints[46], nw * nw * ratio * s);
                newPoints[i] = nx;
            }
        }

        // Right rib mirrors the left block on points 28 down to 17, with weights taken from the
        // 29-16 line.
        if (this.ribStrengths[1] != 0.0F) {
            float s = this.ribStrengths[1];
            float[] w = new float[12];
            float maxW = 1e-6F;

            for (int i = 4; i <= 15; i++) {
                float dd = WarpMath.signedDistance(newPoints[32 - i], newPoints[29], newPoints[16]);
                float dst = Math.max(dd, 0.0F);
                w[i - 4] = dst;
                maxW = Math.max(maxW, dst);
            }

            float shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
            float es_1 = Math.max(shl, 0.0F);
            float srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
            float es_2 = Math.max(srl, 0.0F);

            float shw = WarpMath.distance(newPoints[4], newPoints[28]);
            float f = 0.04F * shw;
            float ds = Math.max(es_1, es_2);
            float ratio = es_2 / Math.max(ds, 1e-6F) * Math.min(f, 0.5F * maxW);

            for (int i = 4; i <= 15; i++) {
                int ri = 32 - i;
                float nw = w[i - 4] / maxW;
                PointF nx = WarpMath.moveToward(newPoints[ri], newPoints[46], nw * nw * ratio * s);
                newPoints[ri] = nx;
            }
        }

        // The abdomen block reads only index 0 and moves both sides, points 4 to 28, toward 46. It
        // uses a triangular weight without a square root and an amplitude of 5 percent of the
        // distance of 16 from the 4-28 line.
        if (this.abdomenStrengths[0] != 0.0F) {
            float s = this.abdomenStrengths[0];
            float shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
            float es_1 = Math.max(shl, 0.0F);
            float srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
            float es_2 = Math.max(srl, 0.0F);

            float shw = WarpMath.distanceToLine(newPoints[16], newPoints[4], newPoints[28]);
            float f = 0.05F * shw;
            float ds = Math.max(es_1, es_2);
            float ratio = es_1 / Math.max(ds, 1e-6F) * f;
            float ratio1 = es_2 / Math.max(ds, 1e-6F) * f;

            for (int i = 4; i <= 28; i++) {
                // The midpoint i = 16 gives ii = 0.5 and nx = 1, so it receives the full blended
                // amplitude; points 4 and 28 receive none.
                float ii = WarpMath.inverseLerp(4.0F, 28.0F, i);
                float nx = 1.0F - Math.abs((ii - 0.5F) * 2.0F);
                float nxx = WarpMath.lerp(ratio, ratio1, ii);
                PointF xx = WarpMath.moveToward(newPoints[i], newPoints[46], Math.abs(nx) * nxx * s);
                newPoints[i] = xx;
            }
        }

        // The pectoral block reads only index 0. It offsets points 7 to 25 from the 32-0 line
        // using a square-root triangular weight.
        if (this.pectoralStrengths[0] != 0.0F) {
            float s = this.pectoralStrengths[0];
            float shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
            float es_1 = Math.max(shl, 0.0F);
            float srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
            float es_2 = Math.max(srl, 0.0F);

            float shw = WarpMath.distanceToLine(newPoints[16], newPoints[6], newPoints[26]);
            // A positive strength uses 9 percent of the distance of 16 from the 6-26 line; zero or
            // negative uses 6.5 percent.
            float f = !(s > 0.0F) ? 0.065F * shw : 0.09F * shw;
            float ds = Math.max(es_1, es_2);
            float ratio = es_1 / Math.max(ds, 1e-6F) * f;
            float ratio1 = es_2 / Math.max(ds, 1e-6F) * f;

            for (int i = 7; i <= 25; i++) {
                float d = WarpMath.inverseLerp(7.0F, 25.0F, i);
                float nx = 1.0F - Math.abs((d - 0.5F) * 2.0F);
                float nxx = WarpMath.lerp(ratio, ratio1, d);
                PointF xx = WarpMath.offsetFromLine(newPoints[i], newPoints[32], newPoints[0], (float) Math.sqrt(nx) * nxx * s);
                newPoints[i] = xx;
            }
        }

        // Left cheek: 17 ids, running 161 down to 158 and then 0 to 12, are weighted by their
        // distance from the 12-162 line and shifted with offsetAlongLine on the 162-12 line.
        if (this.cheekStrengths[0] != 0.0F) {
            float s = this.cheekStrengths[0];
            int[] ids = new int[]{161, 160, 159, 158, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
            float[] w = new float[17];
            float maxW = 1e-6F;

            for (int i = 0; i < 17; i++) {
                int id = ids[i];
                float dd = WarpMath.signedDistance(newPoints[id], newPoints[12], newPoints[162]);
                float dst = Math.max(dd, 0.0F);
                w[i] = dst;
                maxW = Math.max(maxW, dst);
            }

            float shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
            float es_1 = Math.max(shl, 0.0F);
            float srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
            float es_2 = Math.max(srl, 0.0F);

            float shw = WarpMath.distance(newPoints[0], newPoints[32]);
            float f = 0.02F * shw;
            float ds = Math.max(es_1, es_2);
            // The amplitude is 2 percent of the 0-32 span, capped at a quarter of the largest
            // weight, times the left side's share.
            float ratio = es_1 / Math.max(ds, 1e-6F) * Math.min(f, 0.25F * maxW);

            for (int i = 0; i < 17; i++) {
                int id = ids[i];
                float nw = w[i] / maxW;
                PointF nx = WarpMath.offsetAlongLine(newPoints[id], newPoints[162], newPoints[12], nw * ratio * s);
                newPoints[id] = nx;
            }
        }

        // Right cheek mirrors the left block with 18 ids, running 191 to 194 and then 32 down to
        // 19. Weights come from the 190-20 line and shifts use the 19-190 line.
        if (this.cheekStrengths[1] != 0.0F) {
            float s = this.cheekStrengths[1];
            int[] ids = new int[]{191, 192, 193, 194, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19};
            float[] w = new float[18];
            float maxW = 1e-6F;

            for (int i = 0; i < 18; i++) {
                int id = ids[i];
                float dst = WarpMath.signedDistance(newPoints[id], newPoints[190], newPoints[20]);
                w[i] = Math.max(dst, 0.0F);
                maxW = Math.max(maxW, w[i]);
            }

            float es0 = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
            float es1 = Math.max(es0, 0.0F);
            float es2 = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
            float es2_max = Math.max(es2, 0.0F);

            float eyeDist = WarpMath.distance(newPoints[0], newPoints[32]);
            float f = 0.02F * eyeDist;
            float es_max = Math.max(es1, es2_max);
            float ratio = es2_max / Math.max(es_max, 1e-6F) * Math.min(f, 0.25F * maxW);

            for (int i = 0; i < 18; i++) {
                int id = ids[i];
                float nw = w[i] / maxW;
                PointF dst = WarpMath.offsetAlongLine(newPoints[id], newPoints[19], newPoints[190], nw * ratio * s);
                newPoints[id] = dst;
            }
        }

    }

    /**
     * Moves indices 84 to 111 for the chest, shoulders, hips, arms, buttocks and legs. Lengths are
     * measured from points 49 and 84 to 103 and from contour points 7 to 9 and 23 to 25. It runs
     * before warpTorso and warpByMode, so mode 2 sees its results.
     */
    private void warpUpperBody(PointF[] newPoints) {
        // The chest block scales two overlapping point lists around the average of points 84, 87,
        // 90 and 93, computed once before either list moves.
        if (this.chestStrengths[0] != 0.0F || this.chestStrengths[1] != 0.0F) {
            float sl = this.chestStrengths[0];
            float sr = this.chestStrengths[1];

            float cy = (newPoints[84].x + newPoints[87].x + newPoints[90].x + newPoints[93].x) / 4.0F;
            float cz = (newPoints[84].y + newPoints[87].y + newPoints[90].y + newPoints[93].y) / 4.0F;
            PointF chestCenter = new PointF(cy, cz);

            float xx = WarpMath.distance(newPoints[87], newPoints[49]);
            float yy = WarpMath.distance(newPoints[87], chestCenter);

            // zz is the 87-49 distance divided by the 87-center distance, clamped to 0..1, so
            // ratio is at most 0.1. For example, zz = 0.8 with strength 0.5 and full weight gives
            // a scale factor of 1 + 0.1*0.8*0.5 = 1.04.
            float zz = WarpMath.clamp(xx / yy, 0.0F, 1.0F);
            float ratio = 0.1F * zz;
            // Points 87, 93, 98 and 102 also appear in the right list, so they are scaled in both
            // passes with half weight each time.
            int[] ids = new int[]{84, 85, 86, 87, 93, 94, 95, 96, 97, 98, 102, 103};

            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                float s = id != 87 && id != 98 && id != 93 && id != 102 ? 1.0F : 0.5F;
                PointF dd = WarpMath.scaleAround(chestCenter, newPoints[id], ratio * sl * s + 1.0F);
                newPoints[id] = dd;
            }

            int[] ids2 = new int[]{87, 88, 89, 90, 91, 92, 93, 98, 99, 100, 101, 102};

            for (int i = 0; i < ids2.length; i++) {
                int id = ids2[i];
                float s = id != 87 && id != 98 && id != 93 && id != 102 ? 1.0F : 0.5F;
                PointF dd = WarpMath.scaleAround(chestCenter, newPoints[id], ratio * sr * s + 1.0F);
                newPoints[id] = dd;
            }
        }

        // The left shoulder block offsets eight points from the 87-93 line, weighted by how far
        // each lies on 84's side of that line.
        if (this.shoulderStrengths[0] != 0.0F) {
            float s = this.shoulderStrengths[0];
            float zl = WarpMath.signedDistance(newPoints[84], newPoints[7], newPoints[8]);

            float shl = Math.max(zl, 0.0F);
            float zz = WarpMath.signedDistance(newPoints[84], newPoints[87], newPoints[93]);
            // d is the clamped distance of 84 on the negative side of the 87-93 line; it
            // normalizes every point's distance in the loop.
            float d = Math.max(-zz, 0.0F);

            // A positive strength uses 20 percent of 84's clamped distance from the 7-8 line;
            // otherwise 20 percent of d is used.
            float la = shl * 0.2F;
            if (!(s > 0.0F)) {
                la = d * 0.2F;
            }

            int[] ids = new int[]{84, 85, 86, 94, 95, 96, 97, 103};

            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                PointF point = newPoints[id];
                float yz = WarpMath.signedDistance(point, newPoints[87], newPoints[93]);
                // Points on 84's side get a ratio of up to 1; points on the other side clamp to 0
                // and stay put.
                float ratio = WarpMath.clamp(-yz / d, 0.0F, 1.0F);
                float la2 = ratio * la * s;
                PointF np = WarpMath.offsetFromLine(point, newPoints[87], newPoints[93], la2);
                newPoints[id] = np;
            }
        }

        // Right shoulder mirrors the left block around point 90. It uses the positive side of the
        // 87-93 line and a negated amplitude.
        if (this.shoulderStrengths[1] != 0.0F) {
            float s = this.shoulderStrengths[1];
            float zl = WarpMath.signedDistance(newPoints[90], newPoints[24], newPoints[25]);

            float shl = Math.max(zl, 0.0F);
            float zz = WarpMath.signedDistance(newPoints[90], newPoints[87], newPoints[93]);
            float d = Math.max(zz, 0.0F);

            float la = shl * 0.2F;
            if (!(s > 0.0F)) {
                la = d * 0.2F;
            }

            int[] ids = new int[]{88, 89, 90, 91, 92, 99, 100, 101};

            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                PointF point = newPoints[id];
                float yz = WarpMath.signedDistance(point, newPoints[87], newPoints[93]);
                float ratio = WarpMath.clamp(yz / d, 0.0F, 1.0F);
                float la2 = ratio * -la * s;
                PointF np = WarpMath.offsetFromLine(point, newPoints[87], newPoints[93], la2);
                newPoints[id] = np;
            }
        }

        // The hip block offsets points 85 to 87 and 87 to 89 from the 97-99 line, then 93 to 95
        // and 91 to 93 from the 103-101 line. Shared ends 87 and 93 are halved in each pass.
        if (this.hipStrengths[0] != 0.0F || this.hipStrengths[1] != 0.0F) {
            float sl = this.hipStrengths[0];
            float sr = this.hipStrengths[1];

            float xx = WarpMath.distance(newPoints[87], newPoints[49]);
            float la = 0.2F * xx;
            float yy = WarpMath.distance(newPoints[87], newPoints[98]);
            float la2 = 0.5F * yy;
            // A positive strength uses 20 percent of the 87-49 distance; zero or negative uses
            // half the 87-98 distance.
            float lal = sl > 0.0F ? la : la2;
            float lar = sr > 0.0F ? la : la2;

            // zz divides each point's signed distance so that, after clamping, the weights lie in
            // 0..1.
            float zz = WarpMath.distanceToLine(newPoints[87], newPoints[97], newPoints[99]);

            for (int i = 85; i <= 87; i++) {
                PointF point = newPoints[i];
                float sp = WarpMath.signedDistance(point, newPoints[97], newPoints[99]);
                float ratio = WarpMath.clamp(sp / zz, 0.0F, 1.0F);
                if (i == 87) {
                    ratio *= 0.5F;
                }

                PointF np = WarpMath.offsetFromLine(point, newPoints[97], newPoints[99], -lal * ratio * sl);
                newPoints[i] = np;
            }

            for (int i = 87; i <= 89; i++) {
                PointF point = newPoints[i];
                float sp = WarpMath.signedDistance(point, newPoints[97], newPoints[99]);
                float ratio = WarpMath.clamp(sp / zz, 0.0F, 1.0F);
                if (i == 87) {
                    ratio *= 0.5F;
                }

                PointF np = WarpMath.offsetFromLine(point, newPoints[97], newPoints[99], -lar * ratio * sr);
                newPoints[i] = np;
            }

            // The second pair keeps la for positive strengths but falls back to half the 93-102
            // distance; rl_la2 and rar_la2 hold the same value.
            float ry = WarpMath.distance(newPoints[93], newPoints[102]);
            float rl_la2 = 0.5F * ry;
            float rar_la2 = 0.5F * ry;
            float rl_lal = sl > 0.0F ? la : rl_la2;
            float rl_lar = sr > 0.0F ? la : rar_la2;
            float sz = WarpMath.distanceToLine(newPoints[93], newPoints[103], newPoints[101]);

            for (int i = 93; i <= 95; i++) {
                PointF point = newPoints[i];
                float sp = WarpMath.signedDistance(point, newPoints[103], newPoints[101]);
                // The negated distance is used here, so only points on the negative side of the
                // 103-101 line get weight.
                float ratio = WarpMath.clamp(-sp / sz, 0.0F, 1.0F);
                if (i == 93) {
                    ratio *= 0.5F;
                }

                PointF np = WarpMath.offsetFromLine(point, newPoints[103], newPoints[101], ratio * rl_lal * sl);
                newPoints[i] = np;
            }

            for (int i = 91; i <= 93; i++) {
                PointF point = newPoints[i];
                float sp = WarpMath.signedDistance(point, newPoints[103], newPoints[101]);
                float ratio = WarpMath.clamp(-sp / sz, 0.0F, 1.0F);
                if (i == 93) {
                    ratio *= 0.5F;
                }

                PointF np = WarpMath.offsetFromLine(point, newPoints[103], newPoints[101], ratio * rl_lar * sr);
                newPoints[i] = np;
            }
        }

        // The left arm block offsets points 85 to 87 from the 97-99 line. Its amplitude choice
        // matches the hip block, and point 87's weight is cut to a quarter.
        if (this.armStrengths[0] != 0.0F) {
            float sl = this.armStrengths[0];
            float xx = WarpMath.distance(newPoints[87], newPoints[49]);
            float la = 0.2F * xx;
            float zz = WarpMath.distance(newPoints[87], newPoints[98]);
            float la2 = 0.5F * zz;
            if (!(sl > 0.0F)) {
                la = la2;
            }

            float yy = WarpMath.distanceToLine(newPoints[87], newPoints[97], newPoints[99]);

            for (int i = 85; i <= 87; i++) {
                PointF point = newPoints[i];
                float mz = WarpMath.signedDistance(point, newPoints[97], newPoints[99]);
                float zl = WarpMath.clamp(mz / yy, 0.0F, 1.0F);
                if (i == 87) {
                    zl = (float) ((double) zl * 0.25);
                }

                PointF np = WarpMath.offsetFromLine(point, newPoints[97], newPoints[99], -la * zl * sl);
                newPoints[i] = np;
            }
        }

        // The right arm block does the same for points 87 to 89, again cutting point 87 to a
        // quarter.
        if (this.armStrengths[1] != 0.0F) {
            float sr = this.armStrengths[1];
            float xx = WarpMath.distance(newPoints[87], newPoints[49]);
            float la = 0.2F * xx;
            float zz = WarpMath.distance(newPoints[87], newPoints[98]);
            float la2 = 0.5F * zz;
            if (!(sr > 0.0F)) {
                la = la2;
            }

            float yy = WarpMath.distanceToLine(newPoints[87], newPoints[97], newPoints[99]);

            for (int i = 87; i <= 89; i++) {
                PointF point = newPoints[i];
                float zl = WarpMath.signedDistance(point, newPoints[97], newPoints[99]);
                float zr = WarpMath.clamp(zl / yy, 0.0F, 1.0F);
                if (i == 87) {
                    zr = (float) ((double) zr * 0.25);
                }

                PointF np = WarpMath.offsetFromLine(point, newPoints[97], newPoints[99], -la * zr * sr);
                newPoints[i] = np;
            }
        }

        // The buttock block repeats the hip block's second half on points 91 to 95. Both sides
        // fall back to half the 93-102 distance when their strength is zero or negative.
        if (this.buttockStrengths[0] != 0.0F || this.buttockStrengths[1] != 0.0F) {
            float sl = this.buttockStrengths[0];
            float sr = this.buttockStrengths[1];

            float xx = WarpMath.distance(newPoints[87], newPoints[49]);
            float la = 0.2F * xx;
            float yy = WarpMath.distance(newPoints[93], newPoints[102]);
            float la2 = 0.5F * yy;

            float lal = sl > 0.0F ? la : la2;
            float lar = sr > 0.0F ? la : la2;

            float zz = WarpMath.distanceToLine(newPoints[93], newPoints[103], newPoints[101]);

            for (int i = 93; i <= 95; i++) {
                PointF point = newPoints[i];
                float yz = WarpMath.signedDistance(point, newPoints[103], newPoints[101]);
                float zl = WarpMath.clamp(-yz / zz, 0.0F, 1.0F);
                if (i == 93) {
                    zl *= 0.5F;
                }

                PointF np = WarpMath.offsetFromLine(point, newPoints[103], newPoints[101], zl * lal * sl);
                newPoints[i] = np;
            }

            for (int i = 91; i <= 93; i++) {
                PointF point = newPoints[i];
                float yz = WarpMath.signedDistance(point, newPoints[103], newPoints[101]);
                float zr = WarpMath.clamp(-yz / zz, 0.0F, 1.0F);
                if (i == 93) {
                    zr *= 0.5F;
                }

                PointF np = WarpMath.offsetFromLine(point, newPoints[103], newPoints[101], zr * lar * sr);
                newPoints[i] = np;
            }
        }

        // The leg block shifts fixed point lists along directions derived from rotation. Each side
        // is gated by a length ratio, and then a shared set of points is nudged by both strengths.
        if (this.legStrengths[0] != 0.0F || this.legStrengths[1] != 0.0F) {
            float sl = this.legStrengths[0];
            float sr = this.legStrengths[1];

            float xz = WarpMath.distance(newPoints[87], newPoints[49]);
            float la = 0.4F * xz;
            // radian is pi/4 minus rotation. With rotation 0, sine and cosine are both about
            // 0.707, so subl = 10 moves a left point by about (-7.07, -7.07).
            float radian = (float) (Math.PI / 4.0) - this.rotation;
            int[] ids = new int[]{84, 85, 96, 95, 97, 103, 94, 108, 107, 106};
            // Per-point multipliers of la, matched by position to ids; the last three ids get 1.2.
            float[] sub = new float[]{0.6F, 0.5F, 0.6F, 0.5F, 0.5F, 0.5F, 0.5F, 1.2F, 1.2F, 1.2F};
            float zz = WarpMath.distance(newPoints[23], newPoints[9]);
            // The left leg moves only when the 84-9 distance exceeds a tenth of the 23-9 distance.
            float ratio = WarpMath.distance(newPoints[84], newPoints[9]) / zz;
            if (ratio > 0.1F) {
                for (int i = 0; i < ids.length; i++) {
                    int id = ids[i];
                    float subl = la * sl * sub[i];
                    PointF point = newPoints[id];

                    float tx = point.x - (float) Math.sin(radian) * subl;
                    float ty = point.y - (float) Math.cos(radian) * subl;
                    PointF point1 = new PointF(tx, ty);
                    // For a negative strength the point is placed at (-sin, +cos) times |subl|
                    // from its start, and ids 108, 107 and 106 are left unchanged.
                    if (sl < 0.0F) {
                        float subla = Math.abs(subl);
                        tx = point.x - (float) Math.sin(radian) * subla;
                        ty = point.y + subla * (float) Math.cos(radian);
                        point1 = new PointF(tx, ty);
                        if (id == 108 || id == 107 || id == 106) {
                            point1 = point;
                        }
                    }

                    newPoints[id] = point1;
                }
            }

            sub = new float[]{0.6F, 0.5F, 0.6F, 0.5F, 0.5F, 0.5F, 0.5F, 1.2F, 1.2F, 1.2F};
            // The right gate compares the current 90-23 distance with the same 23-9 length zz.
            float shw = WarpMath.distance(newPoints[90], newPoints[23]);
            ratio = shw / zz;
            if (ratio > 0.1F) {
                int[] ids2 = new int[]{90, 89, 100, 91, 99, 101, 92, 111, 110, 109};

                for (int i = 0; i < ids2.length; i++) {
                    int id = ids2[i];
                    float subl = la * sr * sub[i];
                    PointF point = newPoints[id];

                    // The right direction is (cos, -sin) times subl. A negative strength uses
                    // (+sin, +cos) times |subl| and leaves 111, 110 and 109 unchanged.
                    float tx = point.x + (float) Math.cos(radian) * subl;
                    float ty = point.y - (float) Math.sin(radian) * subl;
                    PointF point1 = new PointF(tx, ty);
                    if (sr < 0.0F) {
                        float subla = Math.abs(subl);
                        tx = point.x + (float) Math.sin(radian) * subla;
                        ty = point.y + subla * (float) Math.cos(radian);
                        point1 = new PointF(tx, ty);
                        if (id == 111 || id == 110 || id == 109) {
                            point1 = point;
                        }
                    }

                    newPoints[id] = point1;
                }
            }

            // This runs regardless of both gates: 87, 98, 102 and 93 shift by 15 percent of la
            // times sl, and 86 by 30 percent, along (sin rotation, -cos rotation).
            int[] ids1 = new int[]{87, 98, 102, 93, 86};
            float[] sub1 = new float[]{la * sl * 0.15F, la * sl * 0.15F, la * sl * 0.15F, la * sl * 0.15F, la * sl * 0.3F};

            for (int i = 0; i < ids1.length; i++) {
                int id = ids1[i];
                float subl = sub1[i];
                PointF point = newPoints[id];
                float tx = point.x + (float) Math.sin(this.rotation) * subl;
                float ty = point.y - (float) Math.cos(this.rotation) * subl;
                PointF point1 = new PointF(tx, ty);
                newPoints[id] = point1;
            }

            // The right pass repeats with sr on the same four shared points plus 88, so the shared
            // points add up both shifts.
            ids1 = new int[]{87, 98, 102, 93, 88};
            sub1 = new float[]{0.15F * (la * sr), 0.15F * (la * sr), 0.15F * (la * sr), 0.15F * (la * sr), la * sr * 0.3F};

            for (int i = 0; i < ids1.length; i++) {
                int id = ids1[i];
                float subl = sub1[i];
                PointF point = newPoints[id];
                float tx = point.x + (float) Math.sin(this.rotation) * subl;
                float ty = point.y - (float) Math.cos(this.rotation) * subl;
                PointF point1 = new PointF(tx, ty);
                newPoints[id] = point1;
            }
        }

    }

    /**
     * Applies one preset chosen by mode. Modes 0 to 2 scale everything by modeStrengths[0]; modes
     * 3 and 4 handle each side with its own strength.
     */
    private void warpByMode(PointF[] newPoints) {
        // When both strengths are zero, all modes are skipped.
        if (this.modeStrengths[0] != 0.0F || this.modeStrengths[1] != 0.0F) {
            float sl = this.modeStrengths[0];
            float sr = this.modeStrengths[1];
            switch (this.mode) {
                case 0:
                    if (sl != 0.0F) {
                        float shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
                        float es_1 = Math.max(shl, 0.0F);
                        float srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
                        float es_2 = Math.max(srl, 0.0F);

                        // Mode 0 amplitude is 6 percent of the distance of 16 from the 0-32 line,
                        // split between sides by point 46's clamped distances.
                        float sh = WarpMath.distanceToLine(newPoints[16], newPoints[0], newPoints[32]);
                        float ampl = 0.06F * sh;
                        float maxes = Math.max(es_1, es_2);
                        float ratio = es_1 / Math.max(maxes, 1e-6F);
                        float scaled = ratio * ampl;
                        float scaled1 = es_2 / Math.max(maxes, 1e-6F) * ampl;

                        for (int i = 0; i <= 32; ++i) {
                            float fi = WarpMath.inverseLerp(0.0F, 32.0F, i);
                            // The square-root triangle over 0..32 gives 0 at points 0 and 32 and
                            // full weight at 16. For example, i = 8 gives fi = 0.25, xi = 0.5 and
                            // a factor of 0.707.
                            float xi = 1.0F - Math.abs((fi - 0.5F) * 2.0F);
                            float si = WarpMath.lerp(scaled, scaled1, fi);
                            newPoints[i] = WarpMath.moveToward(newPoints[i], newPoints[43], (float) Math.sqrt(xi) * si * sl);
                        }
                    }
                    break;
                // Mode 1 applies the mode 0 contour pull and then pulls points 6 to 15 and 26 to
                // 17 toward 46 with squared weights.
                case 1:
                    if (sl != 0.0F) {
                        float shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
                        float es_1 = Math.max(shl, 0.0F);
                        float srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
                        float es_2 = Math.max(srl, 0.0F);

                        float sh = WarpMath.distanceToLine(newPoints[16], newPoints[0], newPoints[32]);
                        float ampl = 0.06F * sh;
                        float maxes = Math.max(es_1, es_2);
                        float ratio = es_1 / Math.max(maxes, 1e-6F);
                        float scaled = ratio * ampl;
                        float scaled1 = es_2 / Math.max(maxes, 1e-6F) * ampl;

                        for (int i = 0; i <= 32; ++i) {
                            float fi = WarpMath.inverseLerp(0.0F, 32.0F, i);
                            float xi = 1.0F - Math.abs((fi - 0.5F) * 2.0F);
                            float si = WarpMath.lerp(scaled, scaled1, fi);
                            newPoints[i] = WarpMath.moveToward(newPoints[i], newPoints[43], (float) Math.sqrt(xi) * si * sl);
                        }

                        float[] w = new float[10];
                        float[] w1 = new float[10];
                        float maxw = 1e-6F;
                        float maxw1 = 1e-6F;

                        for (int i = 6; i <= 15; ++i) {
                            float dl = WarpMath.signedDistance(newPoints[i], newPoints[16], newPoints[6]);
                            dl = Math.max(dl, 0.0F);
                            float dy = WarpMath.signedDistance(newPoints[32 - i], newPoints[26], newPoints[16]);
                            dy = Math.max(dy, 0.0F);
                            w[i - 6] = dl;
                            w1[i - 6] = dy;
                            maxw = Math.max(maxw, dl);
                            maxw1 = Math.max(maxw1, dy);
                        }

                        // The side shares are recomputed because the contour pass just moved point
                        // 16, which both reference lines use.
                        shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
                        es_1 = Math.max(shl, 0.0F);
                        srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
                        es_2 = Math.max(srl, 0.0F);

                        float shw = WarpMath.distance(newPoints[6], newPoints[26]);
                        float la = 0.02F * shw;
                        float ds = Math.max(es_1, es_2);
                        float ampl_0 = es_1 / Math.max(ds, 1e-6F);
                        // Each side's amplitude is 2 percent of the 6-26 distance, capped at a
                        // fifth of that side's largest weight.
                        float scaled2 = ampl_0 * Math.min(la, 0.2F * maxw);
                        float ampl1 = es_2 / Math.max(ds, 1e-6F);
                        float scaled3 = ampl1 * Math.min(la, 0.2F * maxw1);

                        for (int i = 6; i <= 15; ++i) {
                            int ri = 32 - i;
                            float c = w[i - 6] / maxw;
                            float c1 = w1[i - 6] / maxw1;
                            float f = c * c;
                            float f1 = c1 * c1;
                            PointF l = WarpMath.moveToward(newPoints[i], newPoints[46], scaled2 * f * sl);
                            // The right-hand point is also scaled by sl, since this mode reads
                            // only index 0.
                            PointF l1 = WarpMath.moveToward(newPoints[ri], newPoints[46], scaled3 * f1 * sl);
                            newPoints[i] = l;
                            newPoints[ri] = l1;
                        }
                    }
                    break;
                // Mode 2 measures side shares from point 45 instead of 46 and pulls the contour
                // toward point 44 with an 8 percent amplitude.
                case 2:
                    if (sl != 0.0F) {
                        float shl = WarpMath.signedDistance(newPoints[45], newPoints[0], newPoints[16]);
                        float es_1 = Math.max(shl, 0.0F);
                        float srl = WarpMath.signedDistance(newPoints[45], newPoints[16], newPoints[32]);
                        float es_2 = Math.max(srl, 0.0F);

                        float sh = WarpMath.distanceToLine(newPoints[16], newPoints[0], newPoints[32]);
                        float ampl = 0.08F * sh;
                        float maxes = Math.max(es_1, es_2);
                        float ratio = es_1 / Math.max(maxes, 1e-6F);
                        float scaled = ratio * ampl;
                        float scaled1 = es_2 / Math.max(maxes, 1e-6F) * ampl;

                        for (int i = 0; i <= 32; ++i) {
                            float fi = WarpMath.inverseLerp(0.0F, 32.0F, i);
                            float xi = 1.0F - Math.abs((fi - 0.5F) * 2.0F);
                            float si = WarpMath.lerp(scaled, scaled1, fi);
                            newPoints[i] = WarpMath.moveToward(newPoints[i], newPoints[44], (float) Math.sqrt(xi) * si * sl);
                        }

                        PointF skiC = new PointF(
                                (newPoints[84].x + newPoints[87].x + newPoints[90].x + newPoints[93].x) / 4,
                                (newPoints[84].y + newPoints[87].y + newPoints[90].y + newPoints[93].y) / 4
                        );

                        // shrink = clamp(|87-46| / |87-center|, 0, 1) * 0.1 * sl. For example, a
                        // ratio of 0.6 with sl = 1 gives shrink 0.06 and a scale factor of 0.94
                        // about point 49.
                        float shw = WarpMath.distance(newPoints[87], newPoints[46]);
                        float hip = WarpMath.distance(newPoints[87], skiC);
                        float ratio_ = shw / hip;
                        float shrink = WarpMath.clamp(ratio_, 0.0F, 1.0F) * 0.1F * sl;

                        for (int i = 84; i <= 103; ++i) {
                            newPoints[i] = WarpMath.scaleAround(newPoints[49], newPoints[i], 1.0F - shrink);
                        }

                        // This center is taken after the 84-103 scaling, which does not move any
                        // of its four points.
                        PointF mM = new PointF(
                                (newPoints[45].x + newPoints[49].x + newPoints[82].x + newPoints[83].x) / 4,
                                (newPoints[45].y + newPoints[49].y + newPoints[82].y + newPoints[83].y) / 4
                        );

                        float sh_y = WarpMath.distance(newPoints[45], mM);
                        float sh_y_ = WarpMath.distance(newPoints[49], skiC);
                        ratio_ = sh_y / sh_y_;
                        // ratio1 uses the 45-center over the 49-chest-center distance, clamped and
                        // scaled like shrink, for scaling about point 44.
                        float ratio1 = WarpMath.clamp(ratio_, 0.0F, 1.0F) * 0.1F * sl;

                        for (int i = 80; i <= 83; ++i) {
                            newPoints[i] = WarpMath.scaleAround(newPoints[44], newPoints[i], 1.0F - ratio1);
                        }

                        // This range includes point 49, which served as the scaling center above
                        // and only moves now.
                        for (int i = 47; i <= 51; ++i) {
                            newPoints[i] = WarpMath.scaleAround(newPoints[44], newPoints[i], 1.0F - ratio1);
                        }
                    }

                    // Returning here has the same effect as break, because nothing follows the
                    // switch.
                    return;
                // Mode 3 moves the left ids toward their paired ids1 entries, weighted by distance
                // from the 16-160 line; the right pass reverses the roles using the 192-16 line.
                case 3:
                    if (sl != 0.0F) {
                        int[] ids = new int[]{159, 158, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
                        int[] ids1 = new int[]{193, 194, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17};
                        float[] w = new float[ids.length];
                        float maxDL = 1e-6F;

                        for (int i = 0; i < ids.length; ++i) {
                            int il = ids[i];
                            float d = WarpMath.signedDistance(newPoints[il], newPoints[16], newPoints[160]);
                            d = Math.max(d, 0.0F);
                            w[i] = d;
                            maxDL = Math.max(maxDL, d);
                        }

                        float shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
                        float es_1 = Math.max(shl, 0.0F);
                        float srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
                        float es_2 = Math.max(srl, 0.0F);

                        float shw = WarpMath.distance(newPoints[0], newPoints[32]);
                        float la = 0.04F * shw;
                        float ds = Math.max(es_1, es_2);
                        float maxLa = Math.min(la, 0.5F * maxDL);
                        float ampl = es_1 / Math.max(ds, 1e-6F) * maxLa;

                        for (int i = 0; i < ids.length; ++i) {
                            int il = ids[i];
                            int ir = ids1[i];
                            float cur = w[i] / maxDL;
                            float sl_ = cur * ampl * sl;
                            PointF nl = WarpMath.moveToward(newPoints[il], newPoints[ir], sl_);
                            newPoints[il] = nl;
                        }
                    }

                    // The right pass takes as its targets the left points that the left pass has
                    // already moved.
                    if (sr != 0.0F) {
                        int[] ids = new int[]{159, 158, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
                        int[] ids1 = new int[]{193, 194, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17};
                        float[] w = new float[ids.length];
                        float maxDL = 1e-6F;

                        for (int i = 0; i < ids.length; ++i) {
                            int ir = ids1[i];
                            float d = WarpMath.signedDistance(newPoints[ir], newPoints[192], newPoints[16]);
                            d = Math.max(d, 0.0F);
                            w[i] = d;
                            maxDL = Math.max(maxDL, d);
                        }

                        float shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
                        float es_1 = Math.max(shl, 0.0F);
                        float srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
                        float es_2 = Math.max(srl, 0.0F);

                        float shw = WarpMath.distance(newPoints[0], newPoints[32]);
                        float la = 0.04F * shw;
                        float ds = Math.max(es_1, es_2);
                        float maxLa = Math.min(la, 0.5F * maxDL);
                        float ampl = es_2 / Math.max(ds, 1e-6F) * maxLa;

                        for (int i = 0; i < ids.length; ++i) {
                            int il = ids[i];
                            int ir = ids1[i];
                            float cur = w[i] / maxDL;
                            float sl_ = cur * ampl * sr;
                            PointF nr = WarpMath.moveToward(newPoints[ir], newPoints[il], sl_);
                            newPoints[ir] = nr;
                        }
                    }
                    break;
                // Mode 4 first shifts points 7 to 13 along the 7-13 line, then offsets 13 to 16
                // from the 32-0 line; the right side mirrors this on 25 to 19 and 17 to 19.
                case 4:
                    if (sl != 0.0F) {
                        float[] w = new float[7];
                        float maxw = 1e-6F;

                        for (int i = 7; i <= 13; ++i) {
                            float d = WarpMath.signedDistance(newPoints[i], newPoints[13], newPoints[7]);
                            d = Math.max(d, 0.0F);
                            w[i - 7] = d;
                            maxw = Math.max(maxw, d);
                        }

                        float shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
                        float es_1 = Math.max(shl, 0.0F);
                        float srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
                        float es_2 = Math.max(srl, 0.0F);

                        float shw = WarpMath.distance(newPoints[0], newPoints[32]);
                        float la = 0.04F * shw;
                        float ds = Math.max(es_1, es_2);
                        float temp_ampl = es_1 / Math.max(ds, 1e-6F) * Math.min(la, 0.5F * maxw);
                        // A positive strength boosts the amplitude by 1.6; zero or negative uses
                        // 1.2.
                        float fa = sl > 0.0F ? 1.6F : 1.2F;
                        float ampl = fa * temp_ampl;

                        for (int i = 7; i <= 13; ++i) {
                            int li = i;
                            float cur = w[i - 7] / maxw;
                            PointF nl = WarpMath.offsetAlongLine(newPoints[li], newPoints[7], newPoints[13], cur * ampl * sl);
                            newPoints[li] = nl;
                        }

                        shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
                        es_1 = Math.max(shl, 0.0F);
                        srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
                        es_2 = Math.max(srl, 0.0F);

                        float sh = WarpMath.distanceToLine(newPoints[16], newPoints[13], newPoints[19]);
                        float xa = 0.3F * sh;
                        float ds_ = Math.max(es_1, es_2);
                        float left_amp = es_1 / Math.max(ds_, 1e-6F) * xa;
                        float right_amp = es_2 / Math.max(ds_, 1e-6F) * xa;

                        // The parameter spans 13..19, so point 16 sits at the peak with ci = 0.5
                        // and mi = 1, while point 13 gets zero weight.
                        for (int i = 13; i <= 16; ++i) {
                            float ci = WarpMath.inverseLerp(13.0F, 19.0F, i);
                            float mi = 1.0F - Math.abs((ci - 0.5F) * 2.0F);
                            float amp = WarpMath.lerp(left_amp, right_amp, ci);
                            amp *= (float) Math.sqrt(mi);
                            // The offset is negated, so a positive strength pushes to the side
                            // opposite the sign offsetFromLine gives for positive values.
                            float ny = -amp * sl;
                            PointF nw = WarpMath.offsetFromLine(newPoints[i], newPoints[32], newPoints[0], ny);
                            newPoints[i] = nw;
                        }
                    }

                    if (sr != 0.0F) {
                        float[] w = new float[7];
                        float maxw = 1e-6F;

                        for (int i = 7; i <= 13; ++i) {
                            float d = WarpMath.signedDistance(newPoints[32 - i], newPoints[25], newPoints[19]);
                            d = Math.max(d, 0.0F);
                            w[i - 7] = d;
                            maxw = Math.max(maxw, d);
                        }

                        float shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
                        float es_1 = Math.max(shl, 0.0F);
                        float srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
                        float es_2 = Math.max(srl, 0.0F);

                        float shw = WarpMath.distance(newPoints[0], newPoints[32]);
                        float la = 0.04F * shw;
                        float ds = Math.max(es_1, es_2);
                        float temp_ampl = es_2 / Math.max(ds, 1e-6F) * Math.min(la, 0.5F * maxw);
                        float fa = sr > 0.0F ? 1.6F : 1.2F;
                        float ampl = fa * temp_ampl;

                        for (int i = 7; i <= 13; ++i) {
                            int ri = 32 - i;
                            float cur = w[i - 7] / maxw;
                            PointF nr = WarpMath.offsetAlongLine(newPoints[ri], newPoints[19], newPoints[25], cur * ampl * sr);
                            newPoints[ri] = nr;
                        }

                        shl = WarpMath.signedDistance(newPoints[46], newPoints[0], newPoints[16]);
                        es_1 = Math.max(shl, 0.0F);
                        srl = WarpMath.signedDistance(newPoints[46], newPoints[16], newPoints[32]);
                        es_2 = Math.max(srl, 0.0F);

                        float sh = WarpMath.distanceToLine(newPoints[16], newPoints[13], newPoints[19]);
                        float xa = 0.3F * sh;
                        float ds_ = Math.max(es_1, es_2);
                        float left_amp = es_1 / Math.max(ds_, 1e-6F) * xa;
                        float right_amp = es_2 / Math.max(ds_, 1e-6F) * xa;

                        // The right counterpart covers only 17 to 19; point 16 is moved by the
                        // left pass alone.
                        for (int i = 17; i <= 19; ++i) {
                            float ci = WarpMath.inverseLerp(13.0F, 19.0F, i);
                            float mi = 1.0F - Math.abs((ci - 0.5F) * 2.0F);
                            float amp = WarpMath.lerp(left_amp, right_amp, ci);
                            amp *= (float) Math.sqrt(mi);
                            float ny = -amp * sr;
                            PointF nw = WarpMath.offsetFromLine(newPoints[i], newPoints[32], newPoints[0], ny);
                            newPoints[i] = nw;
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Divides by the size and flips y. For example, (250, 200) in a 1000 by 800 image gives (0.25,
     * 0.75).
     */
    private PointF toTextureCoord(PointF pointF, Size size) {
        float x = pointF.x / size.getWidth();
        float y = (size.getHeight() - pointF.y) / size.getHeight();
        return new PointF(x, y);
    }

    /**
     * Maps the image to -1..1 with y up. For example, (250, 200) in a 1000 by 800 image gives
     * (-0.5, 0.5).
     */
    private PointF toNormalized(PointF pointF, Size size) {
        float width = size.getWidth() / 2F;
        float height = size.getHeight() / 2F;
        float x = (pointF.x - width) / width;
        float y = (height - pointF.y) / height;
        return new PointF(x, y);
    }

    /**
     * Applies all strengths to points and rewrites normalizedPoints. Points are changed in place,
     * so a second call applies the warps again on top of the first until setImageData rebuilds
     * them.
     */
    public void warp() {
        // Null or empty points leave everything unchanged. Otherwise imageSize and
        // normalizedPoints must already be set by setImageData.
        if (this.points != null && this.points.length > 0) {
            warpUpperBody(this.points);
            warpTorso(this.points);
            warpByMode(this.points);

            // index always equals k, so point k fills slots 2k and 2k+1.
            int index = 0;
            PointF[] warpedPoints = this.points;
            int count = warpedPoints.length;

            for (int k = 0; k < count; ++k) {
                PointF point = warpedPoints[k];
                PointF pointF = toNormalized(point, this.imageSize);
                this.normalizedPoints[index * 2] = pointF.x;
                this.normalizedPoints[index * 2 + 1] = pointF.y;
                ++index;
            }
        }

    }

    /**
     * Stores the caller's array reference rather than a copy, so later changes by the caller show
     * through.
     */
    public void setIndices(short[] indices, int numIndices) {
        this.indices = indices;
    }

    /**
     * Builds the points from interleaved x,y pairs and fills normalizedPoints and uvCoords from
     * those unwarped points.
     */
    public void setImageData(float[] texCoordinateData, BezierParams bezierParams) {
        // Both arrays are allocated only on the first call and reused afterward, so later calls
        // must not pass longer data than the first.
        if (this.normalizedPoints == null) {
            this.normalizedPoints = new float[texCoordinateData.length];
        }

        if (this.uvCoords == null) {
            this.uvCoords = new float[texCoordinateData.length];
        }

        // The grid dimensions serve as the image size, and strength is copied into rotation for
        // use by the leg warp.
        this.imageSize = new Size(bezierParams.gridWidth, bezierParams.gridHeight);
        this.rotation = bezierParams.strength;
        // Integer division drops a trailing unpaired value.
        this.points = new PointF[texCoordinateData.length / 2];

        // Replaces any previously warped points with fresh ones, so the next warp starts from this
        // data.
        for (int i = 0; i < texCoordinateData.length / 2; ++i) {
            PointF pointF = new PointF(texCoordinateData[i * 2], texCoordinateData[i * 2 + 1]);
            this.points[i] = pointF;
            PointF pointF1 = this.toNormalized(pointF, this.imageSize);
            PointF pointF2 = this.toTextureCoord(pointF, this.imageSize);
            this.normalizedPoints[i * 2] = pointF1.x;
            this.normalizedPoints[i * 2 + 1] = pointF1.y;
            this.uvCoords[i * 2] = pointF2.x;
            this.uvCoords[i * 2 + 1] = pointF2.y;
        }

    }
}
