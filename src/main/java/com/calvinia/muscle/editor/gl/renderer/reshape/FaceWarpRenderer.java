/*
 * Draws an image displaced by a per-pixel offset map into the bound framebuffer, then mixes an
 * overlay image over it by the overlay's own alpha.
 */
package com.calvinia.muscle.editor.gl.renderer.reshape;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Applies a reshape displacement map (see FaceReshapeModel) to an image, with an overlay image composited over it. */
public class FaceWarpRenderer extends GlFilter {
    /**
     * The mask's red and green bytes decode as in FaceReshapeModel: 128 gives 0, 255 gives +0.25
     * and 0 gives about -0.25 of the texture. The image is sampled at the coordinate plus that
     * offset, and the output alpha is the larger of the image and overlay alphas.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform sampler2D overlayTexture;\n"
            + "void main() {\n"
            + "    vec4 m = texture2D(maskTexture, textureCoordinate);\n"
            + "    vec2 d = (m.rg * 255.0 - 128.0) / 127.0 * 0.25;\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate + d);\n"
            + "    vec4 o = texture2D(overlayTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(mix(c.rgb, o.rgb, o.a), max(c.a, o.a));\n"
            + "}";

    public FaceWarpRenderer() {
        super(FRAGMENT);
    }

    /**
     * Width and height only set the viewport; all sampling is in 0..1 coordinates, so the mask and
     * overlay need not match the output size.
     */
    public void render(int texture, int mask, int overlay, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        setTextureUniform("maskTexture", mask, 1);
        setTextureUniform("overlayTexture", overlay, 2);
        drawTexture(texture);
    }
}
