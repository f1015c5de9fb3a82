/*
 * Runs an image preview on its own RenderThread: loading, sizing and renderer calls are posted to
 * that thread, while the SurfaceHolder callbacks attach and detach its surface. A load decodes the
 * original bitmap, derives viewportSize from it through limitSize and hands the bitmap to the
 * ImageRenderer; a later preview bitmap replaces previewSize and the viewport in the same way.
 * Most size changes end in updateViewport, which passes viewSize and viewportSize to the renderer
 * and, once both are known, fires onReady. A renderer must be set with setRenderer before loading
 * for it to receive bitmaps, and release tears everything down on the render thread, after which
 * further posts are dropped.
 */
package com.calvinia.muscle.editor.render.preview;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvinia.muscle.editor.render.thread.RenderThread;
import com.calvinia.muscle.editor.q.render.RenderHost;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.DebugAssert;

import common.util.callback.Callback;

/**
 * render thread manager
 */
public class ImagePreviewController {
    private static final String TAG = "s";

    /**
     * Area the image is shown in; taken from the first surfaceChanged when fitToView is on, or set
     * by setViewSize, setSizes and setPreviewSize.
     */
    private Size viewSize;

    /**
     * Size given to the renderer together with viewSize; normally the image size run through
     * limitSize, the result of fitSize, or a size passed in directly.
     */
    private Size viewportSize;
    /**
     * Last dimensions reported by surfaceChanged; the render host's getSize returns a copy of it,
     * or 0x0 before the first change.
     */
    private Size surfaceSize;
    /**
     * Equals originalSize after a load and again after showPreviewImage; setPreviewImage replaces
     * it with the preview bitmap's size.
     */
    private Size previewSize;
    private Size originalSize;

    /**
     * Upper bound for either side of a texture; starts at 4096 and is replaced before each load by
     * the GL-reported limit when that value is positive.
     */
    private int maxTextureSize = 4096;
    private boolean fitToView = true;
    /**
     * Extra cap applied by limitSize; zero or less means no cap beyond maxTextureSize.
     */
    private int maxSizeLimit = -1;

    private RenderThread renderThread;

    private PreviewListener listener;

    /**
     * Result of the last load; setPreview and showPreviewImage return early while it is false.
     */
    private boolean loaded;

    /**
     * Set by markReady and cleared only in release, so onReady fires once until release runs.
     */
    private boolean ready;

    private ImageRenderer renderer;

    /**
     * Decides whether release also releases the renderer; a renderer that is not owned keeps its
     * reference and is left as is.
     */
    private boolean rendererOwned;

    /**
     * Render host handed to the renderer in resetRenderer: it reports the surface size and lets
     * the renderer queue work on the render thread, dropping null tasks and anything posted after
     * release.
     */
    private final RenderHost viewportCallback = new RenderHost() {

        @Override
        public Size getSize() {
            return surfaceSize == null ? new Size(0, 0) : new Size(surfaceSize.getWidth(), surfaceSize.getHeight());
        }

        @Override
        public void postFirst(Runnable runnable) {
            if (renderThread != null && runnable != null) {
                renderThread.post(() -> {
                    runnable.run();
                    requestRedraw();
                });
            }
        }

        @Override
        public void post(Runnable runnable) {
            if (renderThread != null && runnable != null) {
                renderThread.post(runnable);
            }
        }

        // Runs the task, then renders at once on the same thread by calling the frame listener
        // directly instead of requesting a draw.
        @Override
        public void postLast(Runnable runnable) {
            if (renderThread != null && runnable != null) {
                renderThread.post(() -> {
                    runnable.run();
                    textureListener.onFrameAvailable(null);
                });
            }
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        // Set when the surface is destroyed so the next surfaceChanged forces a draw; the first
        // surface after construction does not trigger one.
        private boolean surfaceLost;

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated: ");
            if (renderThread != null) {
                renderThread.attachSurface(holder.getSurface());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged: ");

            surfaceSize = new Size(width, height);
            // Only the first surface size becomes viewSize, because viewSize is non-null
            // afterwards; the posted updateViewport does nothing until viewportSize is known as
            // well.
            if (fitToView && viewSize == null) {
                viewSize = new Size(width, height);
                postToRenderThread(ImagePreviewController.this::updateViewport);
            }
            if (surfaceLost) {
                surfaceLost = false;
                onSurfaceReady();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed: ");
            surfaceLost = true;
            if (renderThread != null) {
                renderThread.detachSurface();
            }
        }
    };


    /**
     * Field initializers, textureListener included, run before this body, so the thread starts
     * with its listener already set.
     */
    public ImagePreviewController() {
        createRenderThread();
    }

    /**
     * Accepts only a file path or a content Uri; any other type throws IllegalArgumentException.
     * The callers reject a null or recycled result.
     */
    private Bitmap loadBitmap(Context context, Object o) {
        Bitmap bitmap;
        if (o instanceof String) {
            bitmap = BitmapUtils.decodeFileWithOptions((String) o, 0, 0, false, true);
        } else if (o instanceof Uri) {
            bitmap = BitmapUtils.decodeUriWithOptions(context, (Uri) o, 0, 0, false, true);
        } else {
            throw new IllegalArgumentException("?");
        }
        return bitmap;

    }

    private void markReady() {
        if (ready) {
            return;
        }
        ready = true;
        if (listener != null) {
            listener.onReady();
        }
    }

    /**
     * Returns without notifying the renderer or marking ready until both sizes exist; markReady
     * still runs when no renderer is set.
     */
    private void updateViewport() {
        if (viewportSize == null || viewSize == null) {
            return;
        }

        if (renderer != null) {
            renderer.onSizeChanged(viewSize, viewportSize);
        }

        markReady();
    }

    private boolean setOriginalImage(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            Log.e(TAG, "setOriginalImage: bitmap invalid");
            return false;
        }

        // previewSize starts equal to the original so the viewport and getClampedOriginalSize have
        // a size before any preview arrives.
        originalSize = new Size(bitmap.getWidth(), bitmap.getHeight());
        viewportSize = limitSize(originalSize);
        previewSize = originalSize;

        if (renderer != null) {
            // The bitmap reaches the renderer only if setRenderer was called earlier; the sizes
            // are updated either way.
            renderer.setOriginalBitmap(bitmap);
        }
        updateViewport();

        return true;
    }

    private boolean setPreviewImage(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            Log.e(TAG, "setPreviewImage: bitmap invalid");
            return false;
        }

        previewSize = new Size(bitmap.getWidth(), bitmap.getHeight());
        viewportSize = limitSize(previewSize);
        if (renderer != null) {
            renderer.setPreviewBitmap(bitmap);
        }
        updateViewport();

        if (listener != null) {
            // Fired on the render thread, and only after a valid bitmap was accepted.
            listener.onPreviewUpdated();
        }

        return true;
    }

