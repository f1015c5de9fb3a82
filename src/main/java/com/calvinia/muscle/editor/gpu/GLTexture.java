/*
 * Holds one GL texture id together with the parameters it was created with, and counts references
 * so the GL texture is deleted only when the last holder releases it. Two constructors generate a
 * new id and upload storage, from a raw buffer or a Bitmap, then apply linear sampling; the third
 * only wraps an existing id. retain and release move the count, and deleteTexture is the step a
 * subclass can override to keep the texture instead of freeing it. Sampling parameters act on
 * whichever texture is bound to the target, so this texture must be bound before setSampling.
 */
package com.calvinia.muscle.editor.gpu;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.util.Objects;

public class GLTexture {
    private final int textureId;
    private final int width;
    private final int height;
    private final int internalFormat;
    private final int format;
    private final int type;
    private final int target;
    private final int level;
    private final int border;
    /**
     * Null for wrapped textures, which never call setSampling; getSampling then reports LINEAR.
     */
    private SamplingParams sampling;

    /**
     * Starts at 1 in each constructor, so the creator owns the first reference and must release it
     * once.
     */
    protected int refCount;

    public GLTexture(
            int target, int level, int internalFormat, int width, int height,
            int border, int format, int type, Buffer pixels) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        this.width = width;
        this.height = height;
        this.internalFormat = internalFormat;
        this.format = format;
        this.type = type;
        this.target = target;
        this.level = level;
        this.border = border;
        // Bound before the upload and before setSampling, since both act on the texture currently
        // bound to target.
        GLES20.glBindTexture(target, textureId);

        // A null pixels buffer allocates storage without filling it.
        GLES20.glTexImage2D(
                target, level, internalFormat, width, height, border, format, type, pixels);

        setSampling(SamplingParams.LINEAR);
        refCount = 1;
    }

    public GLTexture(Bitmap bitmap) {

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];

        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.internalFormat = GLUtils.getInternalFormat(bitmap);
        // GLES 2 requires format to equal internalformat, so the bitmap's format serves for both.
        this.format = this.internalFormat;
        this.type = GLUtils.getType(bitmap);
        this.target = GLES20.GL_TEXTURE_2D;
        this.level = 0;
        this.border = 0;

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(target, level, internalFormat, bitmap, type, border);

        setSampling(SamplingParams.LINEAR);

        refCount = 1;
    }

    /**
     * Wraps an existing 2D RGBA unsigned-byte texture id of the given size; no GL call is made and
     * the count starts at 1.
     */
    public static GLTexture createTexture(int textureId, int width, int height) {
        return new GLTexture(textureId, GLES20.GL_TEXTURE_2D, 0,
                GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
    }

    // Wraps an existing texture id without creating or uploading anything
    public GLTexture(int textureId, int target, int level, int internalFormat,
                     int width, int height, int border, int format, int type) {
        this.textureId = textureId;
        this.width = width;
        this.height = height;
        this.internalFormat = internalFormat;
        this.format = format;
        this.type = type;
        this.target = target;
        this.level = level;
        this.border = border;
        refCount = 1;
    }

    public void bind() {
        GLES20.glBindTexture(target, textureId);
    }

    protected void deleteTexture() {
        GLES20.glDeleteTextures(1, new int[] { textureId, }, 0);
    }

    public int getHeight() {
        return height;
    }

    public SamplingParams getSampling() {
        return sampling == null ? GLTexture.SamplingParams.LINEAR : sampling;
    }

    public int getRefCount() {
        return refCount;
    }

    public int getTarget() {
        return target;
    }

    public int getId() {
        return getTextureId();
    }

    public GLTexture markUsed() {
        return retain();
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Each release undoes one retain or the initial reference, and only at exactly 0 does
     * deleteTexture run: created (1), retain (2), release (1), release (0) deletes. A further
     * release goes to -1 and never deletes again.
     */
    public void release() {
        refCount--;
        if (refCount == 0) {
            deleteTexture();
        }
    }

    /**
     * Returns this so a call can be chained, as markUsed does.
     */
    public GLTexture retain() {
        refCount++;
        return this;
    }

    /**
     * Null falls back to LINEAR. The four parameters are written to the texture bound on target,
     * which is this one only if the caller has bound it.
     */
    public void setSampling(SamplingParams sampling) {
        if (sampling == null) {
            sampling = GLTexture.SamplingParams.LINEAR;
        }
        this.sampling = sampling;
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, sampling.minFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, sampling.magFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, sampling.wrapS);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, sampling.wrapT);
    }

    /**
     * Equality and hash use only the texture id, so two wrappers of one id are equal whatever
     * their sizes or counts.
     */
    @Override
    public int hashCode() {
        return Objects.hash(textureId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o instanceof GLTexture) {
            GLTexture other = (GLTexture) o;
            return textureId == other.textureId;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "GLTexture{"
                + "texture=" + textureId + ", width=" + width + ", height=" + height + ", internalformat=" + internalFormat
                + ", format=" + format + ", type=" + type
                + ", target=" + target
                + ", level=" + level
                + ", border=" + border
                + '}';
    }

    /**
     * Immutable min and mag filters plus S and T wrap modes, applied together; LINEAR and NEAREST
     * both clamp to edge.
     */
    public static class SamplingParams {
        public final int minFilter;
        public final int magFilter;
        public final int wrapS;
        public final int wrapT;

        public static final SamplingParams LINEAR = of(GLES20.GL_LINEAR,
                GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);

        public static SamplingParams of(int minFilter,
                                        int magFilter,
                                        int wrapS,
                                        int wrapT) {
            return new SamplingParams(minFilter, magFilter, wrapS, wrapT);
        }

        public SamplingParams(int minFilter,
                              int magFilter,
                              int wrapS,
                              int wrapT) {
            this.minFilter = minFilter;
            this.magFilter = magFilter;
            this.wrapS = wrapS;
            this.wrapT = wrapT;
        }

        public static final GLTexture.SamplingParams NEAREST = of(GLES20.GL_NEAREST,
                GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
    }
}
