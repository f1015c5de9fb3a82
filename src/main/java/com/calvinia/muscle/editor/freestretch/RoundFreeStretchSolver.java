/*
 * Applies a list of round free-stretch edits in sequence, each one a MeshWarpFilter pass whose
 * output texture and size feed the next. For each edit it gathers manual protect circles and
 * auto-protect data, then repeatedly merges any pair of circles that overlap too much into one
 * enclosing circle clamped to the band. The resulting shape drives the warp. setSize gives the
 * size of the first pass, and release drops the warp filter.
 */
package com.calvinia.muscle.editor.freestretch;

import android.graphics.PointF;
import android.graphics.RectF;

import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.bezier.PointMath;
import com.calvinia.muscle.editor.model.image.RoundFreeStretchInfo;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Size;

public class RoundFreeStretchSolver {

    private MeshWarpFilter cache;

    public RoundFreeStretchSolver() {
        cache = new MeshWarpFilter();
    }

    /**
     * 80 points in increasing angle, with the y offset scaled by width/height to stay round in
     * pixels, then clamped to the band. Vertical keeps y within top..bottom and x within 0..1;
     * horizontal does the reverse.
     */
    private List<PointF> circlePoints(PointF center, float radius, RoundFreeStretchInfo.ItemInfo editInfo, Size size) {
        int pointCount = 80;
        float angleInterval = (float) (Math.PI * 2d / pointCount);
        List<PointF> points = new ArrayList<>();
        for (int j = 0; j < pointCount; j++) {
            float x = (float) (center.x + radius * Math.cos(angleInterval * j));
            float y = (float) (center.y + radius * Math.sin(angleInterval * j) * size.width / size.height);
            if (editInfo.isVertical) {
                x = PointMath.clamp(x, 0f, 1f);
                y = PointMath.clamp(y, editInfo.top, editInfo.bottom);
            } else {
                x = PointMath.clamp(x, editInfo.left, editInfo.right);
                y = PointMath.clamp(y, 0f, 1f);
            }
            PointF point = new PointF(x, y);
            points.add(point);
        }
        return points;
    }

    /**
     * Draws the same circle as circlePoints, but unclamped and walked from the last angle down to
     * 0.
     */
    private List<List<PointF>> buildRings(List<Float> radii, List<PointF> centers, Size outputSize) {
        List<List<PointF>> rings = new ArrayList<>();
        if (radii.size() > 0) {
            for (int i=0; i<centers.size(); i++) {
                PointF center = centers.get(i);
                float radius = radii.get(i);
                int pointCount = 80;
                List<PointF> ring = new ArrayList<>();
                float angleInterval = (float) (Math.PI * 2f / pointCount);
                for (int j = pointCount-1; j>=0; j--) {
                    float x = (float) (center.x + radius * Math.cos(angleInterval * j));
                    float y = (float) (center.y + radius * Math.sin(angleInterval * j) * outputSize.width / outputSize.height);
                    PointF point = new PointF(x, y);
                    ring.add(point);
                }
                rings.add(ring);
            }
        }
        return rings;
    }

    /**
     * Maps a normalized point into the rect's coordinates; here it turns 0..1 into pixels.
     */
    private PointF mapToRect(PointF p, RectF r) {
        float x = p.x * r.width() + r.left;
        float y = p.y * r.height() + r.top;
        return new PointF(x, y);
    }

    /**
     * Size used for the first pass; the local of the same name in stretch shadows it.
     */
    private Size inputSize = new Size();

    public int stretch(int textureId, List<RoundFreeStretchInfo.ItemInfo> infos) {
        boolean drewOnce = false;
        for (int i=0; i<infos.size(); i++) {
            RoundFreeStretchInfo.ItemInfo editInfo = infos.get(i);
            // A zero-scale edit is skipped entirely; if every edit is skipped, the input id comes
            // back unchanged.
            if (editInfo.scale == 0) {
                continue;
            }
            // After the first pass, sizes come from the warp's output, so circles match the aspect
            // of the image they are applied to.
            Size inputSize = drewOnce ? cache.getOutputSize() : this.inputSize;
            List<Float> radii = new ArrayList<>();
            List<PointF> centers = new ArrayList<>();
            editInfo.getManualProtect(radii, centers);

            List<List<PointF>> rings = new ArrayList<>(buildRings(radii, centers, inputSize));
            editInfo.getAutoProtect(radii, centers, rings);

            // merge overlapping rings until none overlap
            boolean changed = true;
            while (changed) {
                changed = false;
                for (int j=0; j<centers.size(); j++) {
                    for (int k=j+1; k<centers.size(); k++) {
                        float dis = PointMath.distance(
                                mapToRect(centers.get(j), new RectF(0, 0, (float) inputSize.width, (float) inputSize.height)),
                                mapToRect(centers.get(k), new RectF(0, 0, (float) inputSize.width, (float) inputSize.height))
                        );
                        // Two circles merge when their pixel centre distance is below 0.6 of their
                        // summed radii, with radii scaled by width. Example at width 1000: radii
                        // 0.1 and 0.1 with centres 0.1 apart in x give 100 < 0.6×200, so they
                        // merge.
                        float dis2 = (float) ((radii.get(j) + radii.get(k)) * inputSize.width);
                        if (dis < dis2 * 0.6) {
                            float r = radii.get(j), r2 = radii.get(k);
                            PointF p = centers.get(j), p2 = centers.get(k);
                            // k is removed before j; since k > j, index j still points at the
                            // right entry.
                            radii.remove(k);
                            radii.remove(j);
                            // Gives the radius of a circle enclosing both: r = r2 = 0.1 with
                            // distance 0.1 gives 0.15. When one circle holds the other, the larger
                            // one is kept as is.
                            float newR = ((r + r2) + PointMath.distance(p, p2)) / 2f;
                            if (Math.abs(r-r2) > PointMath.distance(p, p2)) {
                                newR = Math.max(r, r2);
                            }
                            radii.add(newR);
                            centers.remove(k);
                            centers.remove(j);
                            float progress = (PointMath.distance(p, p2) + r2 - r) / 2f;
                            PointF newP = PointMath.lerpPoint(p, p2, progress);
                            if (Math.abs(r-r2) > PointMath.distance(p, p2)) {
                                newP = r > r2 ? p : p2;
                            }
                            // The merged circle is appended to centers, radii and rings alike, and
                            // changed forces another full pass until no pair qualifies.
                            centers.add(newP);
                            List<PointF> newRing = circlePoints(newP, newR, editInfo, inputSize);
                            rings.remove(k);
                            rings.remove(j);
                            rings.add(newRing);
                            changed = true;
                        }
                    }
                }
            }

            MeshShape params = new MeshShape();
            params.vertical = editInfo.isVertical;
            params.left = editInfo.left;
            params.right = editInfo.right;
            params.top = editInfo.top;
            params.bottom = editInfo.bottom;
            params.contours = rings;
            // handleCount follows the ring count, while centers holds the merged list.
            params.handleCount = rings.size();
            params.centers = centers;

            cache.setShape(params);
            cache.setStrength(editInfo.scale);
            cache.setInputSize(inputSize);
            // Each pass reads the texture produced by the previous pass.
            int out = cache.render(textureId);
            textureId = out;
            drewOnce = true;
        }
        return textureId;
    }
    public void release() {
        if (cache != null) {
            cache.release();
            cache = null;
        }
    }

    public void setSize(int w, int h) {
        inputSize.width = w;
        inputSize.height = h;
    }

    public void setListener(BodyShaper listener) {
        if (cache != null) {
            cache.setDrawer(listener);
        }
    }
}
