/*
 * Composites a round's stickers onto an input texture. process() looks up the round in RoundPool
 * by roundIndex and syncs stickerBeans with that round's items; stickerBeans holds each sticker's
 * decoded image texture and mask frame buffer. For each item, it builds a masked, offset, flipped
 * and transformed sticker layer through frameBufferPool. It can blur that layer into the image,
 * then always blends it into a new texture from the pipeline's FBO manager. Setters,
 * captureSticker and updateStickerTexture run their work as queued tasks, except
 * setStickerIndexes, which assigns at once. setEnabled(true) must have run before process does any
 * drawing, because it creates the filters; release() destroys them again.
 */
package com.calvinia.muscle.editor.sticker.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.bean.StickerInfoBean;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.manager.EffectRenderer;
import com.calvinia.muscle.editor.manager.StickerManager;
import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.gl.filter.GlMaskFilter;
import com.calvinia.muscle.editor.gl.filter.blur.BlurFilter;
import com.calvinia.muscle.editor.gl.filter.blend.BlendFilter;
import com.calvinia.muscle.editor.gl.filter.blend.MaskFilter;
import com.calvinia.muscle.editor.gl.filter.blend.OffsetFilter;
import com.calvinia.muscle.editor.gl.frame.FrameBufferPool;
import com.calvinia.muscle.editor.gl.frame.GlOffscreenFrame;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.util.BitmapUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each sticker is keyed by its item id in both stickerBeans and stickerIndexes, so the two maps
 * must use the same ids for a sticker to be drawn.
 */
public class StickerFilter extends FboAdapter {

    /**
     * While false, process() hands back the input texture untouched, apart from the extra
     * reference it takes.
     */
    private boolean enabled;

    /**
     * Round looked up in RoundPool on every process() call; -1 until setRoundIndex runs.
     */
    private int roundIndex = -1;
    /**
     * Maps a sticker item id to a texture id that the inverted path and captureSticker draw
     * through the inverse placement matrix. Callers replace this map by reference, not through the
     * task queue.
     */
    public Map<Integer, Integer> stickerIndexes = new HashMap<>();
    private BlendFilter blendFilter;
    private GlMaskFilter textureFilter;
    private MaskFilter maskFilter;
    private BodyShaper drawFilter;
    private FrameBufferPool frameBufferPool;
    /**
     * Per item id: the decoded sticker texture, its size, and an offscreen frame buffer whose
     * texture serves as that sticker's mask.
     */
    private Map<Integer, StickerInfoBean> stickerBeans = new HashMap<>();

    private BlurFilter blurFilter;
    private OffsetFilter offsetFilter;

    private boolean inverted;
    /**
     * Cached result of textureFilter over the first enabled input; -1 means not yet built. It is
     * reset only in release(), so later inputs reuse the first one.
     */
    private int baseTexture = -1;
    /**
     * Scratch texture id, overwritten per sticker in process(); kept as a field only so release()
     * can reset it.
     */
    private int stickerIndex = -1;
    //Texture pool
    private RenderPipeline tempPool;

    public StickerFilter(PipelineContext context) {
        super(context);
    }

    /**
     * Creates only the filters that are still null, so it is cheap to call on every setEnabled and
     * rebuilds everything after release().
     */
    private void initFilters() {
        if (blendFilter == null) {
            blendFilter = new BlendFilter();
        }
        if (textureFilter == null) {
            textureFilter = new GlMaskFilter();
        }
        if (maskFilter == null) {
            maskFilter = new MaskFilter();
        }
        if (drawFilter == null) {
            drawFilter = new BodyShaper();
        }
        if (frameBufferPool == null) {
            frameBufferPool = new FrameBufferPool(4);
        }
        if (blurFilter == null) {
            blurFilter = new BlurFilter();
        }
        if (offsetFilter == null) {
            offsetFilter = new OffsetFilter();
        }
        if (tempPool == null) {
            tempPool = pipelineContext.getFboManager();
        }
    }

