/*
 * Draws each incoming texture into the visible view through a background quad renderer. When a
 * request is pending, it first renders the same texture offscreen and hands the callback a frame
 * texture, a bitmap region or a single pixel colour. Request methods queue tasks that store the
 * callback and target and set exactly one pending flag. The next process call sees that flag, runs
 * the capture, then clears the flags and callback, so each request is served once and a newer
 * request replaces an older unserved one. Quad corners arrive in view pixels and are normalized
 * before reaching the background renderer.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Size;

import com.calvinia.muscle.editor.model.image.MatrixPool;
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;
import com.calvinia.muscle.editor.gl.frame.GlOffscreenFrame;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.BodyShaper;

import java.util.List;

public class PreviewRenderFilter extends FboAdapter {
    private BodyShaper backgroundRenderer;
    private BodyShaper scratchRenderer;
    private boolean pickPending;
    private boolean captureFramePending;
    private boolean captureRectPending;
    private int matrixListId;
    private int viewHeight2;
    private Rect captureRect;
    private Point pickPoint;
    private Callback callback;

    public PreviewRenderFilter(PipelineContext effectContext) {
        super(effectContext);
        // -1 marks no matrix list; renderCapture scales only when the id is above zero, so 0 also
        // means no scaling.
        this.matrixListId = -1;
        this.onInit();
    }

    /**
     * Clearing the callback and every flag after the capture returns the next process call to
     * plain drawing.
     */
    private void finishCapture(final int textureId) {
        this.renderCapture(textureId);
        this.callback = null;
        this.captureFramePending = false;
        this.captureRectPending = false;
        this.pickPending = false;
    }

    private void renderCapture(final int sourceTextureId) {
        int outputWidth = this.inWidth;
        int outputHeight = this.inHeight;
        if (matrixListId > 0) {
            final MatrixPool matrixPool = MatrixPool.getInstance();
            final List<RoundBaseInfo.EditMatrix> matrixList = matrixPool.getMatrixList(matrixListId);
            for (final RoundBaseInfo.EditMatrix editMatrix : matrixList) {
                final float[] matrixScale = editMatrix.getMatrixScale();
                // Scales compound across entries with truncation at each step: a 1000x800 input
                // with scales (0.5, 0.5) then (2, 1) becomes 500x400, then 1000x400.
                outputWidth = (int) (outputWidth * matrixScale[0]);
                outputHeight = (int) (outputHeight * matrixScale[1]);
            }
        }
        // Clamping to 1 keeps the frame and viewport sizes valid when the scale product is zero or
        // negative.
        int safeWidth = Math.max(1, outputWidth);
        int safeHeight = Math.max(1, outputHeight);
        final GlOffscreenFrame frame = new GlOffscreenFrame();
        frame.setSize(safeWidth, safeHeight);
        GLES20.glViewport(0, 0, safeWidth, safeHeight);
        // The source is drawn with the identity matrix at the computed output viewport before any
        // branch reads back.
        scratchRenderer.draw(sourceTextureId, GlUtils.IDENTITY_MATRIX, null);
        if (callback != null && captureFramePending) {
            frame.bind();
            callback.onFrame(frame.getTexture(), safeWidth, safeHeight);
            frame.unbind();
        } else if (callback != null && captureRectPending) {
            int left = 0;
            int top = 0;
            // A null rect, which requestCapture always passes, reads the whole computed output
            // area from the origin.
            if (captureRect != null) {
                left = captureRect.left;
                top = captureRect.top;
                safeWidth = Math.max(1, captureRect.width());
                safeHeight = Math.max(1, captureRect.height());
            }
            Bitmap bitmap = null;
            // If allocation runs out of memory, the bitmap stays null and the callback still
            // receives null.
            try {
                bitmap = GlUtils.readPixels(left, top, safeWidth, safeHeight, false);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            frame.bind();
            frame.unbind();
            callback.onBitmap(bitmap);
        } else if (callback != null && pickPending) {
            // The pick point goes to the read as given, with no coordinate conversion.
            final int pixelColor = GlUtils.readPixel(pickPoint.x, pickPoint.y);
            frame.bind();
            frame.unbind();
            callback.onPixel(pixelColor);
        }
        // A new offscreen frame is created for every capture and released here.
        frame.release();
    }

    private void initScratchRenderer() {
        if (scratchRenderer == null) {
            scratchRenderer = new BodyShaper();
        }
    }

    /**
     * Expects at least eight values, four x,y corners, in view pixels.
     */
    private void setNormalizedPoints(final float[] points) {
        if (points == null || backgroundRenderer == null) {
            return;
        }
        // map view pixel coordinates to the -1..1 range
        final float[] normalizedPoints = points.clone();
        for (int i = 0; i < normalizedPoints.length / 2; ++i) {
            // Each coordinate maps from 0..size to -1..1; with viewWidth 1080, x 0 gives -1, 540
            // gives 0 and 1080 gives 1.
            normalizedPoints[i * 2] = (normalizedPoints[i * 2] - viewWidth / 2.0f) / (this.viewWidth / 2.0f);
            normalizedPoints[i * 2 + 1] = (normalizedPoints[i * 2 + 1] - viewHeight / 2.0f) / (this.viewHeight / 2.0f);
        }
        // Corners are passed to the renderer in input point order 3, 2, 0, 1.
        final float[] quadPoints = new float[8];
        quadPoints[0] = normalizedPoints[6];
        quadPoints[1] = normalizedPoints[7];
        quadPoints[2] = normalizedPoints[4];
        quadPoints[3] = normalizedPoints[5];
        quadPoints[4] = normalizedPoints[0];
        quadPoints[5] = normalizedPoints[1];
        quadPoints[6] = normalizedPoints[2];
        quadPoints[7] = normalizedPoints[3];
        backgroundRenderer.setQuad(quadPoints);
    }

    /**
     * Runs ahead of other queued tasks, whereas setPoints applies at once on the calling thread.
     */
    public void setPointsAsync(final float[] points) {
        if (points == null) {
            return;
        }
        queueTaskFirst(() -> PreviewRenderFilter.this.setNormalizedPoints(points));
    }

    public void setPoints(final float[] points) {
        if (points == null) {
            return;
        }
        setNormalizedPoints(points);
    }

    @Override
    public GLTexture process(final GLTexture input, final int width, final int height) {
        if (captureRectPending || captureFramePending || pickPending) {
            finishCapture(input.getTextureId());
        }
        // The y offset is the surface height minus the view height. With a 1920 surface and a 1080
        // view, the view starts at y 840, so it sits at the top because GL counts y from the
        // bottom.
        GLES20.glViewport(0, this.viewHeight2 - this.viewHeight, this.viewWidth, this.viewHeight);
        backgroundRenderer.draw(input.getTextureId(), GlUtils.IDENTITY_MATRIX, null);
        // Retained because the input texture itself is returned as the output.
        input.retain();
        return input;
    }

    @Override
    protected void onInit() {
        super.onInit();
        backgroundRenderer = new BodyShaper();
        // Sets the clear colour of the background renderer to a light grey.
        backgroundRenderer.clearColor(0.95f, 0.95f, 0.95f, 1.0f);
    }

    @Override
    public void onSizeChanged(final int width, final int height, final int previousWidth, final int previousHeight) {
        super.onSizeChanged(width, height, previousWidth, previousHeight);
        final Size size = pipelineContext.getSize();
        size.getWidth();
        // Only the surface height is kept; process uses it for the viewport offset.
        viewHeight2 = size.getHeight();
    }

    @Override
    public void release() {
        super.release();
        if (backgroundRenderer != null) {
            backgroundRenderer.release();
            backgroundRenderer = null;
        }
        if (scratchRenderer != null) {
            scratchRenderer.release();
            scratchRenderer = null;
        }
    }

    /**
     * Queued after existing tasks. pre runs inside the task after the state is set and before the
     * next process call performs the capture.
     */
    public void requestRectCapture(final Rect rect, final Runnable pre, final Callback callback) {
        queueTaskLast(() -> {
            PreviewRenderFilter.this.initScratchRenderer();
            PreviewRenderFilter.this.callback = callback;
            PreviewRenderFilter.this.captureFramePending = false;
            PreviewRenderFilter.this.captureRectPending = true;
            PreviewRenderFilter.this.pickPending = false;
            PreviewRenderFilter.this.captureRect = rect;
            if (pre != null) {
                pre.run();
            }
        });
    }

    /**
     * Captures the full output as a bitmap through the rect path with no rect.
     */
    public void requestCapture(final Callback callback) {
        requestCaptureWithRunnable(null, callback);
    }

    public void requestCaptureWithRunnable(final Runnable pre, final Callback callback) {
        requestRectCapture(null, pre, callback);
    }

    /**
     * The point is stored and read during the next process call.
     */
    public void requestPixelPick(final Point point, final Callback callback) {
        queueTaskLast(() -> {
            PreviewRenderFilter.this.initScratchRenderer();
            PreviewRenderFilter.this.callback = callback;
            PreviewRenderFilter.this.captureFramePending = false;
            PreviewRenderFilter.this.captureRectPending = false;
            PreviewRenderFilter.this.pickPending = true;
            PreviewRenderFilter.this.pickPoint = point;
        });
    }

    public void requestFrameCapture(final Callback callback) {
        // Queued at the front, unlike rect and pixel requests, so it runs before tasks already
        // waiting.
        queueTaskFirst(() -> {
            PreviewRenderFilter.this.initScratchRenderer();
            PreviewRenderFilter.this.callback = callback;
            PreviewRenderFilter.this.captureFramePending = true;
            PreviewRenderFilter.this.captureRectPending = false;
            PreviewRenderFilter.this.pickPending = false;
        });
    }

    public Size getSize() {
        // Returns the output size, while getViewport pairs the view size with the output size.
        return new Size(outWidth, outHeight);
    }

    public int[] getViewport() {
        return new int[]{
                viewWidth, viewHeight,
                outWidth, outHeight
        };
    }

    public void setMatrixListId(final int id) {
        // Applied as a queued task, so the new list takes effect when the queue runs, not
        // immediately.
        queueTask(() -> PreviewRenderFilter.this.matrixListId = id);
    }

    /**
     * Every hook defaults to doing nothing, so a caller overrides only the one its request
     * triggers.
     */
    public static class Callback {
        protected void onFrame(int textureId, int width, int height) {
        }

        protected void onBitmap(Bitmap bitmap) {
        }

        protected void onPixel(int pixel) {
        }
    }
}
