/*
 * Hands out render-target textures from a pool capped at 50 free entries and renders into them
 * through a single shared framebuffer. Each texture handed out has its id recorded. trimPool
 * compares that record with the pool's free count to shed a share of the unused textures, and
 * clearTextureIds starts a new record.
 */
package com.calvinia.muscle.editor.gpu;

import android.opengl.GLES20;

import java.util.HashSet;

public class RenderPipeline {
    private final HashSet<Integer> textureIds = new HashSet<>();
    private final TexturePool texturePool = new TexturePool();
    private final Framebuffer framebuffer;
    public RenderPipeline() {
        texturePool.setMaxSize(50);
        framebuffer = new Framebuffer();
    }

    /**
     * Attaches target as color attachment 0, which also binds the framebuffer, and sizes the
     * viewport to the texture.
     */
    public Framebuffer bindTarget(GLTexture target) {
        framebuffer.attachTexture(target);
        GLES20.glViewport(0, 0, target.getWidth(), target.getHeight());

        return framebuffer;
    }

    public Framebuffer bindFramebuffer(GLTexture target) {
        return bindTarget(target);
    }

    public GLTexture obtain(int width, int height) {
        return createTexture(width, height);
    }

    public void clearTextureIds() {
        textureIds.clear();
    }

    public GLTexture createTexture(int width, int height) {
        return createTextureRaw(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
    }
    public GLTexture createTextureRaw(
            int target, int level, int internalFormat, int width, int height, int border, int format, int type) {

        return createTextureWithSampling(
                target, level, internalFormat, width, height, border, format, type, GLTexture.SamplingParams.LINEAR);
    }

    public GLTexture createTextureWithSampling(
            int target, int level, int internalFormat, int width, int height, int border, int format, int type, GLTexture.SamplingParams sampling) {
        RenderPipeline pipeline = this;
        GLTexture r =
                texturePool.obtain(
                target, level, internalFormat, width, height, border, format, type, sampling,
                texture -> pipeline.onTextureRecycled(texture));
        // A set, so a pooled texture that is reused many times counts once.
        textureIds.add(r.getTextureId());
        return r;
    }

    private void onTextureRecycled(GLTexture texture) {
    }

    public void recycleTexture(GLTexture texture) {
        texturePool.release(texture);
    }

    public void releaseAll() {
        texturePool.releaseAll();
    }

    /**
     * Trims when fewer distinct ids were handed out than textures sit free, removing the smaller
     * of the excess and 10% of the free count. With 30 free and 10 ids it trims min(20, 3.0) = 3.
     * With 5 free and 0 ids it gets 0.5, which is cast to 0, so nothing is trimmed.
     */
    public void trimPool() {
        if (textureIds.size() < texturePool.size()) {

            int trimCount = (int) Math.min(texturePool.size() - textureIds.size(), texturePool.size() * 0.1f);
            texturePool.trim(trimCount);
        }
    }

    public void destroy() {
        framebuffer.delete();

        texturePool.destroy();

    }

    public void unbindFramebuffer() {
        framebuffer.unbind();
    }
}
