/*
 * Base stage of a texture pipeline: process takes a texture and returns one, and the adapter keeps
 * the input, view and fitted output sizes. The default process returns its input with one extra
 * retain, which matches the reference-count rule FboPipeline.render checks. Tasks and delayed
 * release go through the shared PipelineContext.
 */
package com.calvinia.muscle.editor.q.render;

import android.graphics.RectF;
import android.util.Size;

import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.gpu.GLTexture;

public abstract class FboAdapter {

    protected int inWidth, inHeight;
    protected int outWidth, outHeight;
    protected int viewWidth, viewHeight;

    protected PipelineContext pipelineContext;

    public FboAdapter(PipelineContext pipelineContext) {
        this.pipelineContext = pipelineContext;
    }

    protected void onInit() {
    }

    /**
     * Truncates the fitted rectangle, computed with a tolerance of 1e-4, to whole pixels.
     */
    public Size fitSize(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        float videoScale = (float) videoWidth / videoHeight;
        RectF fitSize = FloatUtils.fitAspect(viewWidth, viewHeight, videoScale, 1.0E-4f);
        return new Size((int) fitSize.width(), (int) fitSize.height());
    }

    public GLTexture process(GLTexture textureId, int width, int height) {
        textureId.retain();
        return textureId;
    }

    /**
     * The output size is the input's aspect fitted inside the view.
     */
    public void onSizeChanged(int inWidth, int inHeight, int viewWidth, int viewHeight) {
        this.inWidth = inWidth;
        this.inHeight = inHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        Size outputSize = fitSize(viewWidth, viewHeight, inWidth, inHeight);
        outWidth = outputSize.getWidth();
        outHeight = outputSize.getHeight();
    }

    public void queueTask(Runnable task) {
        pipelineContext.post(task);
    }

    public void queueTaskFirst(Runnable task) {
        pipelineContext.postFirst(task);
    }

    public void queueTaskLast(Runnable task) {
        pipelineContext.postLast(task);
    }

    public void release() {
    }

    /**
     * In FboPipeline's context, the task is dropped when no RenderHost is set.
     */
    public void releaseLater() {
        pipelineContext.post(this::release);
    }
}
