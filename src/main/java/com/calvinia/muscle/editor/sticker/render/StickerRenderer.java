/*
 * Composites stickers onto one body region, either the pectorals or the abs depending on the type
 * given to the constructor, as a stage of a GL pipeline. process() looks up the current
 * RoundStickerInfo in RoundPool by stickerIndex and has updateStickerTextures load each sticker
 * image into stickerBeanMap. Each item then goes through flip, an optional mask against its
 * texture from textureIdMap, offset, a second flip, matrix placement, optional hue, optional blur
 * and a color pass, and that result becomes the source for the next item. Setters, captureSticker
 * and replaceStickerBitmap run as queued tasks, and the filters exist only after the setEnabled
 * task has run initFilters.
 */
package com.calvinia.muscle.editor.sticker.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.bean.StickerInfoBean;
import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.gl.filter.GlMaskFilter;
import com.calvinia.muscle.editor.gl.filter.adjust.HueFilter;
import com.calvinia.muscle.editor.gl.filter.blur.BlurFilter;
import com.calvinia.muscle.editor.gl.filter.sticker.ColorFilter;
import com.calvinia.muscle.editor.gl.filter.blend.MaskFilter;
import com.calvinia.muscle.editor.gl.filter.blend.OffsetFilter;
import com.calvinia.muscle.editor.gl.frame.FrameBufferPool;
import com.calvinia.muscle.editor.gl.frame.GlOffscreenFrame;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.manager.EffectRenderer;
import com.calvinia.muscle.editor.manager.StickerManager;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.util.BitmapUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StickerRenderer extends FboAdapter {
    /**
     * Used in three ways: combining a sticker with its mask, placing it with its matrix in
     * process, and blending with flags in captureSticker.
     */
    private MaskFilter blendFilter;
    private ColorFilter colorFilter;
    private GlOffscreenFrame stickerFrame;
    /**
     * Texture of stickerFrame, recorded by the pendingReset path and returned directly when
     * hasCachedTexture is set.
     */
    private int cachedTextureId = -1;
    /**
     * Scaled copy of the first input seen, made once with radius 2 and reused by every later blur
     * pass until release resets it to -1.
     */
    private int blurTextureId = -1;
    /**
     * Holds the current item's mask texture id, replaced by the inverse-transformed copy when
     * masking is on.
     */
    private int tempTextureId = -1;
    /**
     * Index into RoundPool; it starts at -1 until setStickerIndex's task runs.
     */
    private int stickerIndex = -1;
    /**
     * Sticker id to mask texture id, supplied from outside; process waits until it has at least
     * one entry per sticker item.
     */
    public Map<Integer, Integer> textureIdMap = new HashMap<>();
    /**
     * Sticker id to the uploaded image texture, its size and its own offscreen frame; filled
     * lazily from files by updateStickerTextures.
     */
    private Map<Integer, StickerInfoBean> stickerBeanMap = new HashMap<>();
    private BodyShaper transformFilter;
    private GlMaskFilter scaleFilter;
    private BlurFilter blurFilter;
    /**
     * Pool of four frames that the pass chain alternates through with begin/end pairs.
     */
    private FrameBufferPool frameBuffer;
    private boolean enabled;
    private boolean pendingReset;
    private boolean hasCachedTexture;
    private boolean needsRebuild;
    private boolean maskEnabled;
    private OffsetFilter offsetFilter;
    private HueFilter hueFilter;
    private RenderPipeline framePool;
    /**
     * Chooses which RoundPool lookup process uses.
     */
    private StickerManager.StickerType bodyPart;

    public StickerRenderer(PipelineContext context, StickerManager.StickerType type) {
        super(context);
        bodyPart = type;
    }

    /**
     * Each object is created only when null, so repeated setEnabled calls reuse existing filters,
     * and the next call after release rebuilds them. framePool is taken from the pipeline context
     * and is not released by this class.
     */
    private void initFilters() {
        if (blendFilter == null) {
            blendFilter = new MaskFilter();
        }
        if (colorFilter == null) {
            colorFilter = new ColorFilter();
        }
        if (stickerFrame == null) {
            stickerFrame = new GlOffscreenFrame();
        }
        if (transformFilter == null) {
            transformFilter = new BodyShaper();
        }
        if (scaleFilter == null) {
            scaleFilter = new GlMaskFilter();
        }
        if (blurFilter == null) {
            blurFilter = new BlurFilter();
        }
        if (frameBuffer == null) {
            frameBuffer = new FrameBufferPool(4);
        }
        if (offsetFilter == null) {
            offsetFilter = new OffsetFilter();
        }
        if (hueFilter == null) {
            hueFilter = new HueFilter();
        }
        if (framePool == null) {
            framePool = pipelineContext.getFboManager();
        }
    }


    /**
     * Compares with a 1e-5 tolerance, for example 0.50002 against 0.5 gives 2e-5 and counts as
     * different, while 0.500005 does not.
     */
    private boolean isDifferent(float a, float b) {
        return Math.abs(a - b) > 1e-5f;
    }

    /**
     * Entries whose texture is -1 skip the GL cleanup but are still dropped by the clear.
     */
    private void clearStickerCache() {
        for (StickerInfoBean stickerInfoBean : stickerBeanMap.values()) {
            if (stickerInfoBean.getTextureId() != -1) {
                GlUtils.deleteTexture(stickerInfoBean.getTextureId());
                stickerInfoBean.getGlFrameBuffer().release();
            }
        }
        stickerBeanMap.clear();
    }

    /**
     * An entry that is null or has texture -1 returns early and stays in the map.
     */
    private void removeStickerTexture(int stickerId) {
        if (stickerBeanMap.containsKey(stickerId)) {
            StickerInfoBean stickerInfoBean = stickerBeanMap.get(stickerId);
            if (stickerInfoBean == null || stickerInfoBean.getTextureId() == -1) {
                return;
            }
            GlUtils.deleteTexture(stickerInfoBean.getTextureId());
            stickerInfoBean.getGlFrameBuffer().release();
            stickerBeanMap.remove(stickerId);
        }
    }

    /**
     * Brings stickerBeanMap in line with the item list. An empty list drops everything; existing
     * ids are kept, new ones are decoded and uploaded, and leftover ids are freed. Example: map
     * holds {1,2} and the list has ids 2 and 3, so 3 is loaded, 2 is kept and 1 is removed.
     */
    private void updateStickerTextures(List<RoundStickerInfo.StickerItemInfo> stickerItemInfos) {
        if (stickerItemInfos.isEmpty()) {
            clearStickerCache();
            return;
        }

        if (needsRebuild) {
            clearStickerCache();
            needsRebuild = false;
        }

        // Copy of the current keys; ids still listed are removed below so that only stale ones
        // remain.
        Set<Integer> currentStickerIds = new HashSet<>(stickerBeanMap.keySet());

        for (RoundStickerInfo.StickerItemInfo itemInfo : stickerItemInfos) {
            StickerBean stickerBean = itemInfo.stickerBean;
            if (!stickerBeanMap.containsKey(itemInfo.id)) {
                Bitmap bitmap = BitmapFactory.decodeFile(StickerManager.imageFile(stickerBean).getPath());
                // An undecodable file leaves no entry, and process later stops compositing when it
                // reaches that item.
                if (bitmap == null) {
                    continue;
                }
                int textureId = GlUtils.createTextureFromBitmap(bitmap);


                // Each sticker gets a frame the size of its bitmap, and setSize through unbind
                // clears it to transparent before use.
                GlOffscreenFrame glFrameBuffer = new GlOffscreenFrame();
                glFrameBuffer.setSize(bitmap.getWidth(), bitmap.getHeight());

                GLES20.glViewport(0, 0, bitmap.getWidth(), bitmap.getHeight());
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                glFrameBuffer.unbind();
                StickerInfoBean infoBean = new StickerInfoBean(bitmap.getWidth(), bitmap.getHeight(), textureId, glFrameBuffer);
                stickerBeanMap.put(itemInfo.id, infoBean);
                // The width and height were already copied into the bean, so the bitmap can be
                // recycled once it is uploaded.
                BitmapUtils.recycleBitmap(bitmap);
            }
            currentStickerIds.remove(itemInfo.id);
        }

        for (int staleStickerId : currentStickerIds) {
            removeStickerTexture(staleStickerId);
        }
    }

    /**
     * Not queued; the flag is consumed by the next updateStickerTextures, which then reloads every
     * sticker from file.
     */
    public void requestRebuild() {
        needsRebuild = true;
    }

    @Override
    public GLTexture process(GLTexture inputTexture, int outputWidth, int outputHeight) {
        // The input is retained on entry and handed back on the early returns; once compositing
        // starts it is released as the chain replaces it.
        inputTexture.retain();

        if (!enabled) {
            return inputTexture;
        }

        if (hasCachedTexture && cachedTextureId != -1) {
            GLTexture outputTexture = GLTexture.createTexture(cachedTextureId, outputWidth, outputHeight);
            outputTexture.retain();
            return outputTexture;
        }

        // Computed only once, from whatever input arrives first.
        if (blurTextureId == -1) {
            float blurRadius = 2f;
            blurTextureId = scaleFilter.scale(inputTexture.getTextureId(), outputWidth, outputHeight, blurRadius);
        }

        // Copies the input into stickerFrame, keeps that texture as cachedTextureId and returns
        // the input unchanged.
        if (pendingReset) {
            pendingReset = false;
            stickerFrame.setSize(outputWidth, outputHeight);
            transformFilter.draw(inputTexture.getTextureId(), null, null);
            stickerFrame.unbind();
            cachedTextureId = stickerFrame.getTextureId();
            return inputTexture;
        }

        // The abs lookup always runs and is replaced for the pectorals type.
        RoundStickerInfo roundStickerInfo = RoundPool.getInstance().getAbsStickerInfo(stickerIndex);

        if (bodyPart == StickerManager.StickerType.PECTORALS) {
            roundStickerInfo = RoundPool.getInstance().getPectoralsStickerInfo(stickerIndex);
        }

        if (roundStickerInfo == null) {
            return inputTexture;
        }

        List<RoundStickerInfo.StickerItemInfo> stickerItemInfos = roundStickerInfo.getStickerItemInfos();

        if (roundStickerInfo.stickerItemInfos.isEmpty()) {
            return inputTexture;
        }

        // Until the mask map covers as many entries as there are items, the frame passes through
        // untouched and no images are loaded.
        if (textureIdMap.size() < roundStickerInfo.stickerItemInfos.size()) {
            return inputTexture;
        } else {
            updateStickerTextures(stickerItemInfos);
        }

        GLTexture sourceTexture = inputTexture;
        // sourceTexture carries the running composite, so item i is drawn over the output of items
        // before it.
        for (int i = 0; i < stickerItemInfos.size(); i++) {
            RoundStickerInfo.StickerItemInfo stickerItemInfo = stickerItemInfos.get(i);
            if (!textureIdMap.containsKey(stickerItemInfo.id)) {
                // A missing mask ends the loop early and returns what has been composited so far.
                return sourceTexture;
            }

            tempTextureId = textureIdMap.get(stickerItemInfo.id);
            StickerInfoBean stickerInfoBean = null;
            if (stickerItemInfo.stickerBean != null && stickerBeanMap.containsKey(stickerItemInfo.id)) {
                stickerInfoBean = stickerBeanMap.get(stickerItemInfo.id);
            }

            if (stickerInfoBean == null || stickerInfoBean.getTextureId() == -1) {
                return sourceTexture;
            }

            int textureId = stickerInfoBean.getTextureId();
            // Cloned so scaleM doesn't change the shared identity; with both flags set, x and y
            // are both negated, which is a 180-degree turn.
            float[] flipMatrix = GlUtils.identityMatrix.clone();
            if (stickerItemInfo.verticalFlip) {
                Matrix.scaleM(flipMatrix, 0, 1.f, -1f, 1.f);
            }
            if (stickerItemInfo.horizontalFlip) {
                Matrix.scaleM(flipMatrix, 0, -1f, 1.f, 1.f);
            }

            // 翻转
            frameBuffer.begin(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            // Draws the sticker's own frame texture rather than textureId, so edits made by
            // captureSticker or replaceStickerBitmap show up here.
            GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            transformFilter.draw(stickerInfoBean.getGlFrameBuffer().getTextureId(), flipMatrix, null);
            int renderedTextureId = frameBuffer.end();

            float[] matrixValues = stickerItemInfo.matrixValues;
            // Works on a copy so the passes below don't touch the item's stored matrix.
            matrixValues = matrixValues.clone();

            // The inverse of the placement matrix brings the mask from output space into the
            // sticker's own space before combining.
            if (maskEnabled) {
                frameBuffer.begin(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());

                float[] invertMatrix = new float[16];
                Matrix.invertM(invertMatrix, 0, matrixValues, 0);
                transformFilter.draw(tempTextureId, invertMatrix, null);
                tempTextureId = frameBuffer.end();

                frameBuffer.begin(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                // An eraser item draws the sticker and then draws the mask over it with
                // drawWithOptions, while other items go through blendFilter.apply.
                if (stickerItemInfo.eraser) {
                    transformFilter.draw(renderedTextureId, null, null);
                    transformFilter.drawWithOptions(tempTextureId, null, null, false, true);
                } else {
                    blendFilter.apply(renderedTextureId, tempTextureId);
                }
                renderedTextureId = frameBuffer.end();
            }

            float[] positionMatrix = stickerItemInfo.controls;
            // Maps controls from 0..1 into -1..1 clip space, for example 0.75 becomes 0.5 and 0.5
            // becomes 0.
            float positionX = (positionMatrix[0] - 0.5f) * 2f;
            float positionY = (positionMatrix[1] - 0.5f) * 2f;
            // 平移
            frameBuffer.begin(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            // The offset pass starts from the original uploaded image, textureId; the flipped or
            // masked result joins later as the second input of applyWithMatrix.
            offsetFilter.applyOffset(textureId, positionX, positionY);
            int offsetTextureId = frameBuffer.end();

            // 翻转
            frameBuffer.begin(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            transformFilter.draw(offsetTextureId, flipMatrix, null);
            int flippedTextureId = frameBuffer.end();

            // The first pass at output size: the matrix places the sticker into the full frame.
            frameBuffer.begin(outputWidth, outputHeight);
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            blendFilter.applyWithMatrix(flippedTextureId, renderedTextureId, matrixValues);
            renderedTextureId = frameBuffer.end();

            // A value of 0.5 counts as neutral, and if either value differs, both are set on
            // hueFilter.
            boolean tempChanged = isDifferent(stickerItemInfo.colorTemperature, 0.5f);
            boolean hueChanged = isDifferent(stickerItemInfo.hue, 0.5f);
            if (tempChanged || hueChanged) {
                hueFilter.setValue(1, stickerItemInfo.colorTemperature);
                hueFilter.setValue(0, stickerItemInfo.hue);
            }

            GLTexture hueOutputTexture = null;
            if (tempChanged || hueChanged) {
                // Taken from framePool and released only after the color pass has read it through
                // renderedTextureId.
                hueOutputTexture = framePool.createTexture(outputWidth, outputHeight);
                framePool.bindTarget(hueOutputTexture);
                hueFilter.render(renderedTextureId);
                framePool.unbindFramebuffer();
                renderedTextureId = hueOutputTexture.getTextureId();
            }

            // 模糊渲染
            if (stickerItemInfo.blur) {
                // Blurs the current composite using the shared scaled texture and the placed
                // sticker, then releases the old composite and uses the blurred one as the new
                // source.
                GLTexture blurOutputTexture = framePool.createTexture(outputWidth, outputHeight);
                framePool.bindTarget(blurOutputTexture);
                GLES20.glViewport(0, 0, outputWidth, outputHeight);
                blurFilter.blur(sourceTexture.getTextureId(), blurTextureId, renderedTextureId, 1, false);
                sourceTexture.release();
                sourceTexture = blurOutputTexture;
            }

            // 颜色渲染
            GLTexture colorOutputTexture = framePool.createTexture(outputWidth, outputHeight);
            framePool.bindTarget(colorOutputTexture);
            GLES20.glViewport(0, 0, outputWidth, outputHeight);

            // Example: brighten 5 gives brightness 0.5, and blend 0 or 1 gives saturation 0.1 or
            // 0.6.
            float brightness = stickerItemInfo.brighten * 0.1f;
            float contrast = stickerItemInfo.contrast > 0.f ? 1.f : stickerItemInfo.contrast == 0 ? 0 : -1.0f;
            float saturation = 0.1f + 0.5f * stickerItemInfo.blend;
            // Combines the composite with the placed sticker into colorOutputTexture.
            colorFilter.adjust(sourceTexture.getTextureId(), renderedTextureId, 0, saturation, brightness, 0.0f);
            framePool.unbindFramebuffer();
            // The previous composite is no longer needed once the color pass has read it.
            sourceTexture.release();

            if (hueOutputTexture != null) {
                hueOutputTexture.release();
            }

            sourceTexture = colorOutputTexture;
        }

        // The composite after the last item, or the input itself when the list has no items.
        return sourceTexture;
    }

    @Override
    public void release() {
        // Releases the base class first, then each filter and frame pool, nulling them so
        // initFilters can recreate them.
        super.release();

        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }

        if (colorFilter != null) {
            colorFilter.release();
            colorFilter = null;
        }

        if (stickerFrame != null) {
            stickerFrame.release();
            stickerFrame = null;
            cachedTextureId = -1;
        }

        if (transformFilter != null) {
            transformFilter.release();
            transformFilter = null;
        }

        if (scaleFilter != null) {
            scaleFilter.release();
            scaleFilter = null;
        }

        // Reset outside the null check so the next process recomputes the scaled texture.
        blurTextureId = -1;
        if (blurFilter != null) {
            blurFilter.release();
            blurFilter = null;
        }

        if (frameBuffer != null) {
            frameBuffer.release();
            tempTextureId = -1;
            frameBuffer = null;
        }

        if (offsetFilter != null) {
            offsetFilter.release();
            offsetFilter = null;
        }

        if (hueFilter != null) {
            hueFilter.release();
            hueFilter = null;
        }

        // Also frees every per-sticker texture and frame, so images reload from file on the next
        // frame.
        clearStickerCache();
    }

    /**
     * Receives the captured bitmap, or null when the sticker or its mask isn't loaded.
     */
    public interface BitmapCallback {
        void onResult(Bitmap bitmap);
    }

    /**
     * Bakes the mask into the sticker's own frame and reads it back. The mask is moved into
     * sticker space with the inverse matrix, then flipped, then drawn straight into the frame for
     * erasers, or blended with the frame's texture and redrawn for other items. Null arguments
     * return without calling the callback.
     */
    public void captureSticker(RoundStickerInfo.StickerItemInfo itemInfo, BitmapCallback callback) {
        queueTask(() -> {
            if (itemInfo == null || callback == null || itemInfo.stickerBean == null || itemInfo.matrixValues == null) {
                return;
            }

            StickerInfoBean stickerInfoBean = stickerBeanMap.get(itemInfo.id);
            if (stickerInfoBean == null || !textureIdMap.containsKey(itemInfo.id)) {
                callback.onResult(null);
                return;
            }

            int textureId = textureIdMap.get(itemInfo.id);

            float[] baseMatrix = itemInfo.matrixValues.clone();
            frameBuffer.begin(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            float[] invertMatrix = new float[16];
            Matrix.invertM(invertMatrix, 0, baseMatrix, 0);
            transformFilter.draw(textureId, invertMatrix, null);
            int stepTextureId = frameBuffer.end();

            float[] flipMatrix = GlUtils.identityMatrix.clone();
            if (itemInfo.verticalFlip) {
                Matrix.scaleM(flipMatrix, 0, 1.0f, -1.0f, 1.0f);
            }
            if (itemInfo.horizontalFlip) {
                Matrix.scaleM(flipMatrix, 0, -1.0f, 1.0f, 1.0f);
            }

            frameBuffer.begin(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            transformFilter.draw(stepTextureId, flipMatrix, null);
            stepTextureId = frameBuffer.end();

            if (itemInfo.eraser) {
                stickerInfoBean.getGlFrameBuffer().setSize(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                transformFilter.drawWithOptions(stepTextureId, null, null, false, true);
            } else {
                frameBuffer.begin(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                blendFilter.applyWithFlags(stickerInfoBean.getGlFrameBuffer().getTextureId(), stepTextureId, true, true);
                stepTextureId = frameBuffer.end();

                stickerInfoBean.getGlFrameBuffer().setSize(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                transformFilter.draw(stepTextureId, null, null);
            }

            stickerInfoBean.getGlFrameBuffer().unbind();
            // Unbinds first so the frame's texture holds the finished pass before pixels are read.
            Bitmap bitmap = GlUtils.readPixels(stickerInfoBean.getGlFrameBuffer().getTextureId(),
                    0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            callback.onResult(bitmap);
        });
    }

    /**
     * Queues EffectRenderer::release behind the tasks already pending.
     */
    public void flush() {
        queueTask(EffectRenderer::release);
    }

    /**
     * Queued so the flag changes in order with the other queued tasks.
     */
    public void setMaskEnabled(boolean enabled){
        queueTask(() -> {
            maskEnabled = enabled;
        });
    }

    public void setStickerIndex(int index) {
        queueTask(() -> {
            stickerIndex = index;
        });
    }

    /**
     * Not queued: the caller's map is held by reference, so its later changes are seen by process
     * and captureSticker.
     */
    public void setTextureIdMap(Map<Integer, Integer> textureIdMap) {
        this.textureIdMap = textureIdMap;
    }

    /**
     * Uses queueTaskFirst rather than queueTask, and creates the filters whether the value is true
     * or false.
     */
    public void setEnabled(boolean enabled) {
        queueTaskFirst(() -> {
            this.enabled = enabled;
            initFilters();
        });
    }

    /**
     * An invalid bitmap clears the sticker's frame to transparent, and a valid one is drawn into
     * the frame's texture. doneCallback runs even when no entry exists for the id.
     */
    public void replaceStickerBitmap(RoundStickerInfo.StickerItemInfo itemInfo, Bitmap bitmap, Runnable doneCallback) {
        queueTask(() -> {
            StickerInfoBean stickerInfoBean = stickerBeanMap.get(itemInfo.id);
            if (stickerInfoBean != null) {
                if (!BitmapUtils.isValidBitmap(bitmap)) {
                    stickerInfoBean.getGlFrameBuffer().setSize(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                    GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                    GLES20.glClearColor(0, 0, 0, 0);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    stickerInfoBean.getGlFrameBuffer().unbind();
                } else {
                    GlUtils.drawBitmapToTexture(bitmap, stickerInfoBean.getGlFrameBuffer().getTextureId(), true);
                }
            }
            if (doneCallback != null) {
                doneCallback.run();
            }
        });
    }
}
