package com.calvinia.muscle.editor.render.effect.eye;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Soft mask of the two eye areas: discs at the eye centres (0..1 units) with the given radii, fading out. */
public class EyeBlurFilter extends GlFilter {
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform vec2 center1;\n"
            + "uniform vec2 center2;\n"
            + "uniform float radius1;\n"
            + "uniform float radius2;\n"
            + "uniform float aspect;\n"
            + "void main() {\n"
            + "    vec2 uv = textureCoordinate;\n"
            + "    vec2 d1 = (uv - center1) * vec2(aspect, 1.0);\n"
            + "    vec2 d2 = (uv - center2) * vec2(aspect, 1.0);\n"
            + "    float m1 = 1.0 - smoothstep(0.5, 1.0, length(d1) / max(radius1, 1e-4));\n"
            + "    float m2 = 1.0 - smoothstep(0.5, 1.0, length(d2) / max(radius2, 1e-4));\n"
            + "    gl_FragColor = vec4(vec3(max(m1, m2)), 1.0);\n"
            + "}";

    public EyeBlurFilter() {
        super(FRAGMENT);
    }

    /** eyes: x1, y1, x2, y2; radii: r1, r2. */
    public void apply(int width, int height, float[] eyes, float[] radii) {
        setUniform("center1", "2f", eyes[0], eyes[1]);
        setUniform("center2", "2f", eyes[2], eyes[3]);
        setUniform("radius1", "1f", radii[0]);
        setUniform("radius2", "1f", radii[1]);
        setUniform("aspect", "1f", (float) width / Math.max(1, height));
        draw();
    }
}
