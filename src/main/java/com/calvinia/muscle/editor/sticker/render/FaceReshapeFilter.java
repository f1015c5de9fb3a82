/*
 * Keeps an editable byte mask in a FaceReshapeModel and renders a warped face from it. Edits from
 * applyReshape, applyWarp and setMask run as queued tasks that change the model. On each process
 * call, the model's output for the input texture is rendered into maskTexture. When round reshape
 * info exists, faceWarper then combines the accumulated warp texture, the mask and a copy of the
 * overlay, optionally blending the overlay on top. setActive(true) must run before process does
 * any work; it also creates the renderers and takes the FBO pool. Mask changes are reported by
 * comparing against a clone taken when the model is created.
 */
package com.calvinia.muscle.editor.sticker.render;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.gl.renderer.reshape.FaceReshapeModel;
import com.calvinia.muscle.editor.gl.renderer.reshape.FaceWarpRenderer;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundReshapeInfo;
import com.calvinia.muscle.editor.reshape.EditOperation;

import java.util.Arrays;

public class FaceReshapeFilter extends WarpFilterBase {

    private FaceReshapeModel reshapeEngine; // 滤镜特效
    /**
     * A clone of the model's mask taken when the model is created. It is the baseline for
     * hasChanges, isMaskChanged, resetMask and setMask(null), and it is cleared by
     * releaseResources.
     */
    private byte[] originalMask;  // 初始蒙版

    protected FaceWarpRenderer faceWarper; // warp绘制器
    protected BodyShaper copyRenderer; // 普通绘制
    private RenderPipeline framebufferPool;

    /**
     * A pooled copy of the most recent distinct input. It is copied again only when the input's
     * texture id changes.
     */
    private GLTexture lastTexture; // 最近一次绘制的纹理
    private GLTexture maskTexture;

    private boolean active;
    private int faceIndex = -1;

    /**
     * -1 means no overlay. It is set directly rather than through the task queue.
     */
    private int overlayTextureId = -1;

    /**
     * A copy of the overlay texture made by renderInput, or a transparent texture when the overlay
     * id is -1.
     */
    private GLTexture resultTexture;
    /**
     * The output of the last renderWarp. It is used as the base for the next warp, so warps build
     * on each other.
     */
    private GLTexture warpedTexture;
    private boolean maskVisible;
    /**
     * Zero means no size has been seen yet, and sizeChanged then reports false.
     */
    private int lastWidth, lastHeight;

    public FaceReshapeFilter(PipelineContext context) {
        super(context);
    }

    @Override
    public GLTexture process(GLTexture inputTexture, int width, int height) {
        inputTexture.markUsed();
        if (!active) return inputTexture;
        // The input is copied into a pooled buffer because the input itself is released below,
        // while lastTexture must survive to serve as the warp base.
        if (lastTexture == null || lastTexture.getId() != inputTexture.getId()) {
            GLTexture framebuffer = framebufferPool.obtain(width, height);
            framebufferPool.bindFramebuffer(framebuffer);
            copyRenderer.draw(inputTexture.getId(), null, null);
            framebufferPool.unbindFramebuffer();

            if (lastTexture != null) {
                lastTexture.release();
            }
            lastTexture = framebuffer;
        }
        // Call this only once per frame, because it records the new size; a second call in the
        // same frame would return false.
        boolean sizeChanged = sizeChanged(width, height);
        RoundReshapeInfo info = RoundPool.getInstance().getRoundReshapeInfo(faceIndex);
        // When info exists, the mask is rendered again below anyway. So this pass matters when
        // info is null or before the first warp.
        if (maskTexture == null || maskTexture.getId() < 0 || sizeChanged) {
            renderMask(inputTexture.getId(), width, height);
        }
        // With no reshape info the input passes through, but lastTexture and the mask have still
        // been refreshed.
        if (info == null) {
            return inputTexture;
        } else {
            if (sizeChanged) {
                // On a size change the warp output is rebuilt at the new size. renderWarp needs
                // maskTexture, which the check above has just produced.
                renderWarp(width, height);
            }
            // 更新蒙版纹理
            renderMask(inputTexture.getId(), width, height);
            // This is the fallback used when there is no overlay or the warp or result texture is
            // not ready, for example before the first renderWarp when warpedTexture is null. It
            // outputs the mask texture, plus the overlay only when an id is set and the overlay is
            // visible.
            if (overlayTextureId == -1 || warpedTexture == null || warpedTexture.getId() <= 0 || resultTexture == null || resultTexture.getId() <= 0) {
                GLTexture maskOutput = framebufferPool.obtain(width, height);
                framebufferPool.bindFramebuffer(maskOutput);
                copyRenderer.draw(maskTexture.getId(), null, null);
                if (overlayTextureId != -1 && maskVisible) {
                    copyRenderer.drawBlend(overlayTextureId, null, null, false, true);
                }
                framebufferPool.unbindFramebuffer();
                // A new pooled texture is returned, so the caller's input is released here.
                inputTexture.release();
                return maskOutput;
            }

            GLTexture warpOutput = framebufferPool.obtain(width, height);
            framebufferPool.bindFramebuffer(warpOutput);
            faceWarper.render(warpedTexture.getId(), maskTexture.getId(), resultTexture.getId(), width, height);
            if (maskVisible) {
                copyRenderer.drawBlend(overlayTextureId, null, null, false, true);
            }
            framebufferPool.unbindFramebuffer();
            inputTexture.release();
            return warpOutput;
        }
    }

