/*
 * Runs the shared tone pass with full neighbour blur, so each pixel becomes the average of its
 * four direct neighbours, and returns what its own offscreen frame captures after the draw.
 */
package com.calvinia.muscle.editor.render.effect.lumbar;

import com.calvinia.muscle.editor.gl.frame.GlOffscreenFrame;
import com.calvinia.muscle.editor.render.effect.tone.ToneFilter;

import java.nio.FloatBuffer;

/** Blurred copy of the image (reference for the detail boost), drawn into its own frame. */
public class LumbarTone extends ToneFilter {
    private final GlOffscreenFrame frame = new GlOffscreenFrame();

    public LumbarTone() {
        blur = 1f;
    }

    public int renderMask(int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // Sized from setSize, 1 by 1 until that is called.
        frame.setSize(width, height);
        setVertexBuffer(vertexBuffer);
        setTextureBuffer(textureBuffer);
        apply(texture);
        return frame.capture();
    }

    @Override
    public void release() {
        frame.release();
        super.release();
    }
}
