/*
 * Copies the incoming frame into a pooled view-sized texture through a quad renderer whose texture
 * rectangle follows the crop. It then renders that texture through a colored-rectangle renderer at
 * the view size; the rectangle defaults to light gray over the whole unit area. setCrop and
 * setCallback are queued with queueTaskFirst, and setCrop updates both renderers and the crop
 * rectangle together. When a crop and a callback are both set, the next process call first reads
 * the cropped pixels into a Bitmap, delivers it and clears the callback.
 */
package com.calvinia.muscle.editor.render.source;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.render.shader.shape.ColorRectRenderer;

import common.util.callback.Callback;

/**
 * 纯色背景滤镜
 */
public class BackgroundFilter extends FboAdapter {
    private BodyShaper quadRenderer;
    private ColorRectRenderer colorRect;
    private RectF cropRect;
    private Callback<Bitmap> bitmapCallback;
    private boolean enabled = true;
    private RenderPipeline framePool;

    public BackgroundFilter(PipelineContext pipeline) {
        super(pipeline);
        onInit();
    }

    @Override
    protected void onInit() {
        super.onInit();
        quadRenderer = new BodyShaper();
        colorRect = new ColorRectRenderer();
        colorRect.setColor(new float[]{0.91f, 0.91f, 0.91f, 1.0f});
        colorRect.setRect(new RectF(0, 0, 1, 1));
        framePool = pipelineContext.getFboManager();
    }

    @Override
    public GLTexture process(GLTexture texture, int textureWidth, int textureHeight) {
        // This retain is balanced by the release after the copy; when disabled, the input is
        // returned still holding this extra reference.
        texture.retain();
        if (!enabled) {
            return texture;
        }
        captureCrop(texture);
        GLTexture temp = framePool.createTexture(viewWidth, viewHeight);
        framePool.bindTarget(temp);
        quadRenderer.draw(texture.getTextureId(), null, null);
        framePool.unbindFramebuffer();
        texture.release();

        // colorRect.render draws into whatever target is bound after the unbind, so the viewport
        // is reset to the full view size first.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        colorRect.render(temp.getTextureId());

        return temp;
    }

    // Reads the cropped region once and hands it to the pending callback.
    private void captureCrop(GLTexture texture) {
        // Both a crop and a callback must be set; otherwise no pixels are read and process goes on
        // as usual.
        if (cropRect == null || bitmapCallback == null) {
            return;
        }
        GLTexture temp = framePool.createTexture(viewWidth, viewHeight);
        framePool.bindTarget(temp);
        // The frame is drawn flipped into a scratch texture so the read-back rows line up with the
        // crop rectangle's top-left coordinates.
        quadRenderer.draw(texture.getTextureId(), GlUtils.FLIP_MATRIX, null);
        // Crop fractions scale to pixels and truncate: a rect of 0.25,0,0.75,0.5 on a 1000x800
        // view reads x 250, y 0, width 500, height 400.
        Bitmap crop = GlUtils.readBitmap(
                (int) (cropRect.left * viewWidth),
                (int) (cropRect.top * viewHeight),
                (int) (cropRect.width() * viewWidth),
                (int) (cropRect.height() * viewHeight),
                false
        );
        framePool.unbindFramebuffer();
        temp.release();
        bitmapCallback.onCallback(crop);
        // Clearing the callback means each setCallback yields at most one bitmap.
        bitmapCallback = null;
    }

    @Override
    public void release() {
        super.release();
        if (quadRenderer != null) {
            quadRenderer.release();
            quadRenderer = null;
        }
        if (colorRect != null) {
            colorRect.release();
            colorRect = null;
        }
    }

    public void setCallback(Callback<Bitmap> bitmapCallback) {
        // The assignment is queued, not done directly, so it takes effect when the queued task
        // runs.
        queueTaskFirst(() -> this.bitmapCallback = bitmapCallback);
    }

    public void setCrop(RectF drawRect, RectF textureRect) {
        queueTaskFirst(() -> {
            // The null checks cover a crop queued after release has cleared the renderers.
            if (quadRenderer != null) {
                quadRenderer.setTextureRect(textureRect);
            }
            if (colorRect != null) {
                colorRect.setRect(drawRect);
            }
            cropRect = drawRect;
        });
    }

}