    /**
     * Entries whose texture id is -1 are not deleted, but the whole map is cleared regardless.
     */
    private void releaseStickers() {
        for (StickerInfoBean stickerInfoBean : stickerBeans.values()) {
            if (stickerInfoBean.getTextureId() != -1) {
                GlUtils.deleteTexture(stickerInfoBean.getTextureId());
                stickerInfoBean.getGlFrameBuffer().release();
            }
        }
        stickerBeans.clear();
    }

    /**
     * An entry whose texture id is -1 stays in the map, since the remove happens only inside the
     * delete branch.
     */
    private void releaseSticker(int stickerIndex) {

        if (stickerBeans.containsKey(stickerIndex)) {
            StickerInfoBean stickerInfoBean = stickerBeans.get(stickerIndex);
            if (stickerInfoBean != null && stickerInfoBean.getTextureId() != -1) {
                GlUtils.deleteTexture(stickerInfoBean.getTextureId());
                stickerInfoBean.getGlFrameBuffer().release();
                stickerBeans.remove(stickerIndex);
            }
        }
    }

    /**
     * An empty item list drops every cached sticker. Otherwise, ids not yet cached are loaded and
     * ids no longer listed are released.
     */
    private void updateStickers(List<RoundStickerInfo.StickerItemInfo> stickerItemInfos) {
        if (stickerItemInfos.isEmpty()) {
            releaseStickers();
            return;
        }

        // Starts with all cached ids; each id still present in the round is struck off below,
        // leaving only stale ones.
        Set<Integer> idsToRemove = new HashSet<>(stickerBeans.keySet());
        for (RoundStickerInfo.StickerItemInfo info : stickerItemInfos) {
            StickerBean stickerBean = info.stickerBean;
            if (!stickerBeans.containsKey(info.id)) {
                Bitmap bitmap = BitmapFactory.decodeFile(StickerManager.imageFile(stickerBean).getPath());
                // An unreadable image aborts the whole sync, so stale ids collected so far are not
                // released on this call.
                if (!BitmapUtils.isValidBitmap(bitmap)) {
                    return;
                }
                int textureId = GlUtils.loadBitmapTexture(bitmap);
                // Each new sticker gets its own mask frame buffer at the bitmap's size, cleared to
                // transparent black before first use.
                GlOffscreenFrame glOffscreenFrame = new GlOffscreenFrame();
                glOffscreenFrame.setSize(bitmap.getWidth(), bitmap.getHeight());
                GLES20.glViewport(0, 0, bitmap.getWidth(), bitmap.getHeight());
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                glOffscreenFrame.bind();
                StickerInfoBean stickerInfoBean = new StickerInfoBean(bitmap.getWidth(), bitmap.getHeight(), textureId, glOffscreenFrame);
                stickerBeans.put(info.id, stickerInfoBean);
                // The bitmap is recycled once its pixels live in the GL texture; its width and
                // height were already copied into the bean.
                BitmapUtils.recycleBitmap(bitmap);
            }
            idsToRemove.remove(info.id);
        }
        for (Integer removeId : idsToRemove) {
            releaseSticker(removeId);
        }
    }

