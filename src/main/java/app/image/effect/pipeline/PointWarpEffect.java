/*
 * FBO stage that draws the incoming texture through a BodyShaper, whose control points arrive in
 * view pixels and are normalized here to -1..1. It also supports a one-shot pixel readback.
 * requestBitmapThen queues a task that stores the callback and raises a flag, and the next process
 * call reads the incoming texture and hands the bitmap over before drawing, clearing both. The
 * main renderer is created in the constructor and freed by release, after which setPoints does
 * nothing.
 */
package app.image.effect.pipeline;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Size;

import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.render.shader.FrameRenderer;

public class PointWarpEffect extends FboAdapter {
    private BodyShaper auxRenderer;
    private BitmapCallback callback;
    private boolean hasPendingBitmap;
    private BodyShaper renderer;
    private int surfaceHeight;

    public PointWarpEffect(PipelineContext pipelineContext) {
        super(pipelineContext);
        onInit();
    }

    private void flushCallback(GLTexture texture) {
        deliverBitmap(texture);
        this.callback = null;
        this.hasPendingBitmap = false;
    }

    private void deliverBitmap(GLTexture texture) {
        // Reads pixels on the GL thread. On OutOfMemoryError the callback still runs and receives
        // null, so callbacks must accept a null bitmap.
        if (this.callback != null && this.hasPendingBitmap) {
            Bitmap b = null;
            try {
                b = GlUtils.readPixels(texture.getTextureId(), 0, 0, texture.getWidth(), texture.getHeight(), false);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            this.callback.onBitmap(b);
        }
    }

    private void ensureAuxRenderer() {
        if (this.auxRenderer == null) {
            this.auxRenderer = new BodyShaper();
        }
    }

    private void setNormalizedPoints(float[] points) {
        if (points != null && this.renderer != null) {
            float[] normalized = (float[]) points.clone();
            // Map pixel coordinates to the -1..1 range.
            for (int i = 0; i < normalized.length / 2; i++) {
                int xIndex = i * 2;
                // Points are interleaved x,y pairs: with viewWidth 1000, x=250 maps to
                // (250-500)/500 = -0.5. An odd trailing value is left unscaled.
                normalized[xIndex] = (normalized[xIndex] - (this.viewWidth / 2.0f)) / (this.viewWidth / 2.0f);
                int yIndex = xIndex + 1;
                normalized[yIndex] = (normalized[yIndex] - (this.viewHeight / 2.0f)) / (this.viewHeight / 2.0f);
            }
            this.renderer.setPoints(normalized);
        }
    }

    @Override
    public GLTexture process(GLTexture texture, int width, int height) {
        // The readback captures the input texture before warping, not the warped result.
        if (this.hasPendingBitmap) {
            flushCallback(texture);
        }
        // Anchor the viewport to the top of the surface.
        GLES20.glViewport(0, this.surfaceHeight - this.viewHeight, this.viewWidth, this.viewHeight);
        this.renderer.draw(texture.getTextureId(), GlUtils.IDENTITY_MATRIX, null);
        // Returns the same texture with one more reference, the way the other stages pass their
        // input through unchanged.
        texture.retain();
        return texture;
    }

    @Override
    protected void onInit() {
        super.onInit();
        BodyShaper mainRenderer = new BodyShaper();
        this.renderer = mainRenderer;
        mainRenderer.setClearColor(0.95f, 0.95f, 0.95f, 1.0f);
    }

    @Override
    public void onSizeChanged(int x, int y, int width, int height) {
        super.onSizeChanged(x, y, width, height);
        Size size = this.pipelineContext.getSize();
        size.getWidth();
        // surfaceHeight sets the viewport offset in process, because GL viewports count from the
        // bottom: a 1920 surface with a 1080 view gives y = 840.
        this.surfaceHeight = size.getHeight();
    }

    @Override
    public void release() {
        super.release();
        FrameRenderer mainRenderer = this.renderer;
        if (mainRenderer != null) {
            mainRenderer.release();
            this.renderer = null;
        }
        FrameRenderer secondaryRenderer = this.auxRenderer;
        if (secondaryRenderer != null) {
            secondaryRenderer.release();
            this.auxRenderer = null;
        }
    }

    public void requestBitmap(BitmapCallback bitmapCallback) {
        requestBitmapThen(null, bitmapCallback);
    }

    public void requestBitmapThen(Runnable runnable, BitmapCallback bitmapCallback) {
        // Deferred with queueTaskLast, so the callback is set from the pipeline's task queue and
        // the optional runnable runs only after it is set.
        queueTaskLast(() -> {
            ensureAuxRenderer();
            this.callback = bitmapCallback;
            this.hasPendingBitmap = true;
            if (runnable != null) {
                runnable.run();
            }
        });
    }

    public void setPoints(float[] points) {
        if (points == null) {
            return;
        }
        setNormalizedPoints(points);
    }

    public static abstract class BitmapCallback {
        protected abstract void onBitmap(Bitmap bitmap);
    }
}
