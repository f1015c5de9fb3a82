package com.calvinia.muscle.editor.gl.util;

import com.calvinia.muscle.editor.gl.frame.GlOffscreenFrame;

/** An offscreen frame bound with bind(width, height) and read with getTextureId() after unbind(). */
public class FrameBuffer {
    private final GlOffscreenFrame frame = new GlOffscreenFrame();

    public void bind(int width, int height) {
        frame.setSize(width, height);
    }

    public void unbind() {
        frame.unbind();
    }

    public int getTextureId() {
        return frame.getTextureId();
    }

    public void destroy() {
        frame.release();
    }

    public void deleteFrameBuffer() {
        destroy();
    }
}
