/*
 * Runs three GPU stages in order: BodyShaper into a reduced target, then SkinSmoothFilter and
 * SkinDetailFilter at full size, each reading the previous stage's output. The reduced size and
 * both filters' strength come from one value set by setStrength, and textures come from the
 * RenderPipeline given to setTexturePool, so both setters must run before process. process returns
 * a new texture the caller owns, and release nulls each filter after freeing it.
 */
package com.calvinia.muscle.editor.effect.face;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.render.effect.skin.SkinDetailFilter;
import com.calvinia.muscle.editor.render.effect.skin.SkinSmoothFilter;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

public class SkinFilterChain {

    private SkinSmoothFilter skinSmoothFilter;
    private SkinDetailFilter skinDetailFilter;
    private BodyShaper bodyShaper;
    private float strength;
    private RenderPipeline texturePool;

    public SkinFilterChain() {
        if (skinSmoothFilter == null) {
            skinSmoothFilter = new SkinSmoothFilter();
        }
        if (skinDetailFilter == null) {
            skinDetailFilter = new SkinDetailFilter();
        }
        if(bodyShaper == null){
            bodyShaper = new BodyShaper();
        }
    }

    public GLTexture process(GLTexture input, int width, int height) {
        // Shrinks by strength, which setStrength clamps to at least 1: 1080x1920 at strength 2
        // gives 540x960, and strength 1 keeps full size.
        GLTexture target0 = texturePool.createTexture((int) (width / strength), (int) (height / strength));
        texturePool.bindTarget(target0);
        // Cleared to transparent black first, since a pooled texture can still hold earlier
        // contents.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        bodyShaper.shape(input.getTextureId(), null, null);

        texturePool.unbindFramebuffer();

        GLTexture target1 = texturePool.createTexture( width, height);
        texturePool.bindTarget(target1);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        skinSmoothFilter.setSize(width, height);
        skinSmoothFilter.apply(target0.getTextureId());
        texturePool.unbindFramebuffer();
        // Each intermediate is recycled right after the next stage reads it, so only target2
        // leaves the method.
        texturePool.recycleTexture(target0);

        GLTexture target2 = texturePool.createTexture( width, height);
        texturePool.bindTarget(target2);
        skinDetailFilter.setSize(width, height);
        skinDetailFilter.apply(target1.getTextureId());
        texturePool.unbindFramebuffer();
        texturePool.recycleTexture(target1);

        return target2;
    }

    public void release() {
        if(bodyShaper != null){
            bodyShaper.release();
            bodyShaper = null;
        }

        if (skinSmoothFilter != null) {
            skinSmoothFilter.release();
            skinSmoothFilter = null;
        }
        if (skinDetailFilter != null) {
            skinDetailFilter.release();
            skinDetailFilter = null;
        }
    }

    public void setTexturePool(RenderPipeline texturePool) {
        this.texturePool = texturePool;
    }

    public void setStrength(float strength) {
        // Values below 1, including 0 and negatives, become 1; the clamped value also goes to both
        // skin filters.
        this.strength = Math.max(strength, 1.0f);
        if (skinSmoothFilter != null) {
            skinSmoothFilter.setStrength(this.strength);
        }
        if (skinDetailFilter != null) {
            skinDetailFilter.setStrength(this.strength);
        }
    }
}
