/*
 * Renders a cutout result from two uploaded bitmaps. setBaseBitmap and setMaskBitmap turn bitmaps
 * into GL textures. process draws the mask texture into a new framebuffer texture, or draws the
 * base texture when no mask exists or inverted is true. The incoming texture is not read; the
 * chosen stored texture takes its place. The constructor calls onInit, which builds the drawing
 * helper and fetches the framebuffer pipeline.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.BodyShaper;

/**
 * 抠图效果
 */
public class MaskFilter extends FboAdapter {
    /**
     * GL texture ids owned by this filter, -1 when absent.
     */
    private int baseTexture = -1;
    private int maskTexture = -1;

    private boolean inverted;

    private BodyShaper maskHelper;
    private RenderPipeline frameBuffer;

    public MaskFilter(PipelineContext pipelineContext) {
        super(pipelineContext);
        onInit();
    }

    private void releaseBaseTexture() {
        if (baseTexture != -1) {
            GlUtils.deleteTexture(baseTexture);
            baseTexture = -1;
        }
    }

    private void releaseMaskTexture() {
        if (maskTexture != -1) {
            GlUtils.deleteTexture(maskTexture);
            maskTexture = -1;
        }
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        int mask = maskTexture;
        // Example: with a mask uploaded and inverted false the mask is drawn; setting inverted to
        // true, or clearing the mask, draws the base texture instead.
        if (mask == -1 || inverted) {
            mask = baseTexture;
        }

        texture = frameBuffer.createTexture(width, height);
        frameBuffer.bindTarget(texture);
        maskHelper.draw(mask,
                GlUtils.QUAD_VERTICES,
                null);
        frameBuffer.unbindFramebuffer();
        return texture;
    }

    @Override
    protected void onInit() {
        super.onInit();
        maskHelper = new BodyShaper();
        // Runs from the constructor, so the helper and pipeline exist before the first process
        // call.
        frameBuffer = pipelineContext.getFboManager();
    }

    @Override
    public void release() {
        super.release();
        releaseBaseTexture();
        // Both owned textures are deleted here because they were created by this filter rather
        // than taken from the pipeline.
        releaseMaskTexture();

        if (maskHelper != null) {
            maskHelper.release();
            maskHelper = null;
        }
    }

    public void setBaseBitmap(Bitmap bitmap) {
        // The old texture is deleted first, so each slot holds at most one texture.
        releaseBaseTexture();

        baseTexture = GlUtils.createTexture(bitmap);
    }

    public void setMaskBitmap(Bitmap bitmap) {
        releaseMaskTexture();

        // A null bitmap leaves the mask cleared, which makes process fall back to the base
        // texture.
        if (bitmap != null) {
            maskTexture = GlUtils.createTexture(bitmap);
        }
    }

    public void setInverted(boolean inverted) {
        // Set directly rather than through a queued task; process reads it on the next frame.
        this.inverted = inverted;
    }
}
