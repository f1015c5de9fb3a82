/*
 * Stretches a sub-rectangle of the input over the whole output by linear interpolation of the
 * texture coordinates.
 */
package com.calvinia.muscle.editor.render.effect.face.shader;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Crops the face rect (0..1 image units, left/bottom/right/top) of an image to the whole target. */
public class WarpTransform extends GlFilter {
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform sampler2D inputImageTexture3;\n"
            + "uniform sampler2D inputImageTexture4;\n"
            + "uniform vec4 rect;\n"
            + "void main() {\n"
            + "    vec2 uv = vec2(mix(rect.x, rect.z, textureCoordinate.x), mix(rect.w, rect.y, textureCoordinate.y));\n"
            + "    gl_FragColor = texture2D(inputImageTexture, uv);\n"
            + "}";

    public WarpTransform() {
        super(FRAGMENT);
    }

    /**
     * The default maps every coordinate to itself.
     */
    private float[] rect = {0f, 1f, 1f, 0f};

    public void setRect(float[] rect) {
        this.rect = rect;
    }

    public void apply(int texture) {
        setUniform("rect", "4f", rect);
        drawTexture(texture);
    }
}
