/*
 * Replaces the low-frequency layer soft0 of the face with soft1 (face - soft0 + soft1, clamped).
 * It then blends that result into the face by the red channel of the mask and keeps the face's
 * alpha.
 */
package com.calvinia.muscle.editor.render.effect.face.shader;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Evens the face: its detail over the soft blur, where the face mask is set. */
public class BlendCompositor extends GlFilter {
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform sampler2D inputImageTexture3;\n"
            + "uniform sampler2D inputImageTexture4;\n"
            + "void main() {\n"
            + "    vec4 face = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 soft0 = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    vec4 soft1 = texture2D(inputImageTexture3, textureCoordinate);\n"
            + "    float m = texture2D(inputImageTexture4, textureCoordinate).r;\n"
            + "    vec3 even = clamp(face.rgb - soft0.rgb + soft1.rgb, 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(mix(face.rgb, even, m), face.a);\n"
            + "}";

    public BlendCompositor() {
        super(FRAGMENT);
    }

    public void apply(int face, int soft0, int soft1, int mask) {
        // Units 1 to 3 must be bound before drawTexture, which binds the face to unit 0, draws,
        // and then unbinds every unit used.
        setTextureUniform("inputImageTexture2", soft0, 1);
        setTextureUniform("inputImageTexture3", soft1, 2);
        setTextureUniform("inputImageTexture4", mask, 3);
        drawTexture(face);
    }
}
