/*
 * Recolours the skin of one portrait. setPortraitId queues a task that creates the skin renderer,
 * reuses or registers a shared BodyShaper in the pipeline context, takes the FBO pool, and drops
 * the cached skin texture when the id changes. process looks up the round skin info and loads the
 * portrait's skin image once into a pooled texture. It then sets the renderer's mode and intensity
 * from the info, lets the renderer produce the output, and releases the input. release frees the
 * shared BodyShaper only if this filter registered it.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import com.calvinia.muscle.editor.bean.Portrait;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.effect.face.SkinSmoothRenderer;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundSkinInfo;

public class SkinSmoothFilter extends WarpFilterBase {

    private SkinSmoothRenderer skinRenderer;   // 皮肤渲染器
    private BodyShaper blendRenderer;      // 混合渲染器
    private RenderPipeline framebufferPool;              // FBO池

    /**
     * Kept until the portrait id changes or release() runs, so the image is decoded once per
     * portrait.
     */
    private GLTexture skinTexture;         // 缓存的皮肤纹理

    /**
     * -1 means no portrait is selected, and process passes the input through.
     */
    private int portraitId = -1;

    public SkinSmoothFilter(PipelineContext context) {
        super(context);
    }

    @Override
    public GLTexture process(GLTexture inputTexture, int width, int height) {
        inputTexture.markUsed();
        if (portraitId < 0) {
            return inputTexture;
        }
        RoundSkinInfo info = RoundPool.getInstance().getRoundSkinInfo(portraitId);
        if (null == info || info.invalid()) {
            return inputTexture;
        }

        GLTexture skinTexture = loadSkinTexture();
        // A null result means the image could not be loaded. Nothing is cached, so loading is
        // tried again on the next frame.
        if (skinTexture == null || skinTexture.getId() < 0) {
            return inputTexture;
        }

        // Both tone modes share one scale where 0.5 is the value at zero intensity. Blacken with
        // intensity 0.4 gives 0.3, whiten gives 0.7, and full intensity reaches 0 or 1.
        if (info.isBlacken()) {
            skinRenderer.setMode(SkinSmoothRenderer.SkinMode.MODE_SKIN_WB);
            float level = 0.5f - info.intensity * 0.5f;
            skinRenderer.setIntensity(level);
        } else if (info.isWhiten()) {
            skinRenderer.setMode(SkinSmoothRenderer.SkinMode.MODE_SKIN_WB);
            float level = 0.5f + info.intensity * 0.5f;
            skinRenderer.setIntensity(level);
        } else {
            skinRenderer.setMode(SkinSmoothRenderer.SkinMode.MODE_SKIN_COLOR);
            skinRenderer.setIntensity(info.intensity);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            skinRenderer.setColor(Color.parseColor(info.colorString));
        }
        skinRenderer.setSkinTexture(skinTexture.getId());

        skinRenderer.setFramebufferPool(framebufferPool);
        GLTexture outputTexture = skinRenderer.process(inputTexture, width, height);
        // The renderer returns a new texture, so the input is released here.
        inputTexture.release();

        return outputTexture;
    }

    private void ensureRenderers() {
        // The early return makes repeated setPortraitId calls reuse the existing renderers.
        if (skinRenderer != null) return;

        skinRenderer = new SkinSmoothRenderer();
        skinRenderer.setModes(SkinSmoothRenderer.SkinMode.MODE_SKIN_COLOR, SkinSmoothRenderer.SkinMode.MODE_SKIN_WB);
        skinRenderer.setPassCount(1);

        // An existing BodyShaper in the context is reused. Otherwise a new one is registered with
        // this filter as its owner, which release checks.
        blendRenderer = pipelineContext.findByClass(BodyShaper.class);
        if (blendRenderer == null) {
            blendRenderer = new BodyShaper();
            pipelineContext.putAdapter(blendRenderer, this);
        }

        framebufferPool = pipelineContext.getFboManager();
    }

    private GLTexture loadSkinTexture() {
        if (skinTexture != null) {
            return skinTexture;
        }
        // 加载皮肤图片
        Portrait portrait = FaceInfoCache.getInstance().getPortrait(portraitId);
        if (portrait == null || TextUtils.isEmpty(portrait.skinPath)) {
            return null;
        }

        // The bitmap is uploaded and then recycled right away; only the GL texture is kept.
        Bitmap originalBitmap = BitmapFactory.decodeFile(portrait.skinPath);
        if (originalBitmap == null) return null;

        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        // 创建原始纹理
        int originalTextureId = GlUtils.loadTexture(originalBitmap);
        if (!originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }

        // 绘制生成皮肤纹理
        skinTexture = framebufferPool.obtain(width, height);
        framebufferPool.bindFramebuffer(skinTexture);

        blendRenderer.draw(originalTextureId, null, GlUtils.FLIPPED_TEX_COORDS);

        framebufferPool.unbindFramebuffer();

        // 清理原始纹理
        GlUtils.deleteTexture(originalTextureId);
        return skinTexture;
    }

    @Override
    public void release() {
        super.release();

        if (skinRenderer != null) {
            skinRenderer.release();
            skinRenderer = null;
        }

        // Only the filter that registered the shared BodyShaper removes and frees it, so another
        // owner's instance stays alive.
        if (blendRenderer != null && pipelineContext.getAdapter(blendRenderer) == this) {
            pipelineContext.removeAdapter(blendRenderer);
            blendRenderer.release();
            blendRenderer = null;
        }

        if (skinTexture != null) {
            skinTexture.release();
            skinTexture = null;
        }

        if (framebufferPool != null) {
            framebufferPool.releaseAll();
            framebufferPool = null;
        }
    }

    // #region 设置方法
    public void setPortraitId(int portraitId) {
        queueTaskFirst(() -> {
            ensureRenderers();
            // Changing portraits releases the cached texture so the next process call loads the
            // new portrait's image.
            if (this.portraitId != portraitId && skinTexture != null) {
                skinTexture.release();
                skinTexture = null;
            }
            this.portraitId = portraitId;
        });
    }
}
