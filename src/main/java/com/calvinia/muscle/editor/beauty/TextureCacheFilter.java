/*
 * Optional overlay pass in the render pipeline. When enabled, each frame texture is drawn together
 * with a cached overlay texture into a new texture from the pipeline's manager; otherwise the
 * input is passed through unchanged. The overlay is built lazily from a bitmap sized to the
 * filter's input dimensions, uploaded once, and kept until release deletes it.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.program.TextureRenderer2;
import com.calvinia.muscle.editor.util.BitmapUtils;

public class TextureCacheFilter extends FboAdapter {
    /**
     * GL id of the cached overlay; -1 means none is loaded, so the next enabled frame uploads one.
     */
    private int textureId = -1;
    private boolean enabled;
    private RenderPipeline fboManager;
    private TextureRenderer2 textureRenderer = new TextureRenderer2();

    public TextureCacheFilter(PipelineContext pipelineContext) {
        super(pipelineContext);
        fboManager = pipelineContext.getFboManager();
    }

    private boolean isEnabled() {
        return enabled;
    }

    private void loadTextureIfNeeded() {
        if (enabled && textureId == -1) {
            uploadBitmap(BitmapUtils.createWatermarkBitmap(inWidth,inHeight));
        }
    }

    private GLTexture applyTexture(GLTexture texture, int width, int height) {
        if (!isEnabled()) {
            // The same object is returned as the result, so it is retained here, much as the
            // enabled path hands out a newly created texture.
            texture.retain();
            return texture;
        }
        // 若textureId为-1，重新加载
        loadTextureIfNeeded();
        GLTexture textureDest = fboManager.createTexture(width, height);
        fboManager.bindTarget(textureDest);
        textureRenderer.renderTexture(texture.getTextureId(), textureId);
        // Unbinding after the draw keeps later stages from rendering into textureDest.
        fboManager.unbindFramebuffer();
        return textureDest;
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        return applyTexture(texture, width, height);
    }

    @Override
    public void onSizeChanged(int width, int height, int offset, int orientation) {
        super.onSizeChanged(width, height, offset, orientation);
    }

    @Override
    public void release() {
        super.release();
        if (textureRenderer != null) {
            textureRenderer.release();
            textureRenderer = null;
        }
        if (textureId != -1) {
            GlUtils.deleteTexture(textureId);
            textureId = -1;
        }
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    public void uploadBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // The bitmap is recycled right after upload, so callers cannot use it again; a null or
            // already recycled bitmap leaves textureId as it was.
            textureId = GlUtils.loadBitmap(bitmap);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