    /**
     * A new pooled texture is drawn on every call; the previous mask is released only after the
     * new one is filled.
     */
    private void renderMask(int textureId, int width, int height) {
        if (reshapeEngine == null || framebufferPool == null) {
            initResources();
        }
        GLTexture maskTexture = framebufferPool.obtain(width, height);
        framebufferPool.bindFramebuffer(maskTexture);
        reshapeEngine.render(textureId);
        framebufferPool.unbindFramebuffer();
        if (this.maskTexture != null) {
            this.maskTexture.release();
        }
        this.maskTexture = maskTexture;
    }

    /**
     * Clears to transparent black first, so an id of -1 yields an empty transparent texture
     * instead of stale pool contents.
     */
    private void renderInput(int textureId, int width, int height) {
        GLTexture inputTexture = framebufferPool.obtain(width, height);
        framebufferPool.bindFramebuffer(inputTexture);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (textureId != -1) {
            copyRenderer.draw(textureId, null, null);
        }
        framebufferPool.unbindFramebuffer();
        if (resultTexture != null) {
            resultTexture.release();
        }
        resultTexture = inputTexture;
    }


    /**
     * The model and the baseline clone are created only once; the pool reference is fetched again
     * on each call.
     */
    private void initResources() {
        if (reshapeEngine == null) {
            reshapeEngine = new FaceReshapeModel();
            originalMask = reshapeEngine.getMask().clone();
        }
        if (faceWarper == null) {
            faceWarper = new FaceWarpRenderer();
        }
        if (copyRenderer == null) {
            copyRenderer = new BodyShaper();
        }
        framebufferPool = pipelineContext.getFboManager();
    }

    /**
     * Does nothing without a mask. If no result texture exists, a transparent one is created first
     * so the warper always has three inputs.
     */
    public void renderWarp(int width, int height) {
        if (maskTexture == null) {
            return;
        }
        if (faceWarper == null || framebufferPool == null) {
            initResources();
        }
        if (resultTexture == null || resultTexture.getId() < 0) {
            renderInput(-1, width, height);
        }

        // Prefers the previous warp output so successive warps accumulate, and falls back to the
        // copied input.
        GLTexture base = warpedTexture != null && warpedTexture.getId() >= 0
                ? warpedTexture
                : lastTexture;
        if (base == null){
            return;
        }
        GLTexture warpedFB = framebufferPool.obtain(width, height);
        framebufferPool.bindFramebuffer(warpedFB);
        faceWarper.render(base.getId(), maskTexture.getId(), resultTexture.getId(), width, height);
        framebufferPool.unbindFramebuffer();
        if (warpedTexture != null) {
            warpedTexture.release();
        }
        warpedTexture = warpedFB;
        // The result texture is refreshed from the overlay only after the warp, so this warp used
        // the previous result.
        renderInput(overlayTextureId, width, height);
    }

    /**
     * Before the model exists, or after releaseResources, both arrays are null and the result is
     * false.
     */
    public boolean hasChanges() {
        return !Arrays.equals(getMask(), originalMask);
    }

    /**
     * A null mask is reported as unchanged.
     */
    public boolean isMaskChanged(byte[] mask) {
        if (mask != null) {
            return !Arrays.equals(mask, originalMask);
        } else {
            return false;
        }
    }

