/*
 * Blends a face layer over the image: the layer's colour is divided by its alpha and mixed in with
 * weight alpha times strength, while the image keeps its own alpha.
 */
package com.calvinia.muscle.editor.render.effect.face.shader;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Mixes the processed face layer (premultiplied by its coverage) over the image by strength. */
public class FaceBlend extends GlFilter {
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform sampler2D inputImageTexture3;\n"
            + "uniform sampler2D inputImageTexture4;\n"
            + "uniform float strength;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 f = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    vec3 face = f.a > 0.0 ? f.rgb / f.a : c.rgb;\n"
            + "    gl_FragColor = vec4(mix(c.rgb, face, f.a * strength), c.a);\n"
            + "}";

    public FaceBlend() {
        super(FRAGMENT);
    }

    public void apply(int texture, int face, float strength) {
        setUniform("strength", "1f", strength);
        setTextureUniform("inputImageTexture2", face, 1);
        drawTexture(texture);
    }
}
