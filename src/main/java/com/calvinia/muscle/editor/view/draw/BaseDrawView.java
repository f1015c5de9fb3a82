/*
 * Abstract Android layout that serves as the base for brush-style drawing overlays. It builds its
 * paints when attached to a window and keeps an offscreen ARGB bitmap with its canvas. Touches are
 * split between single-finger drawing and multi-finger transforms forwarded to transformView. A
 * single-finger down records positions and schedules a delayed press callback, moves update the
 * last position, and lifting resets state and reports finish and press release. A second finger
 * sets touchEnabled, which turns later moves into transform moves until the gesture ends;
 * subclasses render through drawContent from onDraw.
 */
package com.calvinia.muscle.editor.view.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.geometry.GeometryUtil;
import com.calvinia.muscle.editor.model.EditConst;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.view.TouchTransformLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDrawView extends TouchTransformLayout {
    protected Paint strokePaint = new Paint();
    protected Paint dimPaint = new Paint();
    protected Paint circlePaint = new Paint();
    /**
     * Sets the stroke width when the view is attached, and sizes the preview circle, drawn at 0.6
     * times this value.
     */
    protected float radius = EditConst.RESHAPE_FREEZE_DEFAULT;
    public boolean showRadius;
    /**
     * When set, the end of the gesture (single-finger lift or a second finger going down) calls
     * onFinish once and then clears the flag.
     */
    public boolean pendingFinish;

    protected int strokeColor = Color.parseColor("#5272FD");
    protected Bitmap canvasBitmap;
    protected Rect bounds = new Rect();
    protected float lastX;
    protected float lastY;
    protected float downX;
    protected float downY;
    protected Canvas canvas;
    protected boolean touching;
    /**
     * DST_OUT removes destination pixels wherever the source is drawn, which erases.
     */
    protected PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    /**
     * DST_OVER places new pixels beneath existing ones, so a stroke only shows where the bitmap is
     * still transparent.
     */
    protected PorterDuffXfermode drawBelowMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    /**
     * Down position read by isFarFromTouch; it becomes null once the finger has moved away.
     */
    protected PointF touchPoint = new PointF();

    public boolean drawEnabled = true;
    public boolean eraser;
    protected List<PointF> pointList = new ArrayList<>();
    protected DrawControlListener controlListener;

    public BaseDrawView(Context context) {
        super(context);
    }

    private void attachTransformView() {
        if (transformView != null) {
            // The content rectangle in view coordinates: centered offset plus scaled size,
            // truncated to int.
            bounds.set((int) transformHelper.getCenteredX(),
                    (int) transformHelper.getCenteredY(),
                    (int) (transformHelper.getCenteredX() + transformHelper.getScaledWidth()),
                    (int) (transformHelper.getCenteredY() + transformHelper.getScaledHeight()));
        }
        strokePaint.setColor(strokeColor);
        // The width is taken once, here; a later setRadius does not change it.
        strokePaint.setStrokeWidth(getCurUseRadius());
        strokePaint.setXfermode(drawBelowMode);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStyle(Paint.Style.STROKE);

        circlePaint = new Paint();
        circlePaint.setStrokeWidth(getCurUseRadius());
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.parseColor("#80ffffff"));

        // 178 of 255 is about 70% opacity.
        dimPaint.setAlpha(178);
        // ViewGroups skip onDraw by default, and drawContent would never run without this.
        setWillNotDraw(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachTransformView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContent();
    }

    @Override
    public void onTouchUp2(MotionEvent event) {
        touching = false;
        // onFinish is reported here only for single-finger gestures; with multi-touch,
        // onPointerDown already handled it.
        if (!touchEnabled && pendingFinish) {
            if (controlListener != null) {
                controlListener.onFinish();
            }
        }
        if (controlListener != null && !touchEnabled) {
            controlListener.onPressed(false, new float[]{event.getX(), event.getY()});
        }
        if (transformView != null) {
            // Clears the multi-touch flag so the next gesture starts as drawing; this only happens
            // when a transform view exists.
            touchEnabled = false;
            transformView.onTouchUp2(event);
        }
        pendingFinish = false;
        invalidate();
    }

    /**
     * Returns false while within 20 px of the down point or during multi-touch; the first time it
     * returns true it nulls touchPoint, so it keeps returning true until the next down. For a down
     * at (100,100), (110,110) is about 14.1 away and gives false, while (120,100) is exactly 20
     * away and gives true.
     */
    public boolean isFarFromTouch(float x, float y) {
        if (touchPoint == null) {
            return true;
        }

        float dist = GeometryUtil.distance(touchPoint, new PointF(x, y));
        if (dist < 20f || touchEnabled) {
            return false;
        }
        touchPoint = null;
        return true;
    }

    /**
     * Maps the array in place and returns the same array. If the base matrix gives x' = 2x + 50,
     * the view x of 150 maps back to (150 - 50) / 2 = 50.
     */
    protected float[] mapToContent(float[] touchPoints) {
        Matrix inverse = new Matrix();
        transformHelper.getBaseMatrix().invert(inverse);
        inverse.mapPoints(touchPoints);
        return touchPoints;
    }

    public void initCanvasBitmap() {
        // Keeps an existing valid bitmap; a new one is sized to the view, and none is created
        // without transformHelper.
        if (BitmapUtils.isValidBitmap(canvasBitmap)) {
            return;
        }
        if (transformHelper != null) {
            canvasBitmap = Bitmap.createBitmap(transformHelper.viewWidth, transformHelper.viewHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(canvasBitmap);
        }
    }

    public void releaseCanvasBitmap() {
        BitmapUtils.recycleBitmap(canvasBitmap);
        // Nulls the canvas so no further drawing goes through it.
        canvas = null;
        Log.e("qwe123456", "release: bitmap");
    }

    public void setDownPosition(float x, float y) {
        this.downX = x;
        this.downY = y;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Centered on the view and hidden while a finger is down; a radius of 40 gives a circle
        // radius of 24.
        if (showRadius && !touching) {
            canvas.drawCircle((float) getWidth() / 2, (float) getHeight() / 2, getCurUseRadius() / 2 * 1.2f, circlePaint);
        }
    }

    public Bitmap getCanvasBitmap() {
        return canvasBitmap;
    }

    public float getCurUseRadius() {
        return radius;
    }

    public List<PointF> getCurrentPointFList() {
        return pointList;
    }

    protected abstract void drawContent();

    public Paint getPaint() {
        return strokePaint;
    }

    public float getRadius() {
        return radius;
    }

    public void setDrawRadius(boolean draw) {
        showRadius = draw;
        invalidate();
    }

    public void setOnDrawControlListener(DrawControlListener controlListener) {
        this.controlListener = controlListener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    public boolean onTouchDown2(MotionEvent event) {
        if (transformView != null) {
            transformView.onTouchDown2(event);
        }

        touching = true;
        // Each down starts a new stroke with an empty point list.
        pointList.clear();
        downX = event.getX();
        downY = event.getY();
        lastX = event.getX();
        lastY = event.getY();
        touchPoint = new PointF(event.getX(), event.getY());
        if (controlListener != null) {
            // After 200 ms, a press is reported only if the finger is still down and no second
            // finger came; it uses lastX/lastY from that moment, so earlier moves are reflected.
            postDelayed(() -> {
                if (!touchEnabled && touching) {
                    controlListener.onPressed(true, new float[]{lastX, lastY});
                }
            }, 200);
        }
        invalidate();
        return true;
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        // Once a second finger has come down, moves go to the transform until touch up, even after
        // that finger lifts.
        if (touchEnabled && transformView != null) {
            transformView.onTouchMove(event);
            return;
        }
        lastX = event.getX();
        lastY = event.getY();

        invalidate();
    }

    @Override
    public void onPointerDown(MotionEvent event) {
        // A second finger switches the rest of the gesture into transform mode.
        touchEnabled = true;

        if (transformView != null) {
            transformView.onPointerDown(event);
        }

        if (controlListener != null) {
            if (pendingFinish) {
                controlListener.onFinish();
            }
            // Null points clear the press without giving a position.
            controlListener.onPressed(false, null);
        }
        pendingFinish = false;

        invalidate();
    }

    @Override
    public void onMultiTouchMove(MotionEvent event) {
        if (transformView != null) {
            transformView.onMultiTouchMove(event);
            invalidate();
        }
    }

    @Override
    public void onPointerUp(MotionEvent event) {
        if (transformView != null) {
            transformView.onPointerUp(event);
        }
    }

    /**
     * Callbacks that report press state and stroke lifecycle events to the host.
     */
    public interface DrawControlListener {
        void onPressed(boolean press, float[] points);

        void onStart();

        void onFinish();

        default void onStroke() {
        }

        default void onCancel() {
        }
    }
}
