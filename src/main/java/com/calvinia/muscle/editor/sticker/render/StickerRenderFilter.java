/*
 * Composites face-mesh stickers onto each frame of a GL pipeline. For the round chosen by roundId,
 * process first loads or frees the per-sticker resources held in stickerBeans. For each sticker it
 * then warps the image onto a landmark mesh and cuts it with the sticker's own frame, and in
 * inverse-matrix mode also with the texture from textureIndexes. It places the result with the
 * sticker matrix at full size, optionally blurs, and blends it onto the running image. Most
 * setters and the capture and replace calls run as queued tasks, so they touch the cached textures
 * and frames through the same queue that process uses. setEnabled creates the helper filters, so
 * it must run before anything can be drawn.
 */
package com.calvinia.muscle.editor.sticker.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.Matrix;

import com.calvinia.muscle.editor.agreement.FaceLandmarks;
import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.bean.StickerInfoBean;
import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.gl.filter.GlMaskFilter;
import com.calvinia.muscle.editor.gl.filter.GlTriangleDrawer;
import com.calvinia.muscle.editor.gl.filter.blend.BlendFilter;
import com.calvinia.muscle.editor.gl.filter.blend.MaskFilter;
import com.calvinia.muscle.editor.gl.filter.blend.OffsetFilter;
import com.calvinia.muscle.editor.gl.filter.blur.BlurFilter;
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

import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glClearColor;
import static android.opengl.GLES20.glViewport;
import static android.opengl.Matrix.scaleM;

public class StickerRenderFilter extends FboAdapter {
    private GlMaskFilter maskFilter;
    /**
     * Id of the mask built from the first enabled input; -1 means it is built on the next process
     * call, and release resets it to -1.
     */
    private int maskTextureId = -1;
    private BlendFilter adjustFilter;
    private BlurFilter blurFilter;
    private OffsetFilter passFilter;
    private FrameBufferPool framePool;
    private BodyShaper drawer;
    private GlTriangleDrawer triangleDrawer;
    private MaskFilter blendFilter;

    private RenderPipeline texturePool;
    /**
     * Texture id taken from textureIndexes for the sticker being drawn, then overwritten with the
     * pooled frame that holds its inverse-transformed copy.
     */
    private int currentTexture = -1;

    /**
     * When true, process maps the sticker's indexed texture back into sticker space and uses it to
     * cut the sticker's own frame before placement.
     */
    private boolean invertMatrix;
    private int roundId = -1;
    /**
     * Sticker id to texture id. process skips the whole round until this map has at least as many
     * entries as the round has stickers. It is replaced directly by setTextureIndexes, not through
     * the task queue.
     */
    public Map<Integer, Integer> textureIndexes = new HashMap<>();
    /**
     * Per-sticker GL resources keyed by sticker id: the decoded image texture, its size, and an
     * offscreen frame that starts transparent and later receives replaced or captured content.
     */
    private Map<Integer, StickerInfoBean> stickerBeans = new HashMap<>();
    /**
     * Set directly by markStickersDirty. The next texture update with a non-empty list drops every
     * cached sticker and reloads them all.
     */
    private boolean clearPending = false;
    private boolean enabled;

    public interface ResultCallback {
        void onResult(Bitmap bitmap);
    }

    public StickerRenderFilter(PipelineContext context) {
        super(context);
    }

    /**
     * Creates each helper only while it is still null, so repeated setEnabled calls keep the
     * existing GL objects. The frame pool is built with 4, and the texture pool comes from the
     * pipeline context's FBO manager.
     */
    private void initFilters() {
        if (adjustFilter == null) {
            adjustFilter = new BlendFilter();
        }
        if (maskFilter == null) {
            maskFilter = new GlMaskFilter();
        }
        if (blendFilter == null) {
            blendFilter = new MaskFilter();
        }
        if (drawer == null) {
            drawer = new BodyShaper();
        }
        if (triangleDrawer == null) {
            triangleDrawer = new GlTriangleDrawer();
        }
        if (framePool == null) {
            framePool = new FrameBufferPool(4);
        }
        if (blurFilter == null) {
            blurFilter = new BlurFilter();
        }
        if (passFilter == null) {
            passFilter = new OffsetFilter();
        }
        if (texturePool == null) {
            texturePool = pipelineContext.getFboManager();
        }
    }

