/*
 * Wraps one GL framebuffer with an RGBA colour texture of the same size. setSize creates or
 * recreates both objects and binds the frame, drawing then goes into it, and unbind or capture
 * switches back to the framebuffer that was bound before and leaves the texture ready to be
 * sampled. Every call needs a current GL context on the calling thread.
 */
package com.calvinia.muscle.editor.gl.frame;

import android.opengl.GLES20;

/** A framebuffer with its own colour texture, for drawing off screen. */
public class GlOffscreenFrame {
    public int width;
    public int height;
    private int framebuffer;
    private int texture;
    /**
     * Holds the framebuffer binding that bind() found; there is only one slot, so bind/unbind
     * pairs on the same frame cannot nest.
     */
    private final int[] previous = new int[1];

    /** Makes the frame width x height (reallocating when the size changes) and binds it. */
    public void setSize(int width, int height) {
        // A released frame (framebuffer 0) or a new size rebuilds both objects; the same size
        // keeps them and only binds. Example: 720x1280 then 720x1280 reuses, then 1080x1920
        // deletes both and reallocates.
        if (framebuffer == 0 || width != this.width || height != this.height) {
            release();
            this.width = width;
            this.height = height;
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Null data allocates width x height RGBA bytes of storage without filling it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texture, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        // On the rebuild path the binding is 0 here, after the unbind just above, so bind()
        // records 0 as the framebuffer to return to.
        bind();
    }

    public void bind() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, width, height);
    }

    public void unbind() {
        // If this frame was already bound when bind() ran, returning to it would keep drawing into
        // the frame, so 0 is bound instead.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0] == framebuffer ? 0 : previous[0]);
    }

    /** Ends drawing into the frame; returns its texture. */
    public int capture() {
        unbind();
        return texture;
    }

    public int getTexture() {
        return texture;
    }

    public int getTextureId() {
        return texture;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Width and height are kept, but with framebuffer 0 the next setSize rebuilds whatever size it
     * is given.
     */
    public void release() {
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = 0;
        }
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            texture = 0;
        }
    }
}
