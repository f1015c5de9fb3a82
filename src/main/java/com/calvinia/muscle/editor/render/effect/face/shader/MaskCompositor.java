/*
 * Keeps the face's fine detail (face minus its blurred copy) and adds it to the blurred reference,
 * so the broad tone comes from the reference. The sum is clamped to 0..1, and the face's alpha is
 * kept.
 */
package com.calvinia.muscle.editor.render.effect.face.shader;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Frequency swap: the detail of the face (face minus its blur) over the blurred tone of the reference. */
public class MaskCompositor extends GlFilter {
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform sampler2D inputImageTexture3;\n"
            + "uniform sampler2D inputImageTexture4;\n"
            + "void main() {\n"
            + "    vec4 face = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 faceBlur = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    vec4 ref = texture2D(inputImageTexture3, textureCoordinate);\n"
            + "    gl_FragColor = vec4(clamp(face.rgb - faceBlur.rgb + ref.rgb, 0.0, 1.0), face.a);\n"
            + "}";

    public MaskCompositor() {
        super(FRAGMENT);
    }

    public void apply(int face, int faceBlurred, int referenceBlurred) {
        // Bound before drawTexture, because its draw unbinds every unit afterwards.
        setTextureUniform("inputImageTexture2", faceBlurred, 1);
        setTextureUniform("inputImageTexture3", referenceBlurred, 2);
        drawTexture(face);
    }
}
