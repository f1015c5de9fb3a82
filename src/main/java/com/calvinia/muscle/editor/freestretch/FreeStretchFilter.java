/*
 * Warps a texture with a band-shaped free stretch while shielding circular or face-shaped regions
 * from distortion, then fits the result centred into a w×h target. process first fills the reused
 * MeshShape in buildParams with the band edges, the manual circles and, when auto protection is
 * on, a contour for each face whose bounding rect lies wholly inside the band. MeshWarpFilter
 * renders the warp, and drawStretched then fits its reported output size into the target using
 * this class's own program. setOutputBuffer must be called before process, and setSize before
 * manual circles are built.
 */
package com.calvinia.muscle.editor.freestretch;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.bezier.CurveGenerator;
import com.calvinia.muscle.editor.bezier.PointMath;
import com.calvinia.muscle.editor.render.filter.GlFilter;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.model.FreeStretchEditInfo;
import com.calvinia.muscle.editor.util.FaceLandmarks;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Size;

public class FreeStretchFilter extends GlFilter {

    /**
     * Warp stage; it is created in the constructor and never reassigned here, so setDrawer always
     * reaches it.
     */
    private MeshWarpFilter cache;
    private RenderPipeline outputBuffer;
    /**
     * Aspect used by buildManualRings to keep circles round in pixels; it stays 0×0 until setSize
     * is called.
     */
    private Size size = new Size();
    /**
     * Reused on every process call; buildParams overwrites each field the warp reads.
     */
    private MeshShape params = new MeshShape();

