/*
 * Draws the original with the blurred texture on unit 1. It estimates edges from the forward
 * differences one step right and one step down, and cuts the blend where they are large.
 */
package com.calvinia.muscle.editor.effect.face;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Skin smoothing composite: the blurred image over the original, held back at edges (sharpness) and by intensity. */
public class SmoothBlendFilter extends GlFilter {
    /**
     * The blend is k = intensity × (1 − clamp(edge × sharpness × 10)). With sharpness 1, an edge
     * of 0.05 halves k and 0.1 or more gives 0; sharpness 0 blends at full intensity everywhere.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform vec2 stepSize;\n"
            + "uniform float sharpness;\n"
            + "uniform float intensity;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 b = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    vec3 dx = texture2D(inputImageTexture, textureCoordinate + vec2(stepSize.x, 0.0)).rgb - c.rgb;\n"
            + "    vec3 dy = texture2D(inputImageTexture, textureCoordinate + vec2(0.0, stepSize.y)).rgb - c.rgb;\n"
            + "    float edge = clamp(length(dx) + length(dy), 0.0, 1.0);\n"
            + "    float k = intensity * (1.0 - clamp(edge * sharpness * 10.0, 0.0, 1.0));\n"
            + "    gl_FragColor = vec4(mix(c.rgb, b.rgb, k), c.a);\n"
            + "}";

    /**
     * Starts at 0, so edges are not spared until it is set.
     */
    private float sharpness;
    private float intensity = 1f;

    public SmoothBlendFilter() {
        super(FRAGMENT);
    }

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void draw(int original, int blurred, float dx, float dy) {
        // dx and dy are the texel steps used for the edge differences, e.g. 1/width and 1/height.
        setUniform("stepSize", "2f", dx, dy);
        setUniform("sharpness", "1f", sharpness);
        setUniform("intensity", "1f", intensity);
        setTextureUniform("inputImageTexture2", blurred, 1);
        drawTexture(original);
    }
}
