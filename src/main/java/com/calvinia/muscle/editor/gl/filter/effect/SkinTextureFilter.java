/*
 * Adds the difference between a skin texture and mid grey to an image in one pass. setStrength
 * stores the amount, and draw sends it along with the skin texture on unit 1. Strength starts at
 * 0, which leaves the image unchanged.
 */
package com.calvinia.muscle.editor.gl.filter.effect;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Adds the fine detail of a skin texture image (around mid grey) to the image, by strength. */
public class SkinTextureFilter extends GlFilter {
    /**
     * A skin value of 0.6 at alpha 1 with strength 0.5 adds 0.05. Mid grey or transparent skin
     * pixels add nothing.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform float strength;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 s = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    gl_FragColor = vec4(clamp(c.rgb + (s.rgb - 0.5) * strength * s.a, 0.0, 1.0), c.a);\n"
            + "}";

    private float strength;

    public SkinTextureFilter() {
        super(FRAGMENT);
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public void draw(int texture, int skinTexture) {
        setUniform("strength", "1f", strength);
        setTextureUniform("inputImageTexture2", skinTexture, 1);
        drawTexture(texture);
    }
}
