/*
 * Owns an OES external texture created at init. On each process call it draws that texture through
 * the external-texture renderer into a new pooled texture sized to the given width and height; the
 * incoming texture's content is not used. The sampling transform is whatever matrix the last
 * updateTransform copied from a SurfaceTexture.
 */
package com.calvinia.muscle.editor.render.source;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.SurfaceTexture;

import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.ExternalTextureRenderer;

/**
 * SurfaceTexture滤镜
 */
public class SurfaceTextureFilter extends FboAdapter {

    private ExternalTextureRenderer externalRenderer;
    private RenderPipeline framePool;
    /**
     * -1 marks that no texture is held; release resets it after deleting, so a second release
     * skips the delete.
     */
    private int textureId = -1;
    /**
     * 4x4 column-major matrix as filled by SurfaceTexture.getTransformMatrix; process passes it as
     * the texture transform.
     */
    protected final float[] transformMatrix = new float[16];

    public SurfaceTextureFilter(PipelineContext pipeline) {
        super(pipeline);
        onInit();
    }

    @Override
    protected void onInit() {
        super.onInit();
        textureId = GlUtils.createOesTexture();
        externalRenderer = new ExternalTextureRenderer();
        framePool = pipelineContext.getFboManager();
    }

    @Override
    public GLTexture process(GLTexture texture, int textureWidth, int textureHeight) {
        // The caller receives this freshly created texture; the input texture is neither retained
        // nor released here.
        GLTexture temp = framePool.createTexture(textureWidth, textureHeight);
        framePool.bindTarget(temp);
        externalRenderer.draw(textureId, GlUtils.IDENTITY_MATRIX, transformMatrix);
        framePool.unbindFramebuffer();
        return temp;
    }

    @Override
    public void release() {
        super.release();
        if(externalRenderer != null){
            externalRenderer.release();
            externalRenderer = null;
        }
        if (textureId != -1) {
            GlUtils.deleteTexture(textureId);
            textureId = -1;
        }
    }

    public int getTextureId() {
        return textureId;
    }

    public void updateTransform(SurfaceTexture surfaceTexture) {
        // A null SurfaceTexture leaves the previously copied matrix in place.
        if(surfaceTexture != null) {
            surfaceTexture.getTransformMatrix(transformMatrix);
        }
    }
}