    /**
     * Frees the GPU textures and the model. The overlay id is only forgotten, not deleted, and the
     * renderers and pool stay until release().
     */
    public void releaseResources() {
        if (overlayTextureId != -1) {
            overlayTextureId = -1;
        }

        if (warpedTexture != null) {
            warpedTexture.release();
            warpedTexture = null;
        }

        if (maskTexture != null) {
            maskTexture.release();
            maskTexture = null;
        }

        if (lastTexture != null) {
            lastTexture.release();
            lastTexture = null;
        }

        if (resultTexture != null) {
            resultTexture.release();
            resultTexture = null;
        }

        if (reshapeEngine != null) {
            reshapeEngine.release();
            reshapeEngine = null;
            originalMask = null;
        }
    }

    public void resetMask() {
        // A clone is passed so the baseline array itself is never handed to the model.
        byte[] mask = originalMask.clone();
        setMask(mask);
    }

    // #region 设置方法
    public void setFaceIndex(int faceIndex) {
        queueTaskFirst(() -> {
            this.faceIndex = faceIndex;
        });
    }

    /**
     * initResources runs even when active is false.
     */
    public void setActive(boolean active) {
        queueTaskFirst(() -> {
            this.active = active;
            initResources();
        });

    }

    /**
     * 直接传入蒙版
     */
    public void setMask(byte[] mask) {
        // Uses queueTask rather than queueTaskFirst, like applyReshape, so mask replacements and
        // brush edits run in the order they were submitted. The call is ignored until the model
        // exists.
        queueTask(() -> {
            if (reshapeEngine != null) {
                // A null mask restores a clone of the baseline; a non-null array is passed as
                // given.
                byte[] data = mask == null ? originalMask.clone() : mask;
                reshapeEngine.setMask(data);
            }
        });
    }

    public void setOverlayTextureId(int overlayTextureId) {
        // Not queued, so the next process call sees the new id directly.
        this.overlayTextureId = overlayTextureId;
    }

    public void setShowOverlay(boolean isShowOverlay) {
        queueTask(() -> {
            maskVisible = isShowOverlay;
        });
    }

    public void applyReshape(PointF point1, PointF point2, EditOperation operation, float radius) {
        queueTask(() -> {
            if (reshapeEngine == null) return;
            switch (operation) {
                case RESHAPE:
                    reshapeEngine.reshape(point1, point2, radius);
                    break;
                case REFINE:
                    reshapeEngine.refine(point1, point2, radius);
                    break;
                case RESTORE:
                    reshapeEngine.restore(point1, point2, radius);
                    break;
            }
        });
    }

    public byte[] getMask() {
        return reshapeEngine != null ? reshapeEngine.getMask() : null;
    }

    public void applyWarp(PointF currentPos, float radius, float intensity) {
        // Unlike applyReshape, this task is queued at the front.
        queueTaskFirst(() -> {
            if (reshapeEngine == null) return;
            reshapeEngine.warp(currentPos, radius, intensity);
        });
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Keeps the model's size in step with the filter; updateSize does the same for callers
        // outside the size-change callback.
        if (reshapeEngine != null) reshapeEngine.setSize(new int[]{width, height});
    }

    public void updateSize(int width, int height) {
        if (reshapeEngine != null) reshapeEngine.setSize(new int[]{width, height});
    }

    @Override
    public void release() {
        super.release();
        if (faceWarper != null) {
            faceWarper.release();
            faceWarper = null;
        }

        if (copyRenderer != null) {
            copyRenderer.release();
            copyRenderer = null;
        }
        // The sizes are zeroed so the first frame after release does not count as a size change.
        lastWidth = 0;
        lastHeight = 0;

        if (framebufferPool != null) {
            framebufferPool.releaseAll();
            framebufferPool = null;
        }
    }

    /**
     * For example, with 0x0 recorded, a call with 1080x1920 returns false. A following call with
     * 720x1280 returns true, and then 720x1280 is recorded.
     */
    private boolean sizeChanged(int width, int height) {
        boolean isChanged = ((width != lastWidth) || (height != lastHeight))
                && (lastWidth != 0) && (lastHeight != 0);
        lastWidth = width;
        lastHeight = height;
        return isChanged;
    }
}