    /**
     * Deletes the image texture and frame of every cached sticker whose texture id is set, then
     * empties the map, including entries that were skipped.
     */
    private void releaseStickers() {
        for (StickerInfoBean bean : stickerBeans.values()) {
            if (bean.getTextureId() != -1) {
                GlUtils.deleteTexture(bean.getTextureId());
                bean.getGlFrameBuffer().release();
            }
        }
        stickerBeans.clear();
    }

    /**
     * Only an entry whose texture id is not -1 is freed and removed; an entry holding -1 stays in
     * the map.
     */
    private void releaseSticker(int stickerId) {
        if (stickerBeans.containsKey(stickerId)) {
            StickerInfoBean bean = stickerBeans.get(stickerId);
            if (bean != null && bean.getTextureId() != -1) {
                GlUtils.deleteTexture(bean.getTextureId());
                bean.getGlFrameBuffer().release();
                stickerBeans.remove(stickerId);
            }
        }
    }

    // Loads textures for new stickers and releases those no longer in the list.
    private void updateStickerTextures(List<RoundStickerInfo.StickerItemInfo> infos) {
        // An empty list frees every cached sticker, so a round with no stickers holds no sticker
        // textures.
        if (infos.isEmpty()) {
            releaseStickers();
            return;
        }
        // The dirty flag is consumed here, after the empty check, so with an empty list it stays
        // set until a later non-empty update.
        if (clearPending) {
            releaseStickers();
            clearPending = false;
        }
        // Starts with all cached ids; each id still in the list is removed below, leaving only the
        // stickers to free. Example: cached {1,2,3} and list ids {2,4} loads 4 and frees 1 and 3.
        Set<Integer> oldIds = new HashSet<>(stickerBeans.keySet());
        for (RoundStickerInfo.StickerItemInfo info : infos) {
            StickerBean bean = info.stickerBean;
            if (!stickerBeans.containsKey(info.id)) {
                Bitmap bitmap = BitmapFactory.decodeFile(StickerManager.imageFile(bean).getPath());
                // An undecodable image ends the update here, so later list entries and the freeing
                // of stale ids wait for a later call.
                if (!BitmapUtils.isValidBitmap(bitmap)) {
                    return;
                }
                int textureId = GlUtils.createTextureFromBitmap(bitmap);
                // The sticker's own frame gets the bitmap's size and is cleared to transparent
                // black. process reads this frame's texture from the first pass on, before any
                // content is replaced.
                GlOffscreenFrame frame = new GlOffscreenFrame();
                frame.setSize(bitmap.getWidth(), bitmap.getHeight());
                glViewport(0, 0, bitmap.getWidth(), bitmap.getHeight());
                glClearColor(0, 0, 0, 0);
                glClear(GL_COLOR_BUFFER_BIT);
                frame.unbind();
                StickerInfoBean stickerBean = new StickerInfoBean(bitmap.getWidth(), bitmap.getHeight(), textureId, frame);
                stickerBeans.put(info.id, stickerBean);
                // Width and height are already copied into the bean, so the bitmap can be recycled
                // once its pixels are in the texture.
                BitmapUtils.recycleBitmap(bitmap);
            }
            oldIds.remove(info.id);
        }
        for (Integer stickerId : oldIds) {
            releaseSticker(stickerId);
        }
    }

