/*
 * Box-blurs a texture by averaging 81 samples on a 9 by 9 grid centred on each pixel, with equal
 * weight for every sample.
 */
package com.calvinia.muscle.editor.render.effect.face.shader;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Wide soft blur: 9x9 samples spread radius texel steps apart. */
public class SoftBlur extends GlFilter {
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform sampler2D inputImageTexture3;\n"
            + "uniform sampler2D inputImageTexture4;\n"
            + "uniform vec2 stepSize;\n"
            + "void main() {\n"
            + "    vec4 sum = vec4(0.0);\n"
            + "    for (int i = -4; i <= 4; i++) {\n"
            + "        for (int j = -4; j <= 4; j++) {\n"
            + "            sum += texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * stepSize);\n"
            + "        }\n"
            + "    }\n"
            + "    gl_FragColor = sum / 81.0;\n"
            + "}";

    public SoftBlur() {
        super(FRAGMENT);
    }

    public void apply(int texture, float dx, float dy, int radius) {
        // The step is a quarter of dx * radius, so the outermost samples (i = ±4) land dx * radius
        // away. With dx = 1/512 and radius 8 they reach 8/512, and neighbouring samples are 2/512
        // apart.
        setUniform("stepSize", "2f", dx * radius / 4f, dy * radius / 4f);
        drawTexture(texture);
    }
}
