/*
 * Draws a magnifier inset over the frame. The inset is a zoomed crop of the input shown in a
 * VIEW_WIDTH by VIEW_HEIGHT box in the left corner away from the touch. A second layer is drawn by
 * a Canvas callback into a Surface backed by an OES texture. Under a lock, magnifyAt maps the
 * touch into image coordinates, picks the corner, and sets vertex and texture coordinates on both
 * drawers. A background task then paints the callback's canvas into the surface; when that frame
 * arrives, onFrameAvailable updates the OES texture. process blends the crop and then the OES
 * layer. setEnabled(true) must run first to create the texture and surface.
 */
package com.calvinia.muscle.editor.sticker.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.BodyShaper;
import com.calvinia.muscle.editor.render.shader.ExternalTextureRenderer;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;

import java.util.concurrent.locks.ReentrantLock;

public class MagnifyFilter extends FboAdapter {
    /**
     * 放大倍数
     */
    public static float DEFAULT_ZOOM = 1.2f;

    /**
     * These are pixel sizes converted from dp once, when the class is loaded.
     */
    public static int VIEW_WIDTH = ScreenUtils.dpToPx(150);
    public static int VIEW_HEIGHT = ScreenUtils.dpToPx(150);
    public static int CLOSE_SIZE = ScreenUtils.dpToPx(45);

    /**
     * The raw touch point, used only to choose the corner.
     */
    private final float[] touchPoint = new float[2];
    /**
     * The position in output-image pixels, after the view matrix is inverted and the centring
     * offset removed.
     */
    private final float[] mappedPoint = new float[2];
    /**
     * The view's Y scale. Dividing the crop by it keeps the zoom at DEFAULT_ZOOM relative to what
     * is on screen.
     */
    private float scale = 1f;
    private final float[] matrixValues = new float[9];
    private final Matrix inverseMatrix = new Matrix();
    private final RectF magnifyRect = new RectF();
    private final RectF drawRect = new RectF();
    private int textureId = -1;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Guards the point, rect and coordinate state shared between the caller's thread and the
     * background canvas draw.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * When true, the corner is chosen again on every call instead of staying fixed after the first
     * choice.
     */
    private boolean needsReset = false;

    /**
     * 1：左上角
     * 2：左下角
     */
    private int mode = 0;

    private BodyShaper drawer = new BodyShaper();

    private ExternalTextureRenderer filter;

    private boolean enabled = false;

    public MagnifyFilter(PipelineContext context) {
        super(context);
    }

    /**
     * The OES texture, SurfaceTexture, Surface and external renderer are created together, once,
     * while textureId is -1. The buffer is sized to the inset so the canvas matches the box.
     */
    protected void initialize() {
        if (drawer == null) {
            drawer = new BodyShaper();
        }
        if (textureId == -1) {
            textureId = GlUtils.createOesTexture();
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setDefaultBufferSize(VIEW_WIDTH, VIEW_HEIGHT);
            surfaceTexture.setOnFrameAvailableListener(this::onFrameAvailable);

            surface = new Surface(surfaceTexture);

            filter = new ExternalTextureRenderer();
        }
    }

