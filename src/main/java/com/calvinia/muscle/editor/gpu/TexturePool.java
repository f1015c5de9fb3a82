/*
 * Recycles GL textures so passes can reuse storage of matching size and format instead of creating
 * new textures. When a pooled texture's reference count reaches zero, its deleteTexture override
 * returns it to a free list rather than deleting it. obtain takes a match from that list or makes
 * a new texture, and trim and maxSize bound how many free textures stay alive. After destroy,
 * textures released later are deleted outright.
 */
package com.calvinia.muscle.editor.gpu;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

public class TexturePool {

    /**
     * The newest recycled entries go to the front, while obtain and trim both work from the back,
     * so the oldest free texture is reused or dropped first.
     */
    private final LinkedList<PooledTexture> freeTextures = new LinkedList<>();
    private int maxSize = 100;
    private boolean destroyed = false;

    public TexturePool() {
        new HashSet<>();
    }

    /**
     * Sampling is left out of the key because obtain reapplies it; width comes before height, so
     * 64x32 and 32x64 differ.
     */
    private String buildKey(int target, int level, int internalFormat,
                            int width, int height, int border, int format, int type) {

        return width + "_" + height + "_" + target + "_" + level + "_" + internalFormat
                + "_" + border + "_" + format + "_" + type;
    }

    private void recycle(PooledTexture texture) {
        if (texture == null) {
            throw new RuntimeException("why null?");
        }
        if (destroyed) {
            texture.deleteGlTexture();
        } else {
            freeTextures.addFirst(texture);
            if (freeTextures.size() > maxSize) {
                trim(freeTextures.size() - maxSize);
            }
        }
        // The callback fires once per hand-out and is then cleared, whether the texture was kept
        // or deleted.
        if (texture.recycleCallback != null) {
            texture.recycleCallback.onRecycle(texture);
            texture.recycleCallback = null;
        }
    }

    /**
     * Only free textures are deleted; textures still held go back to the pool when released.
     */
    public void releaseAll() {
        for (PooledTexture pooledTexture : freeTextures) {
            pooledTexture.deleteGlTexture();
        }
        freeTextures.clear();
    }

    public int size() {
        return freeTextures.size();
    }

    public GLTexture obtain(int target, int level, int internalFormat, int width, int height,
                            int border, int format, int type, GLTexture.SamplingParams sampling,
                            RecycleCallback recycleCallback) {

        String key = buildKey(target, level, internalFormat, width, height, border, format, type);
        PooledTexture pooledTexture = null;
        ListIterator<PooledTexture> iterator = freeTextures.listIterator(freeTextures.size());
        while (iterator.hasPrevious()) {
            PooledTexture textureCandidate = iterator.previous();
            if (key.equals(textureCandidate.key)) {
                iterator.remove();
                pooledTexture = textureCandidate;
                break;
            }
        }

        if (pooledTexture == null) {
            pooledTexture = new PooledTexture(target, level, internalFormat, width, height,
                    border, format, type, null);
            pooledTexture.key = key;
        } else {
            // A free entry has count 0, so retain makes it 1 for the new holder.
            pooledTexture.retain();
        }

        // Binding first is required because setSampling writes to whatever texture is bound on
        // target.
        pooledTexture.bind();
        pooledTexture.setSampling(sampling);
        pooledTexture.recycleCallback = recycleCallback;
        return pooledTexture;
    }

    public void release(GLTexture texture) {
        texture.release();
    }

    public void destroy() {
        releaseAll();
        destroyed = true;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Removes up to trimTo of the oldest entries; with 5 free, trim(8) removes 5.
     */
    public void trim(int trimTo) {
        int loop = Math.min(trimTo, freeTextures.size());

        for (int i = 0; i < loop; i++) {
            PooledTexture texture = freeTextures.removeLast();
            texture.deleteGlTexture();
        }
    }

    interface RecycleCallback {
        void onRecycle(GLTexture texture);
    }

    protected class PooledTexture extends GLTexture {
        private String key;
        private RecycleCallback recycleCallback;

        public PooledTexture(int target, int level, int internalFormat, int width, int height,
                             int border, int format, int type, Buffer pixels) {
            super(target, level, internalFormat, width, height, border, format, type, pixels);
        }

        /**
         * Frees the GL texture directly, skipping the deleteTexture override that would recycle it
         * again.
         */
        private void deleteGlTexture() {
            GLES20.glDeleteTextures(1, new int[] { getTextureId(), }, 0);
        }

        // Returns the texture to the pool instead of deleting it
        @Override
        protected void deleteTexture() {
            TexturePool.this.recycle(this);
        }
    }
}
