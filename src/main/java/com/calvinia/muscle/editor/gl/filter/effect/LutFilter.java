package com.calvinia.muscle.editor.gl.filter.effect;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Colour lookup through a 512x512 LUT image (8x8 tiles of 64 blue levels), mixed in by intensity. */
public class LutFilter extends GlFilter {
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform float intensity;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float b = c.b * 63.0;\n"
            + "    vec2 q1; q1.y = floor(floor(b) / 8.0); q1.x = floor(b) - q1.y * 8.0;\n"
            + "    vec2 q2; q2.y = floor(ceil(b) / 8.0); q2.x = ceil(b) - q2.y * 8.0;\n"
            + "    vec2 t = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * c.rg;\n"
            + "    vec4 n1 = texture2D(inputImageTexture2, q1 * 0.125 + t);\n"
            + "    vec4 n2 = texture2D(inputImageTexture2, q2 * 0.125 + t);\n"
            + "    vec4 n = mix(n1, n2, fract(b));\n"
            + "    gl_FragColor = mix(c, vec4(n.rgb, c.a), intensity);\n"
            + "}";

    public LutFilter() {
        super(FRAGMENT);
    }

    /** offset is the caller's colour offset setting, kept for the call form; the lookup does not shift. */
    public void apply(int texture, int lut, float intensity, float offset) {
        setUniform("intensity", "1f", intensity);
        setTextureUniform("inputImageTexture2", lut, 1);
        drawTexture(texture);
    }

    public void draw(int texture, int lut, float intensity, float offset) {
        apply(texture, lut, intensity, offset);
    }
}