    @Override
    public GLTexture process(GLTexture input, int width, int height) {
        // The input is retained before any return, so every returned texture carries a reference
        // for the caller. Inside the loop each replaced effectTexture is released, and the first
        // such release balances this retain of the input.
        input.retain();
        if (!enabled) {
            return input;
        }
        // Built once from the first enabled frame at that width and height, then reused by every
        // blur until release.
        if (maskTextureId == -1) {
            maskTextureId = maskFilter.createMask(input.getTextureId(), width, height, 4);
        }
        RoundStickerInfo roundBeard = RoundPool.getInstance().getRoundBeardInfo(roundId);
        if (roundBeard == null) {
            return input;
        }
        List<RoundStickerInfo.StickerItemInfo> stickers = roundBeard.getStickerItemInfos();
        // Rendering waits until every sticker can have an index. For example, three stickers with
        // two index entries return the input unchanged.
        if (roundBeard.stickerItemInfos.isEmpty() || textureIndexes.size() < roundBeard.stickerItemInfos.size()) {
            return input;
        }
        updateStickerTextures(stickers);

        GLTexture tempTexture;
        GLTexture effectTexture = input;
        for (int i = 0; i < stickers.size(); i++) {
            RoundStickerInfo.StickerItemInfo info = stickers.get(i);
            // A missing index or an unloaded sticker stops the loop and returns what has been
            // composited so far, so later stickers are not drawn in this frame.
            if (!textureIndexes.containsKey(info.id)) {
                return effectTexture;
            }
            currentTexture = textureIndexes.get(info.id);

            StickerInfoBean bean = null;
            if (info.stickerBean != null && stickerBeans.containsKey(info.id)) {
                bean = stickerBeans.get(info.id);
            }
            if (bean == null || bean.getTextureId() == -1) {
                return effectTexture;
            }
            int texture = bean.getTextureId();
            
            // Flip flags are applied as scales on a copy of the identity; with both set, the frame
            // is mirrored on both axes.
            float[] originMatrix = GlUtils.IDENTITY_MATRIX.clone();
            if (info.verticalFlip) {
                scaleM(originMatrix, 0, 1, -1, 1);
            }
            if (info.horizontalFlip) {
                scaleM(originMatrix, 0, -1, 1, 1);
            }
            int originTexture = texture;
            int textureWidth = bean.getWidth();
            int textureHeight = bean.getHeight();
            // Copies the sticker's own frame through the flip matrix into a pooled frame of the
            // sticker's size; that result later cuts the placed sticker.
            framePool.begin(bean.getWidth(), bean.getHeight());
            glViewport(0, 0, bean.getWidth(), bean.getHeight());
            drawer.draw(bean.getGlFrameBuffer().getTexture(), originMatrix, null);
            int flipTexture = framePool.end();
            
            float[] matrix = info.matrixValues.clone();
            // Maps the indexed texture back into sticker space with the inverse of the placement
            // matrix. It then either composites that over the flipped frame when erasing, or masks
            // the flipped frame with it. Either way flipTexture is replaced by the combined
            // result.
            if (invertMatrix) {
                framePool.begin(bean.getWidth(), bean.getHeight());
                glViewport(0, 0, bean.getWidth(), bean.getHeight());
                float[] reverseMatrix = new float[16];
                Matrix.invertM(reverseMatrix, 0, matrix, 0);
                drawer.draw(currentTexture, reverseMatrix, null);
                currentTexture = framePool.end();

                framePool.begin(bean.getWidth(), bean.getHeight());
                glViewport(0, 0, bean.getWidth(), bean.getHeight());
                if (info.eraser) {
                    drawer.draw(flipTexture, null, null);
                    drawer.drawComposite(currentTexture, null, null, false, true);
                } else {
                    blendFilter.applyMask(flipTexture, currentTexture);
                }
                flipTexture = framePool.end();
            }

            // Renders the original sticker image onto the landmark mesh at the sticker's size,
            // sampling the untouched image texture rather than the frame.
            framePool.begin(textureWidth, textureHeight);
            glViewport(0, 0, textureWidth, textureHeight);
            float[] positions = FaceLandmarks.toNormalizedPoints(info.stickerBean.customType, info.offsetLandmark);
            float[] textureCoordinates = info.textureCoordinates;
            // Each triangle uses three index entries and six floats in both positions and
            // textureCoordinates. For example, 30 indices give 10 triangles reading floats 0 to
            // 59, so both arrays need at least triangles*6 values.
            int indices = FaceLandmarks.getMeshIndices(info.stickerBean.customType).length;
            int triangles = indices / 3;
            // Draw the sticker mesh one triangle at a time.
            for (int j = 0; j < triangles; j++) {
                float[] vertexs = new float[6];
                vertexs[0] = positions[j * 6];
                vertexs[1] = positions[j * 6 + 1];
                vertexs[2] = positions[j * 6 + 2];
                vertexs[3] = positions[j * 6 + 3];
                vertexs[4] = positions[j * 6 + 4];
                vertexs[5] = positions[j * 6 + 5];

                float[] texCoordinates = new float[6];
                texCoordinates[0] = textureCoordinates[j * 6];
                texCoordinates[1] = textureCoordinates[j * 6 + 1];
                texCoordinates[2] = textureCoordinates[j * 6 + 2];
                texCoordinates[3] = textureCoordinates[j * 6 + 3];
                texCoordinates[4] = textureCoordinates[j * 6 + 4];
                texCoordinates[5] = textureCoordinates[j * 6 + 5];

                triangleDrawer.setPositions(vertexs);
                triangleDrawer.setTexCoords(texCoordinates);
                triangleDrawer.draw(originTexture);
            }
            texture = framePool.end();
            
            // Mirrors the mesh render vertically with a one-axis scale before it is placed.
            framePool.begin(textureWidth, textureHeight);
            glViewport(0, 0, textureWidth, textureHeight);
            float[] flapMatrix = GlUtils.IDENTITY_MATRIX.clone();
            scaleM(flapMatrix, 0, 1, -1, 1);
            drawer.draw(texture, flapMatrix, null);
            texture = framePool.end();

            // Places the mesh render into a full-size frame through the sticker matrix, cut by
            // flipTexture, which gives the sticker layer at the output size.
            framePool.begin(width, height);
            glViewport(0, 0, width, height);
            blendFilter.applyTransform(texture, flipTexture, matrix);
            texture = framePool.end();

            // A blurred sticker first replaces the running image with a blur of it, guided by the
            // created mask and the sticker layer, and releases the previous image.
            if (info.blur) {
                tempTexture = texturePool.createTexture(width, height);
                texturePool.bindTarget(tempTexture);
                glViewport(0, 0, width, height);
                blurFilter.blur(effectTexture.getTextureId(), maskTextureId, texture, 1, false);
                effectTexture.release();
                effectTexture = tempTexture;
            }

            tempTexture = texturePool.createTexture(width, height);
            texturePool.bindTarget(tempTexture);
            glViewport(0, 0, width, height);
            // Slider values become shader inputs. brighten 5 gives 0.5; contrast +2 gives 1.56, -2
            // gives 0.6 and 0 stays 1. blend 0 gives alpha 0.1 and blend 1 gives 1.0, so alpha
            // never drops below 0.1.
            float brightness = 0.1f * info.brighten;
            float contrast = 1;
            if (info.contrast > 0) {
                contrast = 1 + info.contrast * 0.28f;
            } else if (info.contrast < 0) {
                contrast = 1 + info.contrast * 0.20f;
            }
            float alpha = 0.1f + 0.9f * info.blend;
            adjustFilter.applyBlend(effectTexture.getTextureId(), texture, info.stickerBean.blendMode, alpha, brightness, contrast);
            // The blended frame becomes the new running image and the previous one is released, so
            // only one reference is carried across iterations.
            texturePool.unbindFramebuffer();
            effectTexture.release();
            effectTexture = tempTexture;
        }
        return effectTexture;
    }

