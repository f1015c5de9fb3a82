package com.calvinia.muscle.editor.gl.frame;

/**
 * A ring of offscreen frames: setSize/begin binds the next frame, acquire/end unbinds it and gives its texture,
 * which stays valid until the ring comes round to that frame again.
 */
public class FrameBufferPool {
    private final GlOffscreenFrame[] frames;
    private int next;
    private GlOffscreenFrame current;

    public FrameBufferPool(int count) {
        // There is always at least one frame, so a count of 0 or below still works.
        frames = new GlOffscreenFrame[Math.max(1, count)];
    }

    public void setSize(int width, int height) {
        // Frames are created on first use and kept until release.
        if (frames[next] == null) {
            frames[next] = new GlOffscreenFrame();
        }
        current = frames[next];
        // The ring advances on each setSize, so with n frames a returned texture is overwritten by
        // the n-th later setSize.
        next = (next + 1) % frames.length;
        current.setSize(width, height);
    }

    public int acquire() {
        // Returns 0 when no frame has been begun since construction or release.
        return current == null ? 0 : current.capture();
    }

    public void begin(int width, int height) {
        setSize(width, height);
    }

    public int end() {
        return acquire();
    }

    public void release() {
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null) {
                frames[i].release();
                frames[i] = null;
            }
        }
        current = null;
        next = 0;
    }
}