    /**
     * Starts from the rect GlUtils.fitRect returns for viewSize and the image aspect ratio. If the
     * image is wider than that rect, the rect is scaled by w/fitWidth capped at 2, and lowered so
     * its longer side is maxTextureSize when it would exceed it; otherwise w and h come back
     * unchanged. Example: fit 1000x750 with w=3000 gives scale 2 and 2000x1500; fit 3072x2048 with
     * w=6144 gives scale 2, canvas 6144 > 4096, so scale becomes 4096/3072 and the result is
     * 4096x2730.
     */
    private Size fitSize(int w, int h) {
        float resultWidth = w;
        float resultHeight = h;
        RectF rect = GlUtils.fitRect(viewSize.getWidth(), viewSize.getHeight(), resultWidth / resultHeight, .01f);
        float fitWidth = rect.width();
        float fitHeight = rect.height();
        if (w > fitWidth) {
            float scale = Math.min(w / fitWidth, 2);
            int maxCanvasSize = (int) (Math.max(fitHeight, fitWidth) * scale);
            if (maxCanvasSize > maxTextureSize && maxTextureSize > 0) {
                scale = maxTextureSize / Math.max(fitHeight, fitWidth);
            }
            resultHeight = fitHeight * scale;
            resultWidth = fitWidth * scale;
        }

        return new Size((int) resultWidth, (int) resultHeight);
    }

    /**
     * Shrinks the longer side to limitSize keeping the aspect ratio, width for landscape and
     * height for square or portrait; sizes within the limit come back unchanged. Example:
     * 6000x4000 with limit 4096 has ratio 1.5, giving width 4096 and height round(2730.67) = 2731.
     */
    private Size clampSize(Size size, int limitSize) {
        int w = size.getWidth();
        int h = size.getHeight();
        float ratio = (float) w / h;
        if (ratio > 1 && w > limitSize) {
            w = limitSize;
            h = Math.round(w / ratio);
        } else if (ratio <= 1 && h > limitSize) {
            h = limitSize;
            w = Math.round(h * ratio);
        }

        return new Size(w, h);
    }

    /**
     * Applies maxSizeLimit when positive, then maxTextureSize, so the result fits within both.
     */
    private Size limitSize(Size size) {
        int limit = maxSizeLimit > 0 ? maxSizeLimit : Integer.MAX_VALUE;
        Size s = clampSize(size, limit);
        s = clampSize(s, maxTextureSize);

        return s;
    }

    /**
     * Runs on the render thread before each load, so a reused renderer gets initPipeline and then
     * its host again for every image.
     */
    private void resetRenderer() {
        if (renderer != null) {
            renderer.initPipeline();
            renderer.setRenderHost(viewportCallback);
        }
    }

