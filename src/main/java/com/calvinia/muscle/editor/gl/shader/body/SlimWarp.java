/*
 * Remaps rows only: each output row y is traced back to a source row, so that the band between top
 * and bottom grows or shrinks by scale. The rows above and below the band share one factor, chosen
 * so the result still fills 0..1.
 */
package com.calvinia.muscle.editor.gl.shader.body;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Stretches the horizontal band top..bottom (0..1 of the height) by scale, squeezing the rest to keep the size. */
public class SlimWarp extends GlFilter {
    /**
     * Example with top 0.4, bottom 0.6 and scale 1.5: band 0.2, newBand 0.3, rest 0.7 / 0.8 =
     * 0.875, newTop 0.35. Output y 0.35 reads source 0.4, y 0.65 reads 0.6, and y 0.2 reads 0.2 /
     * 0.875 ≈ 0.229. newBand is capped at 0.999 so the outer rows never reach zero height.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float top;\n"
            + "uniform float bottom;\n"
            + "uniform float scale;\n"
            + "void main() {\n"
            + "    float band = bottom - top;\n"
            + "    float newBand = min(band * scale, 0.999);\n"
            + "    float rest = (1.0 - newBand) / max(1.0 - band, 1e-4);\n"
            + "    float newTop = top * rest;\n"
            + "    float y = textureCoordinate.y;\n"
            + "    float src;\n"
            + "    if (y < newTop) { src = y / rest; }\n"
            + "    else if (y < newTop + newBand) { src = top + (y - newTop) / max(newBand, 1e-4) * band; }\n"
            + "    else { src = bottom + (y - newTop - newBand) / rest; }\n"
            + "    gl_FragColor = texture2D(inputImageTexture, vec2(textureCoordinate.x, src));\n"
            + "}";

    public SlimWarp() {
        super(FRAGMENT);
    }

    /**
     * Top and bottom may arrive in either order; min and max sort them before they reach the
     * shader.
     */
    public void adjust(int texture, float top, float bottom, float scale) {
        setUniform("top", "1f", Math.min(top, bottom));
        setUniform("bottom", "1f", Math.max(top, bottom));
        setUniform("scale", "1f", scale);
        drawTexture(texture);
    }
}
