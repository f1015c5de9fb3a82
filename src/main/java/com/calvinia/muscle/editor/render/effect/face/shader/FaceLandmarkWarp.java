/*
 * Places a set of face-sized textures back into full-image coordinates. Each target pixel is
 * mapped into the rect given by center and size, and pixels outside it become fully transparent.
 * Inside it, the face is blended with a detail-adjusted blurred layer and premultiplied by the
 * mask, which also becomes the alpha.
 */
package com.calvinia.muscle.editor.render.effect.face.shader;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Puts the evened face (with its blurred detail layers) back at the face rect of the full image, clear elsewhere. */
public class FaceLandmarkWarp extends GlFilter {
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform sampler2D inputImageTexture3;\n"
            + "uniform sampler2D inputImageTexture4;\n"
            + "uniform vec2 center;\n"
            + "uniform vec2 size;\n"
            + "void main() {\n"
            + "    vec2 uv = (textureCoordinate - center) / size + 0.5;\n"
            + "    if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) { gl_FragColor = vec4(0.0); return; }\n"
            + "    vec4 face = texture2D(inputImageTexture, uv);\n"
            + "    vec4 b1 = texture2D(inputImageTexture2, uv);\n"
            + "    vec4 b2 = texture2D(inputImageTexture3, uv);\n"
            + "    float m = texture2D(inputImageTexture4, uv).r;\n"
            + "    vec3 c = clamp(b1.rgb + (face.rgb - b2.rgb) * 0.5, 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(mix(face.rgb, c, 0.5) * m, m);\n"
            + "}";

    public FaceLandmarkWarp() {
        super(FRAGMENT);
    }

    /**
     * The defaults map the target one to one onto the face textures.
     */
    private float[] center = {0.5f, 0.5f};
    private float[] size = {1f, 1f};

    public void setCenter(float[] center) {
        this.center = center;
    }

    public void setSize(float[] size) {
        this.size = size;
    }

    public void apply(int face, int blurred1, int blurred2, int mask) {
        setUniform("center", "2f", center);
        setUniform("size", "2f", size);
        setTextureUniform("inputImageTexture2", blurred1, 1);
        setTextureUniform("inputImageTexture3", blurred2, 2);
        setTextureUniform("inputImageTexture4", mask, 3);
        drawTexture(face);
    }
}
