/*
 * Blurs a texture along one direction by averaging nine samples at offsets −4..4 times a step
 * vector that is set on each draw.
 */
package com.calvinia.muscle.editor.effect.face;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Box blur along one direction: the mean of 9 samples (dx, dy) apart. */
public class BoxBlurFilter extends GlFilter {
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 stepSize;\n"
            + "void main() {\n"
            + "    vec4 sum = vec4(0.0);\n"
            + "    for (int i = -4; i <= 4; i++) {\n"
            + "        sum += texture2D(inputImageTexture, textureCoordinate + float(i) * stepSize);\n"
            + "    }\n"
            + "    gl_FragColor = sum / 9.0;\n"
            + "}";

    public BoxBlurFilter() {
        super(FRAGMENT);
    }

    public void draw(int texture, float dx, float dy) {
        // dx and dy are texture-coordinate steps: dx = 1/width with dy = 0 averages four pixels
        // either side horizontally, and a second pass with dx = 0, dy = 1/height completes a 9×9
        // box.
        setUniform("stepSize", "2f", dx, dy);
        drawTexture(texture);
    }
}
