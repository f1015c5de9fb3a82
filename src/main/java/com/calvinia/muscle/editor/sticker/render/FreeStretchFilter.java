/*
 * Applies a free-form stretch described by the RoundFreeStretchInfo stored under stretchIndex.
 * When enabled, process first copies the input into a framebuffer texture with meshHelper.
 * stretchSolver then deforms that copy. The solver's output texture id is drawn into a second
 * framebuffer texture, which is returned. setEnabled creates the solver, mesh helper and
 * framebuffer in the same queued task that sets the flag, and release drops all three.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.gl.GlUtils;

import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.freestretch.RoundFreeStretchSolver;
import com.calvinia.muscle.editor.model.image.RoundFreeStretchInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;

/**
 * 自由形变拉伸
 */
public class FreeStretchFilter extends FboAdapter {

    /**
     * -1 until setStretchIndex runs; when RoundPool returns null for the index, process passes the
     * frame through.
     */
    private int stretchIndex = -1;
    private RoundFreeStretchSolver stretchSolver;
    private BodyShaper meshHelper;
    private RenderPipeline frameBuffer;

    /**
     * Starts false, so the filter passes frames through until setEnabled(true) has run.
     */
    private boolean enabled;

    public FreeStretchFilter(PipelineContext pipelineContext) {
        super(pipelineContext);
    }

    private void ensureFrameBuffer() {
        // Fetched once; later calls keep the existing pipeline.
        if (frameBuffer == null) {
            frameBuffer = pipelineContext.getFboManager();
        }
    }

    private void ensureSolver() {
        if (stretchSolver == null) {
            stretchSolver = new RoundFreeStretchSolver();
        }
        if (meshHelper == null) {
            meshHelper = new BodyShaper();
        }
        ensureFrameBuffer();
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        texture.retain();
        if (!enabled) {
            return texture;
        }
        RoundFreeStretchInfo roundFreeStretchInfo = RoundPool.getInstance().getRoundFreeStretchInfo(stretchIndex);
        // frameBuffer is null before setEnabled has run ensureSolver, and again after release;
        // both cases leave the frame unchanged.
        if (roundFreeStretchInfo == null || frameBuffer == null) {
            return texture;
        }

        // 绘制
        GLTexture filteredTexture = frameBuffer.createTexture(width, height);
        frameBuffer.bindTarget(filteredTexture);
        meshHelper.draw(texture.getTextureId(),
                null,
                GlUtils.DEFAULT_TEXCOORDS);
        frameBuffer.unbindFramebuffer();
        // The input has been copied, so the reference taken at the top can be dropped before
        // stretching.
        texture.release();

        // FreeStretch
        stretchSolver.setSize(width, height);
        stretchSolver.setListener(meshHelper);
        // stretch returns a raw texture id rather than a GLTexture, so its result is drawn into a
        // pipeline texture before it is returned.
        int textureId = stretchSolver.stretch(filteredTexture.getTextureId(), roundFreeStretchInfo.getItemInfos());
        texture = frameBuffer.createTexture(width, height);
        frameBuffer.bindTarget(texture);
        meshHelper.draw(textureId,
                null,
                GlUtils.DEFAULT_TEXCOORDS);
        frameBuffer.unbindFramebuffer();
        // The copy existed only as solver input and is released once the final texture is drawn.
        filteredTexture.release();

        return texture;
    }

    @Override
    public void release() {
        super.release();
        if (stretchSolver != null) {
            stretchSolver.release();
            stretchSolver = null;
        }
        if (meshHelper != null) {
            meshHelper.release();
            meshHelper = null;
        }
        if (frameBuffer != null) {
            frameBuffer.releaseAll();
            frameBuffer = null;
        }
    }

    public void setStretchIndex(int stretchIndex) {
        // Only the index changes here; the helpers are built by setEnabled.
        queueTaskFirst(() -> this.stretchIndex = stretchIndex);
    }

    public void setEnabled(boolean enabled) {
        queueTaskFirst(() -> {
            this.enabled = enabled;
            // ensureSolver runs for both true and false, so the helpers exist once setEnabled has
            // been called at all.
            ensureSolver();
        });
    }
}