    /**
     * Keeps the previous limit when the query returns zero or less.
     */
    private void updateMaxSize() {
        int max = GlUtils.maxTextureSize();
        maxTextureSize = max > 0 ? max : maxTextureSize;
    }

    /**
     * Called after a destroyed surface comes back, to draw at once rather than wait for a
     * requested redraw.
     */
    public void onSurfaceReady() {
        if (renderThread != null) {
            renderThread.drawNow(null);
        }
    }

    public void requestRedraw() {
        if (renderThread != null) {
            renderThread.requestDraw(null);
        }
    }

    private void createRenderThread() {
        renderThread = new RenderThread();
        renderThread.setListener(textureListener);
        renderThread.start();
    }

    /**
     * Only onFrameAvailable does work, rendering through the current renderer; postLast also calls
     * it directly with a null texture.
     */
    private final RenderThread.RenderThreadListener textureListener = new RenderThread.RenderThreadListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (renderer != null) {
                renderer.render();
            }
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onDestroy() {

        }
    };


    /**
     * Silently drops the task once release has cleared renderThread.
     */
    public void postToRenderThread(Runnable runnable) {
        if (renderThread != null) {
            renderThread.post(runnable);
        }
    }

    /**
     * set render stuffs then redraw
     */
    public void postThenRedraw(Runnable runnable) {
        if (renderThread == null || runnable == null) {
            return;
        }

        renderThread.post(() -> {
            runnable.run();
            requestRedraw();
        });
    }

    /**
     * Pauses the render thread, then runs the runnable on it (posted when first is true,
     * otherwise through postSync) and requests a redraw.
     */
    public void queueRunnable(Runnable runnable, boolean first) {
        if (renderThread == null) {
            return;
        }
        // The pause happens on the calling thread before the task is queued; a null runnable still
        // leads to a redraw.
        renderThread.pause();

        if (first) {
            renderThread.post(() -> {
                if (runnable != null) {
                    runnable.run();
                }
                requestRedraw();
            });
        } else {
            renderThread.postSync(() -> {
                if (runnable != null) {
                    runnable.run();
                }
                requestRedraw();
            });
        }

    }


    /**
     * The texture-limit query, pipeline reset, decoding and size update all run on the render
     * thread; onImageLoaded is delivered there and reports false for a bitmap that could not be
     * used.
     */
    public void loadFromUri(final Context context, final Uri uri) {
        postToRenderThread(() -> {
            updateMaxSize();
            resetRenderer();
            loaded = setOriginalImage(loadBitmap(context, uri));

            if (listener != null) {
                listener.onImageLoaded(loaded);
            }
        });
    }


    /**
     * Same sequence as loadFromUri, decoding from a file path with no Context.
     */
    public void loadFromPath(final String path) {
        postToRenderThread(() -> {
            updateMaxSize();
            resetRenderer();
            loaded = setOriginalImage(loadBitmap(null, path));

            if (listener != null) {
                listener.onImageLoaded(loaded);
            }
        });
    }

    /**
     * Queued behind pending tasks, so those run first; afterwards renderThread is null and later
     * posts are dropped. renderThread.release is called from a task on the render thread itself.
     */
    public void release() {
        postToRenderThread(() -> {
            loaded = false;
            ready = false;

            if (renderer != null && rendererOwned) {
                renderer.release();
                renderer = null;
            }

            if (renderThread != null) {
                renderThread.release();
                renderThread = null;
            }

            listener = null;
        });
    }

    public ImageRenderer getRenderer() {
        return renderer;
    }


    /**
     * Clamps previewSize, not originalSize, and only by maxTextureSize, ignoring maxSizeLimit;
     * returns 0x0 until viewport and preview sizes exist. Example: 5000x3000 with limit 4096 has
     * ratio 1.667 and gives 4096x2458, while square or portrait sizes fall through to the height
     * check.
     */
    public Size getClampedOriginalSize() {
        if (viewportSize == null || previewSize == null) {
            return new Size(0, 0);
        }

        Size s = new Size(previewSize.getWidth(), previewSize.getHeight());
        float ratio = (float) previewSize.getWidth() / previewSize.getHeight();
        if (ratio > 1 && previewSize.getWidth() > maxTextureSize) {
            int w = maxTextureSize;
            int h = Math.round(w / ratio);
            return new Size(w, h);
        }

        if (previewSize.getHeight() > maxTextureSize) {
            int h = maxTextureSize;
            int w = Math.round(h * ratio);
            s = new Size(w, h);
        }

        return s;
    }


    public void setFitToView(boolean fitToView) {
        this.fitToView = fitToView;
    }

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    /**
     * Stored on the calling thread; call before loading so resetRenderer and setOriginalImage
     * reach this renderer.
     */
    public void setRenderer(ImageRenderer renderer, boolean rendererOwned) {
        this.renderer = renderer;
        this.rendererOwned = rendererOwned;
    }

    /**
     * Only String paths and Bitmaps are handled; any other object is ignored and the callback is
     * never called. The loaded check and decoding run on the render thread, and the callback
     * receives false when nothing is loaded or the bitmap is invalid.
     */
    public void setPreview(Object thing, Callback<Boolean> callback) {
        if (thing instanceof String || thing instanceof Bitmap) {
            postToRenderThread(() -> {
                if (!loaded) {
                    DebugAssert.checkConditionWithMessage(false, "?");
                    if (callback != null) {
                        callback.accept(false);
                    }
                    return;
                }
                boolean loadSuccess;
                if (thing instanceof String) {
                    loadSuccess = setPreviewImage(loadBitmap(null, thing));
                } else {
                    loadSuccess = setPreviewImage((Bitmap) thing);
                }
                if (callback != null) {
                    callback.accept(loadSuccess);
                }
            });
        }
    }

    /**
     * Read by limitSize, so it affects the next load, preview or toggle rather than the current
     * viewport.
     */
    public void setMaxSize(int maxSize) {
        this.maxSizeLimit = maxSize;
    }

    /**
     * viewportSize becomes the very same Size as viewSize, so the renderer is told both are equal.
     */
    public void setViewSize(Size viewSize) {
        postToRenderThread(() -> {
            ImagePreviewController.this.viewSize = viewSize;
            ImagePreviewController.this.viewportSize = ImagePreviewController.this.viewSize;
            updateViewport();
        });
    }

    public void setSizes(Size viewSize, Size viewportSize) {
        postToRenderThread(() -> {
            ImagePreviewController.this.viewSize = viewSize;
            ImagePreviewController.this.viewportSize = viewportSize;
            updateViewport();
        });
    }

    public void bindSurfaceView(SurfaceView surfaceView) {
        surfaceView.getHolder().addCallback(surfaceCallback);
    }

    /**
     * Changes viewSize, not previewSize, and keeps the current viewportSize.
     */
    public void setPreviewSize(Size size) {
        postToRenderThread(() -> {
            viewSize = new Size(size.getWidth(), size.getHeight());
            updateViewport();
        });
    }

    /**
     * Without ready and both image sizes it logs and returns, though a redraw is still requested
     * afterwards. Otherwise it switches the viewport to the limited original or preview size,
     * telling the renderer only when that changed, then passes the points and flips Y while the
     * original is shown.
     */
    public void showOriginalImage(boolean show, float[] points) {
        postThenRedraw(() -> {
            if (!ready || previewSize == null || originalSize == null) {
                Log.e(TAG, "showOriginalImage: illegal state");
                return;
            }

            Size target;
            if (show) {
                target = limitSize(originalSize);
            } else {
                target = limitSize(previewSize);
            }
            if (!target.equals(viewportSize)) {
                viewportSize = target;
                renderer.onSizeChanged(viewSize, viewportSize);
            }
            renderer.setMatrix(points);
            renderer.setFlipY(show);
            renderer.setShowOriginal(show);
        });
    }

    public void pauseRender() {
        if (renderThread != null) {
            renderThread.pause();
        }
    }

    /**
     * Drops the preview bitmap from the renderer and resets previewSize to originalSize, so the
     * original's limited size becomes the viewport again.
     */
    public void showPreviewImage() {
        postThenRedraw(() -> {
            if (!loaded) {
                return;
            }
            renderer.setPreviewBitmap(null);

            previewSize = originalSize;
            viewportSize = limitSize(previewSize);
            updateViewport();
        });
    }

    /**
     * Fits previewSize to the view through fitSize; the guard rejects null sizes and zero widths
     * before fitSize uses them.
     */
    public void fitViewportToOriginal() {
        postToRenderThread(() -> {
            if (previewSize == null || viewSize == null || previewSize.getWidth() <= 0 || viewSize.getWidth() <= 0) {
                Log.e(TAG, "fitRenderViewportByOriginalSize: invalid size");
                return;
            }

            viewportSize = fitSize(previewSize.getWidth(), previewSize.getHeight());
            updateViewport();
        });
    }

    public Size getOriginalSize() {
        return originalSize;
    }

    /**
     * Returns the stored Size itself, or a new 0x0 before any viewport is set.
     */
    public Size getViewport() {
        return viewportSize == null ? new Size(0, 0) : viewportSize;
    }

    public int getViewHeight() {
        return viewSize != null ? viewSize.getHeight() : 0;
    }

    public Size getViewSize() {
        return viewSize == null ? new Size(0, 0) : viewSize;
    }

    public boolean isReady() {
        return ready;
    }
}
