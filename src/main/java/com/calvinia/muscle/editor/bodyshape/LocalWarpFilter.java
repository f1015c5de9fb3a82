/*
 * Holds the warp area and strength in fields; draw sends them all as uniforms and draws the
 * texture through the fragment shader. The shader rotates each pixel's offset from the centre into
 * the area's own axes and divides it by the radii to get n. It then reshapes the offset with a
 * weight that fades out at the area's edge, rotates the result back and samples there. Outside the
 * area the sample point equals the pixel, so the image is unchanged.
 */
package com.calvinia.muscle.editor.bodyshape;

import android.graphics.RectF;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/**
 * Local warp inside an (optionally rotated) ellipse or rect, in pixels of the view: MODE_BULGE scales the
 * content about the centre (intensity > 0 enlarges, < 0 shrinks), MODE_SLIM pulls it toward the centre line
 * horizontally, MODE_STRETCH stretches it vertically.
 */
public class LocalWarpFilter extends GlFilter {
    public static final int MODE_BULGE = 0;
    public static final int MODE_SLIM = 1;
    public static final int MODE_STRETCH = 2;

    /**
     * The offset is scaled at the sample point, not at the pixel, so a factor below 1 samples
     * nearer the centre and enlarges. Bulge with intensity 1 samples at half the distance at the
     * centre; slim reaches at most 1 + 0.3 x intensity on the centre line; stretch shrinks the y
     * offset by up to 0.3 x intensity. max(radius, 1) keeps a zero radius from dividing by zero.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 size;\n"
            + "uniform vec2 center;\n"
            + "uniform vec2 radius;\n"
            + "uniform float angle;\n"
            + "uniform float intensity;\n"
            + "uniform int mode;\n"
            + "void main() {\n"
            + "    vec2 p = textureCoordinate * size;\n"
            + "    vec2 d = p - center;\n"
            + "    float c = cos(angle);\n"
            + "    float s = sin(angle);\n"
            + "    vec2 l = vec2(c * d.x + s * d.y, -s * d.x + c * d.y);\n"
            + "    vec2 n = l / max(radius, vec2(1.0));\n"
            + "    if (mode == 0) {\n"
            + "        float r = length(n);\n"
            + "        if (r < 1.0) { l = l * (1.0 - intensity * 0.5 * (1.0 - r * r)); }\n"
            + "    } else if (abs(n.x) < 1.0 && abs(n.y) < 1.0) {\n"
            + "        float w = (1.0 - n.y * n.y);\n"
            + "        if (mode == 1) { l.x = l.x * (1.0 + intensity * 0.3 * w * (1.0 - abs(n.x))); }\n"
            + "        else { l.y = l.y * (1.0 - intensity * 0.3 * (1.0 - n.x * n.x) * (1.0 - abs(n.y))); }\n"
            + "    }\n"
            + "    vec2 q = center + vec2(c * l.x - s * l.y, s * l.x + c * l.y);\n"
            + "    gl_FragColor = texture2D(inputImageTexture, q / size);\n"
            + "}";

    protected int mode;
    /**
     * Both start at 1 and setSize keeps them at least 1, because the shader divides the sample
     * point by size.
     */
    protected int width = 1;
    protected int height = 1;
    protected float centerX;
    protected float centerY;
    protected float radiusX;
    protected float radiusY;
    /**
     * In radians; the area's local y axis lies at this angle plus a quarter turn from the view's x
     * axis.
     */
    protected float angle;
    protected float intensity;

    public LocalWarpFilter(int mode) {
        super(FRAGMENT);
        this.mode = mode;
    }

    public void setSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public void setViewSize(int width, int height) {
        setSize(width, height);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setCircle(float x, float y, float radius) {
        setEllipse(x, y, radius, radius, 0f);
    }

    public void setCircle(float x, float y, float radiusX, float radiusY) {
        setEllipse(x, y, radiusX, radiusY, 0f);
    }

    public void setEllipse(float x, float y, float radiusX, float radiusY) {
        setEllipse(x, y, radiusX, radiusY, 0f);
    }

    public void setEllipse(float x, float y, float radiusX, float radiusY, float radian) {
        centerX = x;
        centerY = y;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        angle = radian;
    }

    /** The warp area as a rect of the width x height view, turned by radian about its centre. */
    public void setManual(int width, int height, RectF rect, float radian, float intensity) {
        setSize(width, height);
        // A rect of 100, 200, 300, 600 gives centre (200, 400) and radii (100, 200).
        setEllipse(rect.centerX(), rect.centerY(), rect.width() / 2f, rect.height() / 2f, radian);
        this.intensity = intensity;
    }

    public void setParams(int width, int height, RectF rect, float radian, float intensity) {
        setManual(width, height, rect, radian, intensity);
    }

    public void setManualRect(int width, int height, RectF rect, float radian, float intensity) {
        setManual(width, height, rect, radian, intensity);
    }

    public void draw(int texture) {
        // All six uniforms are sent on every draw, so setter changes take effect on the next draw.
        setUniform("size", "2f", width, height);
        setUniform("center", "2f", centerX, centerY);
        setUniform("radius", "2f", radiusX, radiusY);
        setUniform("angle", "1f", angle);
        setUniform("intensity", "1f", intensity);
        setUniform("mode", "1i", mode);
        drawTexture(texture);
    }

    public void draw(int texture, float[] vertexMatrix, float[] textureMatrix) {
        // The matrices go in before draw(int), which does the drawing.
        setMatrices(vertexMatrix, textureMatrix);
        draw(texture);
    }
}
