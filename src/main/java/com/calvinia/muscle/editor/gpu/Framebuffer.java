/*
 * Wraps one GL framebuffer object so callers can render into a texture and then return to whatever
 * framebuffer was bound before. bind saves the current binding before switching, attaching a
 * texture binds first, and unbind goes back to the saved binding.
 */
package com.calvinia.muscle.editor.gpu;

import android.opengl.GLES20;

public class Framebuffer {
    private final int id;
    private final int[] previousFramebuffer = new int[1];

    public Framebuffer() {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);

        id = ids[0];
    }

    public void bind() {
        // Recorded here so unbind can return to this binding.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFramebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id);
    }

    public void attachTexture(GLTexture texture) {
        attachTextureTo(texture, GLES20.GL_COLOR_ATTACHMENT0);
    }

    public void attachTextureTo(GLTexture texture, int attachment) {
        bind();
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, attachment,
                texture.getTarget(), texture.getTextureId(), 0);
    }

    public void delete() {
        GLES20.glDeleteFramebuffers(1, new int[] { id }, 0);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer[0]);
    }
}