    @Override
    public void onSizeChanged(int width, int height, int totalWidth, int totalHeight) {
        super.onSizeChanged(width, height, totalWidth, totalHeight);
    }

    @Override
    public void release() {
        // Every helper is released and set to null, so initFilters, run by setEnabled, must run
        // again before they exist. maskTextureId and currentTexture are reset so they are rebuilt.
        super.release();
        if (adjustFilter != null) {
            adjustFilter.release();
            adjustFilter = null;
        }
        if (maskFilter != null) {
            maskFilter.release();
            maskFilter = null;
        }
        maskTextureId = -1;
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (triangleDrawer != null) {
            triangleDrawer.release();
            triangleDrawer = null;
        }
        if (framePool != null) {
            framePool.release();
            currentTexture = -1;
            framePool = null;
        }
        if (blurFilter != null) {
            blurFilter.release();
            blurFilter = null;
        }
        if (passFilter != null) {
            passFilter.release();
            passFilter = null;
        }
        // Cached sticker textures and frames are freed last, after the helpers.
        releaseStickers();
    }

    /**
     * Bakes the edit texture into the sticker's own frame and reads it back as a bitmap inside a
     * queued task. A null info, callback, sticker bean or matrix returns without a callback; a
     * missing cached sticker or index calls back with null.
     */
    public void captureStickerBitmap(RoundStickerInfo.StickerItemInfo info, ResultCallback callback) {
        queueTask(() -> {
            if (info == null || callback == null || info.stickerBean == null || info.matrixValues == null) {
                return;
            }
            StickerInfoBean bean = stickerBeans.get(info.id);
            if (bean == null || !textureIndexes.containsKey(info.id)) {
                callback.onResult(null);
                return;
            }
            int currentTexture = textureIndexes.get(info.id);

            float[] matrix = info.matrixValues.clone();

            // The indexed texture is mapped into sticker space with the inverse placement matrix
            // and only then mirrored by the flip flags.
            framePool.begin(bean.getWidth(), bean.getHeight());
            glViewport(0, 0, bean.getWidth(), bean.getHeight());
            float[] reverseMatrix = new float[16];
            Matrix.invertM(reverseMatrix, 0, matrix, 0);
            drawer.draw(currentTexture, reverseMatrix, null);
            currentTexture = framePool.end();
            
            float[] originMatrix = GlUtils.IDENTITY_MATRIX.clone();
            if (info.verticalFlip) {
                Matrix.scaleM(originMatrix, 0, 1, -1, 1);
            }
            if (info.horizontalFlip) {
                Matrix.scaleM(originMatrix, 0, -1, 1, 1);
            }
            framePool.begin(bean.getWidth(), bean.getHeight());
            glViewport(0, 0, bean.getWidth(), bean.getHeight());
            drawer.draw(currentTexture, originMatrix, null);
            currentTexture = framePool.end();
            
            // When erasing, the mapped texture is composited directly into the sticker frame.
            // Otherwise the frame texture is edge-masked with it into a pooled frame, and the
            // result is copied back into the sticker frame.
            if (info.eraser) {
                bean.getGlFrameBuffer().setSize(bean.getWidth(), bean.getHeight());
                glViewport(0, 0, bean.getWidth(), bean.getHeight());
                drawer.drawComposite(currentTexture, null, null, false, true);
            } else {
                framePool.begin(bean.getWidth(), bean.getHeight());
                glViewport(0, 0, bean.getWidth(), bean.getHeight());
                blendFilter.applyEdgeMask(bean.getGlFrameBuffer().getTexture(), currentTexture, true, true);
                currentTexture = framePool.end();
                
                bean.getGlFrameBuffer().setSize(bean.getWidth(), bean.getHeight());
                glViewport(0, 0, bean.getWidth(), bean.getHeight());
                drawer.draw(currentTexture, null, null);
            }
            
            // The frame is unbound before its texture is read, and the bitmap keeps the sticker's
            // own size.
            bean.getGlFrameBuffer().unbind();
            currentTexture = bean.getGlFrameBuffer().getTexture();
            Bitmap bitmap = GlUtils.readBitmap(currentTexture, 0, 0,
                    bean.getWidth(), bean.getHeight());
            callback.onResult(bitmap);
        });
    }

