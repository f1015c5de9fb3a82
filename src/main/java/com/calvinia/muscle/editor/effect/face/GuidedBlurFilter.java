/*
 * Blurs the mean image along one direction while keeping edges: each of nine samples is weighted
 * by how close its colour is to the source pixel.
 */
package com.calvinia.muscle.editor.effect.face;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Edge-preserving blur along one direction: samples of the mean image weighted by their likeness to the source. */
public class GuidedBlurFilter extends GlFilter {
    /**
     * The weight is 1 − 4 × RGB distance, clamped: distance 0.1 gives 0.6, and 0.25 or more gives
     * 0. When all nine weights are 0 the source pixel is kept.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform vec2 stepSize;\n"
            + "void main() {\n"
            + "    vec4 src = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 sum = vec4(0.0);\n"
            + "    float total = 0.0;\n"
            + "    for (int i = -4; i <= 4; i++) {\n"
            + "        vec4 s = texture2D(inputImageTexture2, textureCoordinate + float(i) * stepSize);\n"
            + "        float w = 1.0 - clamp(distance(s.rgb, src.rgb) * 4.0, 0.0, 1.0);\n"
            + "        sum += s * w;\n"
            + "        total += w;\n"
            + "    }\n"
            + "    gl_FragColor = total > 0.0 ? sum / total : src;\n"
            + "}";

    public GuidedBlurFilter() {
        super(FRAGMENT);
    }

    public void draw(int source, int mean, float dx, float dy) {
        setUniform("stepSize", "2f", dx, dy);
        // The mean image goes to unit 1 as inputImageTexture2; the source is the texture that is
        // drawn.
        setTextureUniform("inputImageTexture2", mean, 1);
        drawTexture(source);
    }
}