    public FreeStretchFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlFilter.decodeShader("7ee08e5f757f599657317db3128e5ba3"), true);
        cache = new MeshWarpFilter();
    }

    /**
     * Keeps the indices of faces whose scaled rect lies wholly inside the band, which spans the
     * full other axis: vertical with top 0.3 and bottom 0.6 gives RectF(0, 0.3, 1, 0.6). A face
     * crossing a band edge is left out.
     */
    private List<Integer> findVisibleIndices(FreeStretchEditInfo editInfo, float[] data) {
        RectF stretchRect = editInfo.isVertical ? new RectF(0, editInfo.top, 1, editInfo.bottom) : new RectF(editInfo.left, 0, editInfo.right, 1);

        RectF[] boundingRects = FaceLandmarks.getScaledRects(data);
        List<Integer> visibleIndices = new ArrayList<>();
        for (int i=0; i<boundingRects.length; i++) {
            if (contains(stretchRect, boundingRects[i])) {
                visibleIndices.add(i);
            }
        }
        return visibleIndices;
    }

    /**
     * Largest size with the texture's aspect that fits the frame. Example: a 1000×500 texture
     * (ratio 2) in an 800×800 frame takes the width branch because 2 > 1, giving 800×400. Equal
     * ratios take the height branch, which gives the same size.
     */
    private Size fitSize(Size textureSize, RectF frame) {
        float ratio = (float) (textureSize.width / textureSize.height);
        float frameRatio = frame.width() / frame.height();
        if (ratio > frameRatio) {
            return new Size(frame.width(), frame.width() / ratio);
        } else {
            return new Size(frame.height() * ratio, frame.height());
        }
    }

    /**
     * One 80-point circle per manual center, in increasing angle. The y offset is multiplied by
     * width/height so a normalized circle stays round in pixels: at 1000×500, radius 0.1 spans
     * ±0.1 in x and ±0.2 in y, both 100 px. radii needs at least as many entries as centers; with
     * no radii, no rings are made.
     */
    private List<List<PointF>> buildManualRings(FreeStretchEditInfo editInfo) {
        List<List<PointF>> rings = new ArrayList<>();
        List<PointF> centers = new ArrayList<>();
        List<Float> radii = new ArrayList<>();
        editInfo.getManualCenters(centers);
        editInfo.getManualRadii(radii);
        if (radii.size() > 0) {
            for (int i=0; i<centers.size(); i++) {
                PointF center = centers.get(i);
                float radius = radii.get(i);
                int pointCount = 80;
                List<PointF> ring = new ArrayList<>();
                float angleInterval = (float) (Math.PI * 2f / pointCount);
                for (int j=0; j<pointCount; j++) {
                    float x = (float) (center.x + radius * Math.cos(angleInterval * j));
                    float y = (float) (center.y + radius * Math.sin(angleInterval * j) * size.width / size.height);
                    PointF point = new PointF(x, y);
                    ring.add(point);
                }
                rings.add(ring);
            }
        }
        return rings;
    }

    /**
     * Inclusive containment of r2 in r1, so touching edges still count as inside.
     */
    private boolean contains(RectF r1, RectF r2) {
        return r1.left <= r2.left && r1.right >= r2.right && r1.top <= r2.top && r1.bottom >= r2.bottom;
    }

    /**
     * texW/texH are the frame (the target) and w/h the warped image size. The fitted size becomes
     * fractions of the frame, and the shader gets a centred box: fractions 1.0×0.5 give left 0,
     * right 1, top 0.25, bottom 0.75.
     */
    private void drawStretched(int texture, int texW, int texH, int w, int h) {
        Size textureSize = new Size(w, h);
        Size frameSize = new Size(texW, texH);
        Size finalSize = fitSize(textureSize, new RectF(0, 0, (float) frameSize.width, (float) frameSize.height));
        finalSize.width = finalSize.width / frameSize.width;
        finalSize.height = finalSize.height / frameSize.height;

        GLES20.glUseProgram(program);
        setUniform("left", "1f", (float) ((1 - finalSize.width) / 2f));
        setUniform("right", "1f", (float) ((1 - finalSize.width) / 2f + finalSize.width));
        setUniform("top", "1f", (float) ((1 - finalSize.height) / 2f));
        setUniform("bottom", "1f", (float) ((1 - finalSize.height) / 2f + finalSize.height));
        bindTexture("inputImageTexture", texture, 0);
        draw();
    }

    private void buildParams(MeshShape params, FreeStretchEditInfo editInfo, float[] data, int w, int h) {
        params.vertical = editInfo.isVertical;
        params.top = editInfo.top;
        params.bottom = editInfo.bottom;
        params.left = editInfo.left;
        params.right = editInfo.right;

        List<PointF> autoProtectCenters = new ArrayList<>();
        List<List<PointF>> autoProtectRings = new ArrayList<>();
        // data[0] holds the face count; nothing is auto-protected when data is null or the count
        // is zero.
        if (data != null && data[0] > 0) {
            List<Integer> indexList = findVisibleIndices(editInfo, data);
            int faces = (int) data[0];
            float[] faceCoords = new float[212];
            float[] rect = new float[4];
            for (int i=0; i<faces; i++) {
                if (indexList.contains(i)) {
                    boolean success = FaceLandmarks.extractFace(data, i, faceCoords, rect);
                    if (!success) {
                        // A failed extraction ends the loop, so no later face is protected either.
                        break;
                    }
                    FaceLandmarks.normalizeCoords(faceCoords);

                    // Landmark 46 is the centre that every ring point is scaled around.
                    PointF center = new PointF(faceCoords[2*46], faceCoords[2*46+1]);
                    List<PointF> ring = new ArrayList<>();
                    float scale = 1.1f;
                    // Contour points 0 to 32 inclusive, each pushed 10% farther from the centre.
                    for (int k=0; k<=32; k++) {
                        PointF p = new PointF(faceCoords[2*k], faceCoords[2*k+1]);
                        p = PointMath.scaleFromCenter(center, p, scale);
                        ring.add(p);
                    }
                    float[] scaledCoords = CurveGenerator.createScaledCurve(faceCoords, w, h);
                    int pointCount = scaledCoords.length / 2;
                    float maxParam = pointCount-1;
                    float halfPoint = maxParam / 2f;
                    // Walks the curve from its last point back to the first. The scale factor is
                    // interpolate(1.25f, 1.1f, progress²), where progress is 0 at the middle index
                    // and 1 at both ends. With 21 points, k=10 gives 0, k=5 and k=15 give 0.25,
                    // and k=0 gives 1.
                    for (int k=pointCount-1; k>=0; k--) {
                        PointF p = new PointF(scaledCoords[2*k], scaledCoords[2*k+1]);
                        p = PointMath.offsetFrom(p, new PointF(w, h));
                        float deltaIndex = Math.abs(k - (float) halfPoint);
                        float progress = deltaIndex / halfPoint;
                        p = PointMath.scaleFromCenter(center, p, PointMath.interpolate(1.25f, 1.1f, progress * progress));
                        ring.add(p);
                    }
                    autoProtectCenters.add(center);
                    autoProtectRings.add(ring);
                }
            }
        }

        // Manual entries come first, and auto-protected faces are appended only when
        // autoProtectOpen is set. handleCount is the combined number of centers.
        params.centers = new ArrayList<>();
        editInfo.getManualCenters(params.centers);
        List<PointF> centers = new ArrayList<>(params.centers);
        if (editInfo.autoProtectOpen) {
            centers.addAll(autoProtectCenters);
        }
        params.centers = centers;
        params.handleCount = centers.size();
        List<List<PointF>> rings = new ArrayList<>(buildManualRings(editInfo));
        if (editInfo.autoProtectOpen) {
            rings.addAll(autoProtectRings);
        }
        params.contours = rings;
    }

    /**
     * Renders the warp, then draws it into the texture from outputBuffer.createTexture(w, h) and
     * returns that texture.
     */
    public GLTexture process(GLTexture texture, int w, int h, FreeStretchEditInfo editInfo, float[] data) {

        buildParams(params, editInfo, data, w, h);
        cache.setShape(params);
        cache.setStrength(editInfo.scale);
        cache.setInputSize(new Size(w, h));
        int texId = cache.render(texture.getTextureId());

        // The fit uses the warp's reported output size, not w×h.
        Size textureSize = cache.getOutputSize();

        GLTexture out = outputBuffer.createTexture(w, h);
        outputBuffer.bindTarget(out);

        drawStretched(texId, w, h, (int) textureSize.width, (int) textureSize.height);
        // Unbinding keeps later draws out of the returned texture.
        outputBuffer.unbindFramebuffer();

        return out;
    }

    public void setOutputBuffer(RenderPipeline outputBuffer) {
        this.outputBuffer = outputBuffer;
    }

    public void setSize(int w, int h) {
        size.width = w;
        size.height = h;
    }

    public void setDrawer(BodyShaper listener) {
        if (cache != null) {
            cache.setDrawer(listener);
        }
    }

}
