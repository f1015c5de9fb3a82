/*
 * Passes every frame through unchanged, returning the input texture retained. When active, it also
 * draws the input with a BodyShaper into a separate texture, which callers read through
 * getOverlay. That overlay is rebuilt on every active frame and freed when the filter is
 * deactivated or released.
 */
package com.calvinia.muscle.editor.beauty;

import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

public class PreviewOverlayFilter extends FboAdapter {
    private boolean active;
    private BodyShaper overlayHelper;
    private RenderPipeline renderPool;
    private GLTexture overlay;

    public PreviewOverlayFilter(PipelineContext pipelineContext) {
        super(pipelineContext);
        // Creates the shaper and fetches the render pool at construction, before any process call
        // needs them.
        onInit();
    }

    private void releaseOverlay() {
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        if (active) {
            // Frees the previous frame's overlay first, so at most one overlay texture is held at
            // a time.
            releaseOverlay();
            overlay = renderPool.createTexture(width, height);
            renderPool.bindTarget(overlay);
            overlayHelper.draw(texture.getTextureId(), null, null);
            renderPool.unbindFramebuffer();
        }
        texture.retain();
        return texture;
    }

    @Override
    protected void onInit() {
        super.onInit();
        overlayHelper = new BodyShaper();
        renderPool = pipelineContext.getFboManager();
    }

    @Override
    public void release() {
        super.release();
        releaseOverlay();
        if (overlayHelper != null) {
            overlayHelper.releaseProgram();
            overlayHelper = null;
        }
    }

    public boolean hasOverlay() {
        // A texture object whose id is 0 or less does not count as an overlay.
        return overlay != null && overlay.getTextureId() > 0;
    }

    public GLTexture getOverlay() {
        return overlay;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            releaseOverlay();
        }
    }
}