    @Override
    public GLTexture process(GLTexture textureIn, int width, int height) {
        // Every return path hands back a texture the caller owns one reference to: the input is
        // retained here, and each replacement below releases the texture it supersedes.
        textureIn.retain();
        if (!enabled) {
            return textureIn;
        }

        if (baseTexture == -1) {
            baseTexture = textureFilter.drawToTexture(textureIn.getTextureId(), width, height, 4.0f);
        }

        RoundStickerInfo roundStickerInfo = RoundPool.getInstance().getRoundTattooInfo(roundIndex);
        if (roundStickerInfo == null) {
            return textureIn;
        }
        List<RoundStickerInfo.StickerItemInfo> stickerItemInfos = roundStickerInfo.getStickerItemInfos();
        // Drawing waits until stickerIndexes has at least as many entries as the round has items.
        // For example, 3 items and 2 indexes returns the input.
        if (roundStickerInfo.stickerItemInfos.isEmpty() ||
                stickerIndexes.size() < roundStickerInfo.stickerItemInfos.size()) {
            return textureIn;
        }

        updateStickers(stickerItemInfos);
        GLTexture currTexture = textureIn;
        // currTexture threads through the loop; each sticker is blended on top of the result of
        // the previous one.
        for (int i = 0; i < stickerItemInfos.size(); i++) {
            RoundStickerInfo.StickerItemInfo stickerItem = stickerItemInfos.get(i);

            // Returning here ends processing of the remaining items.
            if (!stickerIndexes.containsKey(stickerItem.id)) {
                return currTexture;
            }
            stickerIndex = stickerIndexes.get(stickerItem.id);

            StickerInfoBean stickerInfoBean = null;
            if (stickerItem.stickerBean != null && stickerBeans.containsKey(stickerItem.id)) {
                stickerInfoBean = stickerBeans.get(stickerItem.id);
            }
            // A sticker whose image failed to load stops the loop; stickers already blended are
            // kept.
            if (stickerInfoBean == null || stickerInfoBean.getTextureId() == -1) {
                break;
            }

            int stickerTextureId = stickerInfoBean.getTextureId();
            // Flip scales applied in both the mask and the sticker passes, so mask and image stay
            // aligned. For example, both flags give scale (-1, -1).
            float[] flipMatrix = GlUtils.IDENTITY_MATRIX.clone();
            if (stickerItem.verticalFlip) {
                Matrix.scaleM(flipMatrix, 0, 1.0f, -1.0f, 1.0f);
            }
            if (stickerItem.horizontalFlip) {
                Matrix.scaleM(flipMatrix, 0, -1.0f, 1.0f, 1.0f);
            }

            frameBufferPool.setSize(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            // The sticker's stored mask (its frame buffer texture) is drawn flipped into the pool;
            // the texture taken by acquire() becomes the mask for this item.
            drawFilter.draw(stickerInfoBean.getGlFrameBuffer().getTextureId(), flipMatrix, null);
            int mask = frameBufferPool.acquire();

            float[] matrix = stickerItem.matrixValues.clone();
            // Inverted mode first maps the stickerIndexes texture from image space back into
            // sticker space with the inverse placement matrix, then merges it into the stored
            // mask.
            if (inverted) {
                frameBufferPool.setSize(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());

                float[] inverseMatrix = new float[16];
                Matrix.invertM(inverseMatrix, 0, matrix, 0);
                drawFilter.draw(stickerIndex, inverseMatrix, null);

                // Reuses the field to hold the sticker-space texture for the merge below.
                stickerIndex = frameBufferPool.acquire();

                frameBufferPool.setSize(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                // Eraser items draw the stored mask and then the drawn texture with drawWithFlags
                // over it; other items combine the two through maskFilter.apply.
                if (stickerItem.eraser) {
                    drawFilter.draw(mask, null, null);
                    drawFilter.drawWithFlags(stickerIndex, null, null, false, true);
                } else {
                    maskFilter.apply(mask, stickerIndex);
                }
                mask = frameBufferPool.acquire();
            }

            // controls hold a 0..1 position that is remapped to -1..1 around the centre. For
            // example, 0.75 gives 0.5, and 0.5 gives no offset.
            float dx = (stickerItem.controls[0] - 0.5f) * 2;
            float dy = (stickerItem.controls[1] - 0.5f) * 2;
            frameBufferPool.setSize(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            offsetFilter.offset(stickerTextureId, dx, dy);
            int offset = frameBufferPool.acquire();

            frameBufferPool.setSize(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            // The offset sticker gets the same flip as its mask.
            drawFilter.draw(offset, flipMatrix, null);
            int tex = frameBufferPool.acquire();

            // Only this pass and those after it run at the output size: maskFilter.mask places the
            // masked sticker into image space with the item's matrix.
            frameBufferPool.setSize(width, height);
            GLES20.glViewport(0, 0, width, height);
            maskFilter.mask(tex, mask, matrix);
            int sticker = frameBufferPool.acquire();

            // Blurred items first blur the current image inside the sticker area, using
            // baseTexture, before the blend.
            if (stickerItem.blur) {
                //blur
                GLTexture texture = tempPool.createTexture(width, height);
                tempPool.bindTarget(texture);
                GLES20.glViewport(0, 0, width, height);
                blurFilter.blur(currTexture.getTextureId(),baseTexture, sticker, 1.0f, false);
                // The blurred result replaces currTexture, so the previous texture's reference is
                // dropped here.
                currTexture.release();
                currTexture = texture;
            }

            //blend
            GLTexture texture = tempPool.createTexture(width, height);
            // The blend always renders into a new texture from the pipeline's FBO manager rather
            // than the pool, because it becomes the output handed on.
            tempPool.bindTarget(texture);
            GLES20.glViewport(0, 0, width, height);

            // brighten is scaled by 0.1. For example, 5 gives 0.5.
            float brightness = stickerItem.brighten * 0.1f;
            // Positive contrast is scaled more steeply than negative, then shifted so 0 means 1.0.
            // For example, 1 gives 1.28, and -1 gives 0.8.
            float contrast = stickerItem.contrast > 0 ? stickerItem.contrast * 0.28f : stickerItem.contrast * 0.2f;
            contrast = contrast + 1.0f;
            // Maps blend 0..1 onto 0.1..1.0. For example, 0 gives 0.1 and 0.5 gives 0.55.
            float blend = stickerItem.blend * 0.9f + 0.1f;
            blendFilter.blend(currTexture.getTextureId(), sticker, stickerItem.stickerBean.blendMode, blend,
                    brightness, contrast);
            // Unbinds the FBO target so the next pass, or the caller, does not draw into this
            // texture.
            tempPool.unbindFramebuffer();
            currTexture.release();
            currTexture = texture;
        }
        return currTexture;
    }

    @Override
    public void onSizeChanged(int viewId, int bindId, int width, int height) {
        super.onSizeChanged(viewId, bindId, width, height);
    }

    @Override
    public void release() {
        // Filters are nulled as well as released, so a later setEnabled can rebuild them through
        // initFilters.
        super.release();
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }
        if (textureFilter != null) {
            textureFilter.release();
            textureFilter = null;
        }
        // Forces the blur base texture to be rebuilt from the next input after re-enabling.
        baseTexture = -1;
        if (maskFilter != null) {
            maskFilter.release();
            maskFilter = null;
        }
        if (drawFilter != null) {
            drawFilter.release();
            drawFilter = null;
        }
        if (frameBufferPool != null) {
            frameBufferPool.release();
            stickerIndex = -1;
            frameBufferPool = null;
        }
        if (blurFilter != null) {
            blurFilter.release();
            blurFilter = null;
        }
        if (offsetFilter != null) {
            offsetFilter.release();
            offsetFilter = null;
        }
        releaseStickers();
    }

    /**
     * Runs as a queued task. Missing arguments end the task without calling the callback; a
     * missing sticker or index calls it with null.
     */
    public void captureSticker(RoundStickerInfo.StickerItemInfo stickerItemInfo, BitmapCallback callback) {
        queueTask(() -> {
            if (stickerItemInfo == null || callback == null || stickerItemInfo.stickerBean == null
                    || stickerItemInfo.matrixValues == null) {
                return;
            }
            StickerInfoBean stickerInfoBean = stickerBeans.get(stickerItemInfo.id);
            if (stickerInfoBean == null) {
                callback.onBitmapReady(null);
                return;
            }

            if (!stickerIndexes.containsKey(stickerItemInfo.id)) {
                callback.onBitmapReady(null);
                return;
            }

            // Local copy, distinct from the field of the same name used in process().
            int stickerIndex = stickerIndexes.get(stickerItemInfo.id);

            float[] matrix = stickerItemInfo.matrixValues.clone();
            frameBufferPool.setSize(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            float[] inverseMatrix = new float[16];
            Matrix.invertM(inverseMatrix, 0, matrix, 0);
            // Draws the image-space texture for this id back into sticker space with the inverse
            // placement matrix.
            drawFilter.draw(stickerIndex, inverseMatrix, null);
            int stickerTex = frameBufferPool.acquire();

            float[] flipMatrix = GlUtils.IDENTITY_MATRIX.clone();
            if (stickerItemInfo.verticalFlip) {
                Matrix.scaleM(flipMatrix, 0, 1.0f, -1.0f, 1.0f);
            }
            if (stickerItemInfo.horizontalFlip) {
                Matrix.scaleM(flipMatrix, 0, -1.0f, 1.0f, 1.0f);
            }
            frameBufferPool.setSize(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            // The flip is applied after the inverse transform so the result lines up with the
            // sticker's stored mask.
            drawFilter.draw(stickerTex, flipMatrix, null);

            int tex = frameBufferPool.acquire();

            // The result is written into the sticker's own frame buffer, which process() reads as
            // the mask. Eraser items draw with drawWithFlags; others are first merged with the
            // existing mask by maskFilter.draw.
            if (stickerItemInfo.eraser) {
                stickerInfoBean.getGlFrameBuffer().setSize(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                drawFilter.drawWithFlags(tex, null, null, false, true);
            } else {
                frameBufferPool.setSize(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                maskFilter.draw(stickerInfoBean.getGlFrameBuffer().getTextureId(), tex, true, true);
                int maskTexture = frameBufferPool.acquire();
                stickerInfoBean.getGlFrameBuffer().setSize(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                drawFilter.draw(maskTexture, null, null);
            }
            stickerInfoBean.getGlFrameBuffer().bind();

            // Reads back the updated mask at the sticker's size and passes the bitmap to the
            // callback.
            Bitmap bitmap = GlUtils.readPixels(stickerInfoBean.getGlFrameBuffer().getTextureId(),
                    0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            callback.onBitmapReady(bitmap);
        });
    }

    public void queueRelease() {
        queueTask(EffectRenderer::release);
    }

    public void setInverted(boolean inverted) {
        // Queued so the flag changes between process() calls rather than during one.
        queueTask(() -> this.inverted = inverted);
    }

    public void setDrawing(boolean drawing) {
        // Drawing mode uses the inverted path, so the same flag serves both.
        setInverted(drawing);
    }

    public void setRoundIndex(int roundIndex) {
        // queueTaskFirst is used here and in setEnabled, while the other setters use queueTask.
        queueTaskFirst(() -> this.roundIndex = roundIndex);
    }

    public void setStickerIndexes(Map<Integer, Integer> indexes) {
        // Assigned directly, not queued; process() and captureSticker read this map as stored.
        this.stickerIndexes = indexes;
    }

    public void setEnabled(boolean enabled) {
        // enabled and initFilters change in one task, so process() never sees enabled without
        // filters.
        queueTaskFirst(() -> {
            this.enabled = enabled;
            initFilters();
        });
    }

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * 单独刷新贴纸的接口
     * */
    public void updateStickerTexture(RoundStickerInfo.StickerItemInfo item, Bitmap bitmap, Runnable onDone) {
        queueTask(() -> {
            // Does nothing to GL state when no sticker with this id is cached, but onDone still
            // runs.
            StickerInfoBean bean = stickerBeans.get(item.id);
            if (bean != null) {
                // An invalid bitmap clears the sticker's mask frame buffer to transparent. A valid
                // one is uploaded into that frame buffer's texture.
                if (!BitmapUtils.isValidBitmap(bitmap)) {
                    bean.getGlFrameBuffer().setSize(bean.getWidth(), bean.getHeight());
                    GLES20.glViewport(0, 0, bean.getWidth(), bean.getHeight());
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    bean.getGlFrameBuffer().bind();
                } else {
                    GlUtils.uploadBitmap(bitmap, bean.getGlFrameBuffer().getTextureId(), true);
                }
            }
            if (onDone != null) {
                onDone.run();
            }
        });
       }
}