    /**
     * Queues the static EffectRenderer.release onto this filter's task queue.
     */
    public void flushPending() {
        queueTask(EffectRenderer::release);
    }

    /**
     * The flag is written inside a queued task, not at the time of the call.
     */
    public void setInvertMatrix(boolean invertMatrix) {
        queueTask(() -> StickerRenderFilter.this.invertMatrix = invertMatrix);
    }

    /**
     * Drawing mode is the same switch as inverse-matrix masking.
     */
    public void setDrawing(boolean drawing) {
        setInvertMatrix(drawing);
    }

    /**
     * Frees all cached stickers through the queue, whatever roundId is passed.
     */
    public void clearRoundCache(int roundId) {
        queueTask(this::releaseStickers);
    }

    /**
     * Queued with queueTaskFirst, like setEnabled, while the other setters use queueTask.
     */
    public void setRoundId(int roundId) {
        queueTaskFirst(() -> StickerRenderFilter.this.roundId = roundId);
    }

    /**
     * Assigned at once on the caller's thread; the map object itself is kept and read by later
     * process calls.
     */
    public void setTextureIndexes(Map<Integer, Integer> textureIndexes) {
        this.textureIndexes = textureIndexes;
    }

    /**
     * Also creates any missing helpers, so it must run at least once before process can draw.
     */
    public void setEnabled(boolean enabled) {
        queueTaskFirst(() -> {
            this.enabled = enabled;
            initFilters();
        });
    }

    /**
     * An invalid bitmap clears the sticker frame to transparent, and a valid one is uploaded into
     * that frame's texture. runnable still runs when no sticker is cached for the id.
     */
    public void replaceStickerBitmap(RoundStickerInfo.StickerItemInfo info, Bitmap bitmap, Runnable runnable) {
        queueTask(() -> {
            StickerInfoBean bean = stickerBeans.get(info.id);
            if (bean != null) {
                if (!BitmapUtils.isValidBitmap(bitmap)) {
                    bean.getGlFrameBuffer().setSize(bean.getWidth(), bean.getHeight());
                    glViewport(0, 0, bean.getWidth(), bean.getHeight());
                    glClearColor(0, 0, 0, 0);
                    glClear(GL_COLOR_BUFFER_BIT);
                    bean.getGlFrameBuffer().unbind();
                } else {
                    GlUtils.uploadBitmap(bitmap, bean.getGlFrameBuffer().getTexture(), true);
                }
            }
            if (runnable != null) {
                runnable.run();
            }
        });
    }

    // Sticker textures are rebuilt on the next render pass.
    public void markStickersDirty() {
        // Not queued: it only sets the flag that the next non-empty texture update consumes.
        clearPending = true;
    }
}
