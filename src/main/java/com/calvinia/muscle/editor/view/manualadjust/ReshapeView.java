/*
 * Editing surface that turns touches into reshape callbacks in normalized image coordinates and
 * draws a white ring at the finger. One finger drives onReshapeDown, a single onReshapeStart,
 * onReshapeMove segments and onReshapeUp, unless the operation is a resize. For resize operations
 * with zoom allowed, a two-finger pinch instead reports onReshapeZoom with an incremental scale.
 * The inherited touchEnabled flag is set when a second finger lands and cleared on final lift;
 * while set, single-finger reshaping and the ring are suppressed, and unused events go to the
 * parent layout's transform handling.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.geometry.GeometryUtil;
import com.calvinia.muscle.editor.reshape.EditOperation;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.TouchTransformLayout;

public class ReshapeView extends TouchTransformLayout {

    private EditOperation reshapeType = EditOperation.RESHAPE;

    private OnReshapeListener reshapeListener;
    private OnGuideListener guideListener;

    private Paint circlePaint = new Paint();
    /**
     * Ring position in view pixels; rests at the view centre between gestures.
     */
    private float touchX, touchY;
    private boolean drawRadius;
    private boolean showCircle;
    /**
     * True from first finger down until final lift; the delayed ring check reads it.
     */
    private boolean touching;

    private boolean reshapeStarted;
    /**
     * Finger distances in normalized image space: startSpan from when the second finger landed,
     * lastSpan from the previous pinch event.
     */
    private float startSpan, lastSpan;
    private PointF center;
    /**
     * Previous single-finger position in image space, used as the start of the next onReshapeMove
     * segment.
     */
    private PointF lastPoint;

    /**
     * When false, pinches always go to the parent layout, and so do moves that continueReshape
     * does not turn into reshapes.
     */
    private boolean canReshapeZoom = true;

    public ReshapeView(Context context) {
        super(context);
    }

    private void attachTransformView() {
        // Needed so that onDraw, which paints the ring, is not skipped.
        setWillNotDraw(false);
        circlePaint.setColor(Color.parseColor("#ffffff"));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(ScreenUtils.dpToPx(3f));

        // The size may still be zero during attach, so the centre is read later in a posted
        // runnable.
        post(() -> {
            touchX = getWidth() / 2f;
            touchY = getHeight() / 2f;
        });
    }

    /**
     * Maps a view pixel back through the inverse transform, then normalizes to the content box
     * with y flipped so the bottom edge is 0. With an identity matrix, zero offset and 1000x800
     * content, (250, 200) becomes (0.25, 0.75).
     */
    private PointF toImagePoint(PointF point) {
        float[] floats = new float[]{point.x, point.y};
        transformHelper.getInverseMatrix().mapPoints(floats);
        float x = (floats[0] - transformHelper.getOffsetX()) / transformHelper.getContentWidth();
        float y = 1f - (floats[1] - transformHelper.getOffsetY()) / transformHelper.getContentHeight();
        return new PointF(x, y);
    }

    private void beginReshape(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        drawRadius = true;
        touching = true;
        // Seeds the segment start so the first move reports motion from the touch-down point.
        lastPoint = toImagePoint(new PointF(event.getX(), event.getY()));
        if (reshapeListener != null) {
            reshapeListener.onReshapeDown();
        }

        //200毫秒后，无多指操作，则显示圆圈
        if (reshapeListener != null) {
            if (!EditOperation.isResize(reshapeType)) {
                postDelayed(() -> {
                    // A tap released within 200 ms clears touching, and a second finger sets
                    // touchEnabled, so neither case shows the ring.
                    if (!touchEnabled && touching) {
                        reshapeListener.onCircleVisible(true, new float[]{touchX, touchY});
                    }
                }, 200);
            }
        }
        invalidate();
    }

    private void continueReshape(MotionEvent event) {
        // Resize operations, multi-finger gestures and a missing listener never produce
        // onReshapeMove.
        if (EditOperation.isResize(reshapeType) || touchEnabled || reshapeListener == null) {
            if (!canReshapeZoom) {
                super.onTouchMove(event);
            }
            return;
        }
        // onReshapeStart fires once per gesture, on the first real move; the flag is cleared on
        // final lift or when a second finger arrives.
        if (!reshapeStarted) {
            reshapeListener.onReshapeStart();
            reshapeStarted = true;
        }
        PointF nowPoint = toImagePoint(new PointF(event.getX(), event.getY()));
        // Copies are passed so the listener cannot alter lastPoint.
        reshapeListener.onReshapeMove(new PointF(lastPoint.x, lastPoint.y), new PointF(nowPoint.x, nowPoint.y));

        if (!EditOperation.isResize(reshapeType)) {
            reshapeListener.onCircleVisible(true, new float[]{event.getX(), event.getY()});
        }
        // The next segment starts at this event's position.
        lastPoint = toImagePoint(new PointF(event.getX(), event.getY()));

        touchX = event.getX();
        touchY = event.getY();
        invalidate();
    }

    private void endReshape(MotionEvent event) {
        drawRadius = false;
        showCircle = false;

        // The ring returns to the centre, where setShowCircle can still display it between
        // gestures.
        touchX = getWidth() / 2f;
        touchY = getHeight() / 2f;
        if (reshapeListener != null) {
            // A gesture that gained a second finger is skipped here: onPointerDown already closed
            // any started reshape, and touchEnabled is still set because onTouchUp2 clears it only
            // after this call.
            if (!EditOperation.isResize(reshapeType) && !touchEnabled) {
                reshapeListener.onReshapeUp();
                reshapeListener.onCircleVisible(false, new float[]{event.getX(), event.getY()});
            }
        }
        invalidate();
    }

    @Override
    public void onTouchUp2(MotionEvent event) {
        endReshape(event);

        touchEnabled = false;
        reshapeStarted = false;
        touching = false;
        super.onTouchUp2(event);
    }

    public void drawCircle(Canvas canvas, float x, float y) {
        if (EditOperation.isShaping(reshapeType)) {
            if (drawRadius || showCircle) {
                if (!touchEnabled) {
                    // Radius scales with view width: strength 0.05 on a 1080 px wide view gives
                    // 0.05 * 1080 * 2 = 108 px.
                    canvas.drawCircle(x, y, reshapeType.getStrength() * getWidth() * 2f, circlePaint);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachTransformView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCircle(canvas, touchX, touchY);
    }

    public void setCanReshapeZoom(boolean canReshapeZoom) {
        this.canReshapeZoom = canReshapeZoom;
    }

    public void setDrawRadius(boolean drawRadius) {
        this.drawRadius = drawRadius;
        invalidate();
    }

    public void setOnGuideListener(OnGuideListener listener) {
        guideListener = listener;
    }

    public void setOnReshapeListener(OnReshapeListener listener) {
        reshapeListener = listener;
    }

    public void setReshapeType(EditOperation reshapeType) {
        this.reshapeType = reshapeType;
    }

    public void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
        invalidate();
    }

    @Override
    public boolean onTouchDown2(MotionEvent event) {
        beginReshape(event);
        super.onTouchDown2(event);
        return true;
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        continueReshape(event);
    }

    @Override
    public void onPointerDown(MotionEvent event) {
        touchEnabled = true;
        invalidate();
        if (reshapeListener != null) {
            if (!EditOperation.isResize(reshapeType)) {
                reshapeListener.onCircleVisible(false, null);
            }
        }

        if (guideListener != null) {
            guideListener.onGuideHide();
        }

        // A single-finger reshape already underway is closed before the parent takes over the
        // gesture.
        if (reshapeStarted && reshapeListener != null) {
            reshapeStarted = false;
            reshapeListener.onReshapeUp();
            super.onPointerDown(event);
            return;
        }

        // Outside resize mode, or with zoom disabled, the pinch is left to the parent layout.
        if (!EditOperation.isResize(reshapeType) || !canReshapeZoom) {
            super.onPointerDown(event);
            return;
        }
        // Only pointer indices 0 and 1 are read, so a third finger does not affect the span.
        PointF start = toImagePoint(new PointF(event.getX(0), event.getY(0)));
        PointF end = toImagePoint(new PointF(event.getX(1), event.getY(1)));
        startSpan = GeometryUtil.distance(start, end);
        lastSpan = startSpan;
    }

    @Override
    public void onMultiTouchMove(MotionEvent event) {
        if (!EditOperation.isResize(reshapeType) || reshapeListener == null || !canReshapeZoom) {
            super.onMultiTouchMove(event);
            return;
        }
        if (!reshapeStarted) {
            reshapeListener.onReshapeStart();
            reshapeStarted = true;
        }
        PointF start = toImagePoint(new PointF(event.getX(0), event.getY(0)));
        PointF end = toImagePoint(new PointF(event.getX(1), event.getY(1)));
        center = new PointF((start.x + end.x) / 2f, (start.y + end.y) / 2f);

        // Scale is relative to the previous event, not the first: spans 0.20 then 0.22 give 1.1,
        // and a further 0.22 gives 1.0; startSpan is passed alongside unchanged.
        float scale = GeometryUtil.distance(start, end) / lastSpan;
        lastSpan = GeometryUtil.distance(start, end);
        reshapeListener.onReshapeZoom(center, scale, startSpan);
    }

    @Override
    public void onPointerUp(MotionEvent event) {
        if (guideListener != null) {
            guideListener.onGuideShow();
        }

        // The count still includes the lifting finger, so 2 means a pinch is dropping to one
        // finger; with zoom enabled the parent is not notified, and only a resize gesture reports
        // onReshapeUp.
        if (event.getPointerCount() == 2 && canReshapeZoom) {
            if (reshapeListener == null || !EditOperation.isResize(reshapeType)) {
                return;
            }
            reshapeListener.onReshapeUp();
            reshapeStarted = false;
            return;
        }
        super.onPointerUp(event);
    }

    public interface OnGuideListener {
        void onGuideShow();

        void onGuideHide();
    }

    public interface OnReshapeListener {
        void onReshapeDown();

        void onReshapeMove(PointF start, PointF end);

        void onReshapeUp();

        void onCircleVisible(boolean show, float[] showCirclePoint);

        void onReshapeStart();

        void onReshapeZoom(PointF center, float scale, float startSpan);
    }

}
