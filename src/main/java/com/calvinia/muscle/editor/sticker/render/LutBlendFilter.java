/*
 * Applies a colour lookup filter and an optional overlay image chosen by the RoundFilterInfo
 * stored under filterIndex. process checks that the FilterBean is downloaded. It uploads the LUT
 * and overlay bitmaps as GL textures only when their names differ from the cached lutName and
 * imageName. The LUT pass then renders at the info's progress. If an overlay texture is loaded, it
 * is blended on top at the same progress. Uploaded textures and names persist between frames, so
 * repeated frames reuse them and switching filters reloads them.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.prilaren.utils.EncryptShaderUtil;
import com.calvinia.muscle.editor.bean.FilterBean;
import com.calvinia.muscle.editor.gl.filter.blend.BlendFilter;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.gl.filter.effect.LutFilter;
import com.calvinia.muscle.editor.manager.FilterManager;
import com.calvinia.muscle.editor.model.image.RoundFilterInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.util.BitmapUtils;

/**
 * 滤镜
 */
public class LutBlendFilter extends FboAdapter {
    /**
     * Name of the LUT currently held in lutTexture; null means none is loaded, which forces a load
     * on the next frame.
     */
    private String lutName;
    private String imageName;

    private int filterIndex = -1;
    private LutFilter lutFilter;
    /**
     * GL texture id, -1 when nothing is uploaded; imageTexture follows the same rule.
     */
    private int lutTexture = -1;
    /**
     * Either flag turns the whole filter into a pass-through, not only the named pass.
     */
    private boolean bypassLut, bypassImage;
    private BlendFilter blendFilter;
    private int imageTexture = -1;
    private RenderPipeline frameBuffer;

    public LutBlendFilter(PipelineContext pipelineContext) {
        super(pipelineContext);
    }

    private void releaseImageTexture() {
        if (imageTexture != -1) {
            GlUtils.deleteTexture(imageTexture);
            imageTexture = -1;
        }
    }

    private void releaseLutTexture() {
        if (lutTexture != -1) {
            GlUtils.deleteTexture(lutTexture);
            lutTexture = -1;
        }
    }

    private void loadImageTexture(String imageName, int blendMode) {
        releaseImageTexture();
        if (TextUtils.isEmpty(imageName)) {
            return;
        }
        // A new BlendFilter is built only when the blend mode changes, so filters with the same
        // mode share one.
        if (blendFilter == null || blendFilter.blendMode != blendMode) {
            blendFilter = new BlendFilter(blendMode);
        }
        Bitmap bmp = EncryptShaderUtil.instance.getImageFromFullPath(imageName);
        // An unreadable image leaves imageTexture at -1 after the release above, so the blend pass
        // is skipped and the caller leaves imageName null.
        if (!BitmapUtils.isValidBitmap(bmp)) {
            return;
        }
        imageTexture = GlUtils.uploadBitmap(bmp);
        // The bitmap is recycled right after upload; only the texture id is kept.
        BitmapUtils.recycleBitmap(bmp);
    }

    private void loadLutTexture(String lutName) {
        releaseLutTexture();
        if (TextUtils.isEmpty(lutName)) {
            return;
        }
        if (lutFilter == null) {
            lutFilter = new LutFilter();
        }
        Bitmap bmp = EncryptShaderUtil.instance.getImageFromFullPath(lutName);
        if (!BitmapUtils.isValidBitmap(bmp)) {
            lutTexture = -1;
            return;
        }
        lutTexture = GlUtils.uploadBitmap(bmp);
        BitmapUtils.recycleBitmap(bmp);
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        // Retained so early returns can hand back the input; the LUT pass releases this reference
        // after reading it.
        texture.retain();
        if (bypassLut || bypassImage) {
            return texture;
        }

        RoundFilterInfo roundFilterInfo = RoundPool.getInstance().getRoundFilterInfo(filterIndex);
        // A missing bean or a progress of 0 returns the frame unchanged.
        if (roundFilterInfo == null || roundFilterInfo.getFilterBean() == null || roundFilterInfo.progress == 0) {
            return texture;
        }
        FilterBean filterBean = roundFilterInfo.getFilterBean();
        if (!FilterManager.isFilterDownloaded(filterBean)) {
            return texture;
        }

        // Example: with lutName "a" and a bean naming "b", the old texture is deleted and "b" is
        // loaded; if that load fails, lutName becomes null and the next frame tries again.
        if (!filterBean.lutName.equals(lutName)) {
            loadLutTexture(FilterManager.getLutFile(filterBean).getPath());
            lutName = lutTexture == -1 ? null : roundFilterInfo.getFilterBean().lutName;
        }
        // A bean without an image name keeps any earlier overlay texture and name, but the blend
        // step below also checks filterBean.imageName, so that overlay is not drawn.
        if (!TextUtils.isEmpty(filterBean.imageName) && !filterBean.imageName.equals(imageName)) {
            loadImageTexture(FilterManager.getImageFile(roundFilterInfo.getFilterBean()).getPath(), filterBean.blendMode);
            imageName = imageTexture == -1 ? null : roundFilterInfo.getFilterBean().imageName;
        }
        // Without a LUT nothing is rendered, even if an overlay is loaded.
        if (lutTexture == -1) {
            return texture;
        }

        GLTexture resultTexture = frameBuffer.createTexture(width, height);
        frameBuffer.bindTarget(resultTexture);
        // LUT
        lutFilter.apply(texture.getTextureId(), lutTexture, roundFilterInfo.progress, -0.05f);
        frameBuffer.unbindFramebuffer();
        texture.release();

        // BLEND
        if (imageTexture != -1 && !TextUtils.isEmpty(filterBean.imageName)) {
            texture = frameBuffer.createTexture(width, height);
            frameBuffer.bindTarget(texture);
            blendFilter.blend(resultTexture.getTextureId(), imageTexture, roundFilterInfo.progress);
            frameBuffer.unbindFramebuffer();
            resultTexture.release();
            resultTexture = texture;
        }

        return resultTexture;
    }

    @Override
    public void release() {
        super.release();
        // Deleting the textures and clearing both names means the next frame reloads from scratch.
        releaseLutTexture();
        releaseImageTexture();
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }
        imageName = null;
        if (lutFilter != null) {
            lutFilter.release();
            lutFilter = null;
        }
        if (frameBuffer != null) {
            frameBuffer.releaseAll();
            frameBuffer = null;
        }
        lutName = null;
    }

    public void setFilterIndex(int filterIndex) {
        queueTaskFirst(() -> {
            // frameBuffer is set only here, and release nulls it, so setFilterIndex must run again
            // before another frame is rendered.
            frameBuffer = pipelineContext.getFboManager();
            this.filterIndex = filterIndex;
        });
    }

    public void setBypassLut(boolean bypassLut) {
        queueTaskFirst(() -> this.bypassLut = bypassLut);
    }

    public void setBypassImage(boolean bypassImage) {
        queueTaskFirst(() -> this.bypassImage = bypassImage);
    }
}
