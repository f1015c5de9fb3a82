/*
 * Combines two mask textures by taking the larger value of each pixel, channel by channel, and
 * draws the result into the bound framebuffer.
 */
package com.calvinia.muscle.editor.gl.effect.face.filter;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Union of two masks (the brighter of the two) drawn into the bound framebuffer. */
public class MaskBlendRenderer extends GlFilter {
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "void main() {\n"
            + "    gl_FragColor = max(texture2D(inputImageTexture, textureCoordinate), texture2D(inputImageTexture2, textureCoordinate));\n"
            + "}";

    public MaskBlendRenderer() {
        super(FRAGMENT);
    }

    /**
     * otherMask is sampled on texture unit 1; for example, pixel values 0.2 and 0.7 give 0.7.
     */
    public void applyMask(int mask, int otherMask) {
        setTextureUniform("inputImageTexture2", otherMask, 1);
        drawTexture(mask);
    }
}
