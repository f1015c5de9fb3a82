/*
 * Multiplies an image by the alpha of a mask texture, or takes the per-channel maximum of a mask
 * and a stroke, in one shader whose unite uniform picks the path. Every call sets unite and
 * maskMatrix before drawing, so no setting from an earlier call carries into the next. The apply
 * variants only forward to mask or draw.
 */
package com.calvinia.muscle.editor.gl.filter.blend;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.render.filter.GlFilter;

/**
 * Draws an image with its alpha multiplied by a mask's alpha (the mask may be placed by a matrix), or adds a
 * painted stroke to a mask (draw / applyWithFlags / applyEdgeMask: the union of the two).
 */
public class MaskFilter extends GlFilter {
    /**
     * The mask path maps the texture coordinate to -1..1, applies maskMatrix and maps back. With a
     * matrix scaling by 2, coordinate 0.8 lands at 1.1, outside the mask, so that pixel gets alpha
     * 0. All four channels are scaled by the mask alpha.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform mat4 maskMatrix;\n"
            + "uniform int unite;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    if (unite == 1) { gl_FragColor = max(c, texture2D(inputImageTexture2, textureCoordinate)); return; }\n"
            + "    vec2 m = (maskMatrix * vec4(textureCoordinate * 2.0 - 1.0, 0.0, 1.0)).xy * 0.5 + 0.5;\n"
            + "    float a = (m.x < 0.0 || m.x > 1.0 || m.y < 0.0 || m.y > 1.0) ? 0.0 : texture2D(inputImageTexture2, m).a;\n"
            + "    gl_FragColor = c * a;\n"
            + "}";

    public MaskFilter() {
        super(FRAGMENT);
    }

    public void mask(int texture, int mask, float[] matrix) {
        setUniform("unite", "1i", 0);
        setUniform("maskMatrix", "mat4", matrix == null ? GlUtils.IDENTITY_MATRIX : matrix);
        setTextureUniform("inputImageTexture2", mask, 1);
        drawTexture(texture);
    }

    public void apply(int texture, int mask) {
        mask(texture, mask, null);
    }

    public void applyMask(int texture, int mask) {
        mask(texture, mask, null);
    }

    public void applyTransform(int texture, int mask, float[] matrix) {
        mask(texture, mask, matrix);
    }

    public void applyWithMatrix(int texture, int mask, float[] matrix) {
        mask(texture, mask, matrix);
    }

    /** The mask with the stroke added, into the bound framebuffer (cleared first when clear is set). */
    public void draw(int mask, int stroke, boolean clear, boolean unite) {
        // Clears to transparent black, so any part the drawn mask does not cover stays empty.
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        // With unite false the shader takes the masking path with the identity matrix, which
        // multiplies the mask by the stroke alpha.
        setUniform("unite", "1i", unite ? 1 : 0);
        setUniform("maskMatrix", "mat4", GlUtils.IDENTITY_MATRIX);
        setTextureUniform("inputImageTexture2", stroke, 1);
        drawTexture(mask);
    }

    public void applyWithFlags(int mask, int stroke, boolean clear, boolean unite) {
        draw(mask, stroke, clear, unite);
    }

    public void applyEdgeMask(int mask, int stroke, boolean clear, boolean unite) {
        draw(mask, stroke, clear, unite);
    }
}
