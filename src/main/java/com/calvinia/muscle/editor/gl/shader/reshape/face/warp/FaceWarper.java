/*
 * Sets up the inherited slim-mode local warp for one face. The bounding box of the landmark
 * points, widened by 20% on each axis, becomes an upright ellipse, and the left and right shape
 * values are merged into one intensity. warp then draws the input into a new pipeline texture.
 * setPipeline or bindFrameBuffer must be called before warp, and prepare must run first so that
 * the ellipse and the size are set.
 */
package com.calvinia.muscle.editor.gl.shader.reshape.face.warp;

import com.calvinia.muscle.editor.bodyshape.LocalWarpFilter;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

/**
 * Face reshape warp: narrows (or widens) the face inside its landmark bounds by the mean of the left/right
 * shape values (0.5 = unchanged).
 */
public class FaceWarper extends LocalWarpFilter {
    private RenderPipeline pipeline;

    public FaceWarper() {
        super(MODE_SLIM);
    }

    /** face: 106 (x, y) landmarks in pixels or 0..1 units; the other face data is not needed for the warp. */
    public void prepare(float[] face, float[] faceData, int width, int height, int shapeMode,
                        float[] left, float[] right) {
        // Starting from the extreme float values lets the first point set all four bounds.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        // Values are read as x, y pairs; an odd trailing value is ignored.
        for (int i = 0; i + 1 < face.length; i += 2) {
            minX = Math.min(minX, face[i]);
            maxX = Math.max(maxX, face[i]);
            minY = Math.min(minY, face[i + 1]);
            maxY = Math.max(maxY, face[i + 1]);
        }
        // When every point lies within 1.5, the points are taken as 0..1 units and scaled to
        // pixels. For example, x 0.3..0.7 across 1000 px becomes 300..700.
        if (maxX <= 1.5f && maxY <= 1.5f) {
            minX *= width;
            maxX *= width;
            minY *= height;
            maxY *= height;
        }
        setSize(width, height);
        // Example: a box of x 300..700 and y 400..900 gives centre (500, 650), half-axes 240 and
        // 300, and no rotation.
        setEllipse((minX + maxX) / 2f, (minY + maxY) / 2f, (maxX - minX) / 2f * 1.2f, (maxY - minY) / 2f * 1.2f, 0f);
        setIntensity(strength(left, right));
    }

    public void setParams(float[] face, float[] faceData, int width, int height, int shapeMode,
                          float[] left, float[] right) {
        prepare(face, faceData, width, height, shapeMode, left, right);
    }

    /**
     * Each value maps 0.5 to 0, 1 to 1 and 0 to -1, and all values of both arrays are averaged
     * together. Null arrays are skipped, and with no values at all the strength is 0. Example:
     * left {0.7} and right {0.6, 0.5} give (0.4 + 0.2 + 0) / 3 = 0.2.
     */
    private static float strength(float[] left, float[] right) {
        float sum = 0f;
        int n = 0;
        for (float[] values : new float[][]{left, right}) {
            if (values == null) {
                continue;
            }
            for (float v : values) {
                sum += (v - 0.5f) * 2f;
                n++;
            }
        }
        return n == 0 ? 0f : sum / n;
    }

    public void bindFrameBuffer(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    /** Renders input warped into a new texture of the pipeline. */
    public GLTexture warp(GLTexture input, int width, int height, float[] left, float[] right) {
        // Only the intensity is refreshed here; the ellipse and size come from the last prepare
        // call.
        setIntensity(strength(left, right));
        // The output comes from pipeline.createTexture at the requested size; the input's size is
        // not compared with it.
        GLTexture output = pipeline.createTexture(width, height);
        pipeline.bindTarget(output);
        draw(input.getTextureId());
        pipeline.unbindFramebuffer();
        return output;
    }

    public GLTexture apply(GLTexture input, int width, int height, float[] left, float[] right) {
        return warp(input, width, height, left, right);
    }
}
