/*
 * Shows a source bitmap with a tinted mask overlay and lets one finger paint onto or erase from
 * that mask, while two fingers zoom and pan through an ImageTransformer whose bounds give the
 * on-screen rectangle. A stroke in progress is previewed on a separate copy: each move clears the
 * copy, redraws the committed mask and then the whole path on top. endDrawing later paints the
 * path once into maskBitmap itself. Touches are ignored until initBitmaps has run.
 */
package com.calvinia.muscle.aimuscle.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.MathUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.manualadjust.TouchGestureHandler;

import app.data.ImageTransformer;

public class MaskControlView extends View {
    /**
     * Holds the zoom, pan and spring-back state; its bounds are the screen rectangle that both
     * onDraw and drawMask map bitmaps into.
     */
    private final ImageTransformer transformHelper = new ImageTransformer();
    private boolean hasInitRes = false;
    private final Path currentPath = new Path();
    private final RectF displayRect = new RectF();
    /**
     * DST_OUT removes mask alpha where an erase stroke lands; ADD builds alpha up when painting.
     */
    private final PorterDuffXfermode subMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private final PorterDuffXfermode addMode = new PorterDuffXfermode(PorterDuff.Mode.ADD);

    private Paint srcPaint;
    private Paint linePaint;
    private Paint circlePaint;
    private Paint maskPaint;

    private Bitmap srcBitmap;
    private Bitmap maskBitmap;
    /**
     * Working copy the size of maskBitmap, created on the first drawn point and shown instead of
     * maskBitmap while a stroke is in progress.
     */
    private Bitmap drawingMaskBitmap;
    private Canvas maskCanvas;

    private boolean isErase = false;
    // dp
    private float strokeWidth = 20;
    private boolean showCircle = false;
    /**
     * Bumped on every showCircle call, so a delayed hide from showCircleAnimate can tell whether a
     * newer call has happened since it was scheduled.
     */
    private int showId = 0;
    /**
     * transforming is set once two or more pointers are down and stays set until the next touch
     * down; drawing is true only between the first drawn point and endDrawing.
     */
    private boolean transforming = false;
    private boolean drawing = false;

    private OnDrawListener onDrawListener;

    private final PointF touchPoint = new PointF();
    private final TouchGestureHandler gestureDetector = new TouchGestureHandler(getContext(), new TouchGestureHandler.OnGestureListener() {

        @Override
        public boolean handleEvent(MotionEvent event) {
            return true;
        }

        @Override
        public void onSingleTap(float x, float y) {
        }

        @Override
        public void onTouchDown(float x, float y) {

            // Each gesture starts as a drawing gesture with an empty path; a running spring-back
            // is stopped so the image does not move under the new stroke.
            transforming = false;
            drawing = false;
            transformHelper.cancelSpringBack();
            currentPath.reset();
        }

        @Override
        public void onTouchUp(float x, float y) {
            // Only a zoom/pan gesture springs back; endDrawing returns at once when nothing was
            // drawn.
            if (transforming) {
                transformHelper.springBack();
            }

            transforming = false;
            endDrawing();
            invalidate();
            if (onDrawListener != null) {
                onDrawListener.onTouchUp();
            }
        }

        @Override
        public void onPointerChanged(int pointersNum) {
            // A second finger commits the stroke drawn so far before zoom/pan starts, so transform
            // motion never extends it.
            if (pointersNum >= 2) {
                transforming = true;
                endDrawing();
            }
        }

        @Override
        public void onMove(float dx, float dy, float deltaScale, float deltaRotation) {
            if (transforming) {
                PointF center = gestureDetector.getCenter();
                transformHelper.zoom(deltaScale, center.x, center.y);
                transformHelper.translate(dx, dy);
            } else {
                // Brush mode ignores dx/dy and uses the absolute position of the latest event,
                // which also places the brush circle.
                float x = gestureDetector.getLastEvent().getX();
                float y = gestureDetector.getLastEvent().getY();
                drawMask(x, y);
                touchPoint.set(x, y);
                invalidate();
            }
        }

    });

    public interface OnDrawListener {
        default void onTouchUp() {
        }
    }

    public MaskControlView(Context context) {
        this(context, null);
    }

