/*
 * Blends an overlay texture onto a base texture in one shader pass into the bound framebuffer. The
 * overlay colour is first adjusted by contrast around mid grey and then by brightness. It is then
 * combined with the base by the chosen mode and mixed in by overlay alpha times opacity. The
 * three-argument blend uses the stored blendMode with neutral brightness 0 and contrast 1.
 */
package com.calvinia.muscle.editor.gl.filter.blend;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/**
 * Composites an overlay over a base image with a blend mode (0 normal, 1 multiply, 2 screen, 3 overlay,
 * 4 soft light, 5 add), an opacity and brightness/contrast of the overlay.
 */
public class BlendFilter extends GlFilter {
    /**
     * Any mode outside 1..5 falls back to the overlay colour itself. Contrast 2 turns an overlay
     * value of 0.7 into 0.9. Output alpha is the larger of the base alpha and the scaled overlay
     * alpha.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform int mode;\n"
            + "uniform float alpha;\n"
            + "uniform float brightness;\n"
            + "uniform float contrast;\n"
            + "vec3 blendOf(vec3 b, vec3 o) {\n"
            + "    if (mode == 1) return b * o;\n"
            + "    if (mode == 2) return 1.0 - (1.0 - b) * (1.0 - o);\n"
            + "    if (mode == 3) return mix(2.0 * b * o, 1.0 - 2.0 * (1.0 - b) * (1.0 - o), step(0.5, b));\n"
            + "    if (mode == 4) return mix(2.0 * b * o + b * b * (1.0 - 2.0 * o), sqrt(b) * (2.0 * o - 1.0) + 2.0 * b * (1.0 - o), step(0.5, o));\n"
            + "    if (mode == 5) return min(b + o, 1.0);\n"
            + "    return o;\n"
            + "}\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 over = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    vec3 o = clamp((over.rgb - 0.5) * contrast + 0.5 + brightness, 0.0, 1.0);\n"
            + "    float a = over.a * alpha;\n"
            + "    gl_FragColor = vec4(mix(base.rgb, blendOf(base.rgb, o), a), max(base.a, a));\n"
            + "}";

    /**
     * Read by the three-argument blend on each call, so changing it affects the next draw.
     */
    public int blendMode;

    public BlendFilter() {
        this(0);
    }

    public BlendFilter(int blendMode) {
        super(FRAGMENT);
        this.blendMode = blendMode;
    }

    /** overlay over base with this filter's mode at opacity progress. */
    public void blend(int base, int overlay, float progress) {
        blend(base, overlay, blendMode, progress, 0f, 1f);
    }

    public void blend(int base, int overlay, int mode, float alpha, float brightness, float contrast) {
        setUniform("mode", "1i", mode);
        setUniform("alpha", "1f", alpha);
        setUniform("brightness", "1f", brightness);
        setUniform("contrast", "1f", contrast);
        // The overlay is bound to texture unit 1, and the base goes through drawTexture.
        setTextureUniform("inputImageTexture2", overlay, 1);
        drawTexture(base);
    }

    public void applyBlend(int base, int overlay, int mode, float alpha, float brightness, float contrast) {
        blend(base, overlay, mode, alpha, brightness, contrast);
    }
}