    private void onFrameAvailable(SurfaceTexture surfaceTexture) {
        try {
            // Failures are printed, not rethrown, so the listener keeps running.
            surfaceTexture.updateTexImage();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        queueTaskFirst(() -> {});
    }

    public void reset() {
        // Queued, so the corner is re-chosen on the first magnifyAt after the task runs.
        queueTask(() -> mode = 0);
    }

    public void setNeedsReset(boolean needsReset) {
        this.needsReset = needsReset;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling only stops drawing; nothing is released until release().
        if (enabled) {
            initialize();
        }
    }

    public void magnify(float[] position, Matrix matrix, MagnifyDrawCallback callback) {
        magnifyAt(position, position, matrix, callback);
    }

    public void magnifyAt(float[] position, float[] point, Matrix matrix, MagnifyDrawCallback callback) {
        // Invalid input queues an empty task and draws nothing new.
        if (!enabled || position == null || position.length != 2 || point == null || point.length != 2 || matrix == null) {
            queueTaskFirst(() -> {});
            return;
        }
        lock.lock();
        touchPoint[0] = point[0];
        touchPoint[1] = point[1];

        // This is the offset that centres the output inside the view. For example, a 1080 view
        // with a 1000 output gives 40, which is then subtracted so the point is relative to the
        // image.
        float offX = (viewWidth - outWidth) / 2f;
        float offY = (viewHeight - outHeight) / 2f;
        matrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(mappedPoint, position);
        mappedPoint[0] -= offX;
        mappedPoint[1] -= offY;
        matrix.getValues(matrixValues);
        // Only the Y scale is read, and it is used for both crop dimensions.
        scale = matrixValues[Matrix.MSCALE_Y];

        updateVertices();
        updateTexCoords();
        lock.unlock();
        ThreadUtils.runInBackground(() -> {
            // tryLock makes the background draw skip the frame and log, rather than wait, while
            // another draw or update holds the lock.
            if (lock.tryLock()) {
                // The crop rect is shifted back by the centring offset and mapped through the
                // matrix, giving its position in view pixels for the callback.
                drawRect.set(magnifyRect);
                drawRect.offset(offX, offY);
                matrix.mapRect(drawRect);
                try {
                    Canvas canvas = surface.lockCanvas(null);
                    if (callback != null) {
                        callback.draw(canvas, position, drawRect);
                    }
                    surface.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The lock is released in finally, so a failing callback or lockCanvas cannot
                    // leave it held.
                    lock.unlock();
                }
            } else {
                Log.d("TAG", "updateMagnify: no lock");
            }
        });
    }

    public interface MagnifyDrawCallback {
        void draw(Canvas canvas, float[] position, RectF rect);
    }

    /**
     * The box starts at x 0 in both modes. If the touch is within 20px beyond the box's own area
     * at the top-left, the box moves to the bottom (mode 2), ending CLOSE_SIZE above the view's
     * bottom edge. For example, with a 450px box, a touch at (100, 300) selects mode 2.
     */
    private void updateVertices() {
        float c0 = VIEW_WIDTH + 0;
        float c1 = VIEW_HEIGHT + 0;
        if (mode == 0 || needsReset) {
            if (touchPoint[0] < c0 + 20 && touchPoint[1] < c1 + 20) {
                mode = 2;
            } else {
                mode = 1;
            }
        }
        final float b;
        final float t;
        float s0 = 0;
        float e0 = c0;
        if (mode == 2) {
            b = viewHeight - CLOSE_SIZE - VIEW_HEIGHT;
            t = b + VIEW_HEIGHT;
        } else {
            b = 0;
            t = c1;
        }

        // Pixels measured from the top-left are converted to normalised device coordinates with y
        // flipped. For example, x 450 in a 1080 view gives 450/1080*2-1, about -0.167.
        float[] vertex = {
                s0 / viewWidth * 2f - 1f, (1f - t / viewHeight) * 2f - 1f,
                e0 / viewWidth * 2f - 1f, (1f - t / viewHeight) * 2f - 1f,
                s0 / viewWidth * 2f - 1f, (1f - b / viewHeight) * 2f - 1f,
                e0 / viewWidth * 2f - 1f, (1f - b / viewHeight) * 2f - 1f
        };
        drawer.setVertexCoords(vertex);
        filter.setVertexCoords(vertex);
    }

    private void updateTexCoords() {
        float x = mappedPoint[0];
        float y = mappedPoint[1];
        // This is the half-size of the crop in image pixels. With a 450px box and scale 1, w is
        // 187.5, so a 375px crop fills the 450px box, a zoom of 1.2x.
        float w = VIEW_WIDTH / DEFAULT_ZOOM / scale * 0.5f;
        float h = VIEW_HEIGHT / DEFAULT_ZOOM / scale * 0.5f;
        // Clamps the centre so the crop stays inside the image: x is kept between w and outWidth -
        // w.
        x = Math.min(Math.max(x, w), outWidth - w);
        y = Math.min(Math.max(y, h), outHeight - h);
        float s0 = x - w;
        float s1 = y - h;
        float e0 = x + w;
        float e1 = y + h;
        magnifyRect.set(s0, s1, e0, e1);
        // V is flipped (1 - y/outHeight) because the rect is in top-down image pixels.
        float[] tex = {
                s0 / outWidth, 1f - e1 / outHeight,
                e0 / outWidth, 1f - e1 / outHeight,
                s0 / outWidth, 1 - s1 / outHeight,
                e0 / outWidth, 1 - s1 / outHeight
        };
        drawer.setTexCoords(tex);
    }

    @Override
    public GLTexture process(GLTexture inputTexture, int width, int height) {
        inputTexture.markUsed();
        if (!enabled) return inputTexture;
        // No framebuffer is bound here, so both layers blend into whatever target is current, and
        // the input is returned unchanged.
        drawer.drawBlend(inputTexture.getId(), null, null, false, true);
        filter.drawBlend(textureId, null, GlUtils.TEXTURE_MATRIX, false, true);
        return inputTexture;
    }

    @Override
    public void release() {
        // Disabling first stops process from drawing. The surface objects are freed only if
        // initialize created them.
        super.release();
        enabled = false;

        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (textureId != -1) {
            GlUtils.deleteTexture(textureId);
            textureId = -1;

            surfaceTexture.release();
            surfaceTexture = null;
            surface.release();
            surface = null;

            filter.release();
            filter = null;
        }
    }
}