    public MaskControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);
        srcPaint = new Paint();
        srcPaint.setAntiAlias(true);
        srcPaint.setFilterBitmap(true);
        maskPaint = new Paint(srcPaint);
        // Multiplies mask pixels by a fixed semi-transparent color, so opaque mask areas show as a
        // tint over the source and transparent areas show nothing.
        maskPaint.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#995272FD"), PorterDuff.Mode.MULTIPLY));
        circlePaint = new Paint();
        circlePaint.setColor(Color.parseColor("#80ffffff"));
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);

        transformHelper.setListener(new ImageTransformer.TransformListener() {
            @Override
            public void onTransform() {
                invalidate();
            }

            @Override
            public void onSpringBack() {
                invalidate();
            }
        });
    }

    public Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    public void initBitmaps(Bitmap srcBitmap, Bitmap maskBitmap) {
        this.srcBitmap = srcBitmap;
        this.maskBitmap = maskBitmap;
        hasInitRes = true;
    }

    public boolean isErase() {
        return isErase;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (srcBitmap == null) {
            return;
        }
        // Sizes are pushed every frame so the bounds read next always match the current view size.
        transformHelper.setSize(getWidth(), getHeight(), srcBitmap.getWidth(), srcBitmap.getHeight());
        transformHelper.getBounds(displayRect);
        canvas.drawBitmap(srcBitmap, null, displayRect, srcPaint);
        // While drawing, the preview copy already holds the committed mask plus the live stroke,
        // so only one of the two is drawn.
        Bitmap bitmap = drawing ? drawingMaskBitmap : maskBitmap;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, displayRect, maskPaint);
        }
        if (drawing) {
            canvas.drawCircle(touchPoint.x, touchPoint.y, ScreenUtils.dpToPx(strokeWidth) / 2.f, circlePaint);
        }
        if (showCircle) {
            canvas.drawCircle(getWidth() / 2.f, getHeight() / 2.f, ScreenUtils.dpToPx(strokeWidth) / 2.f, circlePaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed only after initBitmaps and while the view is shown; otherwise false
        // lets them go elsewhere.
        return hasInitRes && isShown() && (gestureDetector.onTouchEvent(event) || super.onTouchEvent(event));
    }

    public void release() {
        BitmapUtils.recycleBitmap(srcBitmap);
        BitmapUtils.recycleBitmap(maskBitmap);
        BitmapUtils.recycleBitmap(drawingMaskBitmap);
    }

    public void setErase(boolean isErase) {
        this.isErase = isErase;
    }

    public void setOnDrawListener(OnDrawListener onDrawListener) {
        this.onDrawListener = onDrawListener;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    /**
     * Incrementing showId makes any pending delayed hide do nothing.
     */
    public void showCircle(boolean show) {
        showId++;
        showCircle = show;
        invalidate();
    }

    public void showCircleAnimate(long duration) {
        showCircle(true);
        // Example: calls at 0 ms and 300 ms, each with 1000 ms; the first callback at 1000 ms sees
        // a changed showId and does nothing, the second hides the circle at 1300 ms.
        int cur = showId;
        ThreadUtils.postDelayed(() -> {
            if (cur == showId) {
                showCircle(false);
            }
        }, duration);
    }

    private void drawMask(float x, float y) {
        if (maskBitmap == null) {
            return;
        }
        if (maskCanvas == null) {
            drawingMaskBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(drawingMaskBitmap);
        }
        drawing = true;
        transformHelper.getBounds(displayRect);
        // One ratio serves both axes, so this relies on the display rectangle keeping the mask's
        // aspect ratio. Example: a mask 1000 px wide shown 500 px wide at left 50 gives ratio 2,
        // and a touch at x=300 maps to mx=(300-50)*2=500.
        float ratio = maskBitmap.getWidth() / displayRect.width();
        float mx = (x - displayRect.left) * ratio;
        float my = (y - displayRect.top) * ratio;
        // The brush keeps a constant on-screen size: its dp width in pixels is scaled by the same
        // ratio, so zooming in until the ratio halves halves the stroke in mask pixels.
        float mStrokeWidth = ScreenUtils.dpToPx(strokeWidth) * ratio;
        if (currentPath.isEmpty()) {
            currentPath.moveTo(mx, my);
        } else {
            currentPath.lineTo(mx, my);
        }

        linePaint.setXfermode(isErase ? subMode : addMode);
        // Width and blur are rebuilt only when the scaled width changes; the blur radius is a
        // tenth of it, so a 120 px stroke gets a 12 px soft edge.
        if (!MathUtils.isEqual(linePaint.getStrokeWidth(), mStrokeWidth)) {
            linePaint.setStrokeWidth(mStrokeWidth);
            linePaint.setMaskFilter(new BlurMaskFilter(0.1f * mStrokeWidth, BlurMaskFilter.Blur.NORMAL));
        }

        //draw
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Clearing and redrawing the committed mask before the full path shows the path exactly
        // once, instead of stacking overlapping ADD segments on every move.
        maskCanvas.drawBitmap(maskBitmap, 0, 0, null);
        maskCanvas.drawPath(currentPath, linePaint);
    }

    private void endDrawing() {
        if (!drawing) {
            return;
        }
        drawing = false;
        // Commits the path directly into maskBitmap with the paint left by the last drawMask call,
        // so mode and width match the preview; maskBitmap must be mutable for this.
        Canvas canvas = new Canvas(maskBitmap);
        canvas.drawPath(currentPath, linePaint);
        currentPath.reset();
    }

}
