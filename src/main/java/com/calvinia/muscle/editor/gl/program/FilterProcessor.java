/*
 * Multiplies every channel of a texture, alpha included, by one factor and draws the result into
 * an offscreen frame that this object owns, returning that frame's texture.
 */
package com.calvinia.muscle.editor.gl.program;

import com.calvinia.muscle.editor.gl.frame.GlOffscreenFrame;
import com.calvinia.muscle.editor.render.shader.FrameRenderer;

// Filter intensity: draws a texture at the given opacity into its own frame.
public class FilterProcessor extends FrameRenderer {

    /**
     * All four channels are scaled, not alpha alone: alpha 0.5 turns (1, 0.8, 0.2, 1) into (0.5,
     * 0.4, 0.1, 0.5).
     */
    private static final String FRAGMENT_SHADER = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float alpha;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate) * alpha;\n"
            + "}";

    private final GlOffscreenFrame frame = new GlOffscreenFrame();

    public FilterProcessor() {
        super(FRAGMENT_SHADER);
    }

    public int applyIntensity(int texture, int width, int height, float alpha) {
        // The frame is bound before the draw so the draw lands in it; the same texture id is
        // returned every time, so each call overwrites the last result.
        frame.setSize(width, height);
        setUniform("alpha", "1f", alpha);
        draw(texture, null, null, true, false);
        frame.unbind();
        return frame.getTextureId();
    }

    @Override
    public void release() {
        super.release();
        frame.release();
    }
}
