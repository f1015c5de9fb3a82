/*
 * Draws a base texture with an overlay composited over it into the bound framebuffer through the
 * GlFilter pipeline. The two setters only store flags; blend turns them into the premultiplied and
 * keepAlpha uniforms on every call, so a change takes effect on the next blend.
 */
package com.calvinia.muscle.editor.gl.effect.blend;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Composites an image with alpha over a base image (premultiplied or straight alpha). */
public class BlendRenderer extends GlFilter {
    /**
     * With premultiplied set, the overlay colour is added to the base scaled by one minus overlay
     * alpha; otherwise the two are mixed by overlay alpha, so base 1.0, overlay 0.0 and alpha 0.25
     * give 0.75. Without keepAlpha the output is fully opaque.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform float premultiplied;\n"
            + "uniform float keepAlpha;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 over = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    vec3 rgb = premultiplied > 0.5 ? over.rgb + base.rgb * (1.0 - over.a) : mix(base.rgb, over.rgb, over.a);\n"
            + "    float a = keepAlpha > 0.5 ? over.a + base.a * (1.0 - over.a) : 1.0;\n"
            + "    gl_FragColor = vec4(rgb, a);\n"
            + "}";

    private boolean premultiplied = true;
    private boolean alphaEnabled;

    public BlendRenderer() {
        super(FRAGMENT);
    }

    public void setPremultiplied(boolean premultiplied) {
        this.premultiplied = premultiplied;
    }

    public void setAlphaEnabled(boolean alphaEnabled) {
        this.alphaEnabled = alphaEnabled;
    }

    public void blend(int base, int overlay, float[] vertexMatrix, float[] textureMatrix) {
        setMatrices(vertexMatrix, textureMatrix);
        setUniform("premultiplied", "1f", premultiplied ? 1f : 0f);
        setUniform("keepAlpha", "1f", alphaEnabled ? 1f : 0f);
        // The overlay goes on texture unit 1, and the base goes through drawTexture.
        setTextureUniform("inputImageTexture2", overlay, 1);
        drawTexture(base);
    }
}
