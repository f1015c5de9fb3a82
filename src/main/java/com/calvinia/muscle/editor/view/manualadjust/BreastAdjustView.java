/*
 * Lets the user move and resize a circle drawn over the transformed image, and notifies a
 * BreastControlListener that can read the result back through the getters. setSize stores the size
 * and runs attachTransformView once, which builds the paints, loads the zoom icon and centers a
 * 28dp circle; center, lastTouch and zoomIcon stay null until then. A touch-down on the zoom icon
 * starts scaling and one inside the circle starts dragging. Each later move updates radius or
 * center, calls onPosChanged and redraws.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.bezier.PointMath;
import com.calvinia.muscle.editor.model.BoobsEditInfo;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.TouchTransformLayout;

public class BreastAdjustView extends TouchTransformLayout {
    /**
     * Scaling keeps the radius between 28dp, which is also the starting radius, and half the
     * screen width.
     */
    private final float maxRadius = ScreenUtils.getScreenWidth() / 2.0f;
    private final float minRadius = ScreenUtils.dpToPx(28f);

    private Paint strokePaint;
    private Paint shadowPaint;
    private float strokeWidth = ScreenUtils.dpToPx(1.5f);
    private float shadowWidth = ScreenUtils.dpToPx(1.5f) * 2;

    private Bitmap zoomIcon;

    private int viewWidth;
    private int viewHeight;
    private boolean showGuidelines = true; // 默认显示

    private PointF center;
    private float radius;
    /**
     * Set at the end of attachTransformView; it stops setSize from reinitializing and gates
     * onDraw.
     */
    private boolean initialized;

    private PointF lastTouch;
    private float lastDistance; // 记录缩放距离

    private boolean dragging;
    private boolean scaling;
    private BreastControlListener controlListener;
    /**
     * Snapshot of the circle at initialization; setPos copies its fields, so
     * setPos(getOriginalPos()) restores the start state.
     */
    private CirclePos originalPos;

    public BreastAdjustView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchDown2(MotionEvent ev) {
        super.onTouchDown2(ev);
        return handleTouchDown(ev);
    }

    @Override
    public void onTouchMove(MotionEvent ev) {
        handleTouchMove(ev);
    }

    @Override
    public void onPointerDown(MotionEvent ev) {
    }

    /**
     * Releasing a secondary pointer and the final release both report onDragEnd, so a multi-finger
     * gesture can end more than once.
     */
    @Override
    public void onPointerUp(MotionEvent ev) {
        if (controlListener != null) {
            controlListener.onDragEnd();
        }
    }

    @Override
    public void onMultiTouchMove(MotionEvent ev) {
    }

    @Override
    public void onTouchUp2(MotionEvent ev) {
        super.onTouchUp2(ev);
        if (controlListener != null) {
            controlListener.onDragEnd();
        }
    }

    /**
     * The icon is tested before the circle, so touching the part of the icon inside the circle
     * scales instead of drags. lastDistance, the finger's distance from the center, is the base
     * for the ratio in handleTouchMove. A miss returns false, which onTouchDown2 passes on as not
     * handled.
     */
    private boolean handleTouchDown(MotionEvent ev) {
        if (isInZoomIcon(ev.getX(), ev.getY())) {
            scaling = true;
            lastDistance = PointMath.pointDistance(center.x, center.y, ev.getX(), ev.getY());
            if (controlListener != null) {
                controlListener.onDragStart();
            }
            return true;
        } else {
            scaling = false;
            if (isInCircle(ev.getX(), ev.getY())) {
                lastTouch.set(ev.getX(), ev.getY());
                dragging = true;
                if (controlListener != null) {
                    controlListener.onDragStart();
                }
                if (controlListener != null) {
                    controlListener.onPosChanged();
                }
                return true;
            } else {
                dragging = false;
                return false;
            }
        }
    }

    /**
     * Scaling multiplies the radius by the change in the finger's distance from the center: radius
     * 50, lastDistance 100 and newDistance 120 give 60 before clamping. Dragging shifts the center
     * by the finger delta and clamps the center, not the whole circle, to the view bounds.
     * onPosChanged and invalidate run on every move, even with neither mode active.
     */
    private void handleTouchMove(MotionEvent ev) {
        if (scaling) {
            // 计算缩放
            float newDistance = PointMath.pointDistance(center.x, center.y, ev.getX(), ev.getY());
            radius *= newDistance / lastDistance;
            radius = Math.max(minRadius, Math.min(maxRadius, radius));
            lastTouch.set(ev.getX(), ev.getY());
            lastDistance = newDistance;
            dragging = false;
        } else {
            if (dragging) {
                float dx = ev.getX() - lastTouch.x;
                float dy = ev.getY() - lastTouch.y;
                center.set(center.x + dx, center.y + dy);
                center.x = Math.max(0, Math.min(getWidth(), center.x));
                center.y = Math.max(0, Math.min(getHeight(), center.y));
                lastTouch.set(ev.getX(), ev.getY());
            }
        }
        if (controlListener != null) {
            controlListener.onPosChanged();
        }
        invalidate();
    }

    /**
     * Uses the same truncated corner as onDraw, so the hit box matches the drawn bitmap; edges
     * count as inside.
     */
    private boolean isInZoomIcon(float x, float y) {
        int zoomIconLeft = getZoomIconLeft();
        int zoomIconTop = getZoomIconTop();
        int zoomIconRight = zoomIconLeft + zoomIcon.getWidth();
        int zoomIconBottom = zoomIconTop + zoomIcon.getHeight();
        boolean inside = x >= zoomIconLeft && x <= zoomIconRight && y >= zoomIconTop && y <= zoomIconBottom;
        return inside;
    }

    private boolean isInCircle(float x, float y) {
        float dist = PointMath.pointDistance(x, y, center.x, center.y);
        return dist <= radius;
    }

    public void attachTransformView() {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);

        shadowPaint = new Paint(strokePaint);
        shadowPaint.setStrokeWidth(shadowWidth);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(50);

        zoomIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_muscle_manual_zoom);
        lastTouch = new PointF();
        // viewWidth and viewHeight must be set first, which setSize does before calling this.
        center = new PointF(viewWidth / 2f, viewHeight / 2f);
        radius = ScreenUtils.dpToPx(28f);
        originalPos = new CirclePos(center.x, center.y, radius);
        if (controlListener != null) {
            controlListener.onInit();
        }
        initialized = true;
    }

    public void setSize(int w, int h) {
        if (initialized) return;
        viewWidth = w;
        viewHeight = h;
        attachTransformView();
    }

    /**
     * Maps the view-space center through the inverse base matrix, subtracts the centered offsets
     * and divides the radius by the base scale, so a 56px circle at base scale 2 reports radius
     * 28.
     */
    public BoobsEditInfo.BreastPos getCurrentImagePos() {
        float[] pts = new float[]{center.x, center.y};
        transformHelper.getInverseBaseMatrix().mapPoints(pts);
        float centerX = pts[0] - transformHelper.getCenteredX();
        float centerY = pts[1] - transformHelper.getCenteredY();
        float imageRadius = radius / transformHelper.getBaseScale();
        return new BoobsEditInfo.BreastPos(centerX, centerY, imageRadius);
    }

    public CirclePos getCurrentPos() {
        return new CirclePos(center.x, center.y, radius);
    }

    public CirclePos getOriginalPos() {
        return originalPos;
    }

    public int getSizeHeight() {
        return viewHeight;
    }

    public int getSizeWidth() {
        return viewWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn, the superclass included, until attachTransformView has run.
        if (!initialized) return;
        super.onDraw(canvas);

        // Both circles are inset by shadowWidth; the translucent black stroke goes first and the
        // thinner white stroke on top.
        if (showGuidelines) {
            // 绘制阴影圆
            canvas.drawCircle(center.x, center.y, radius - shadowWidth, shadowPaint);
            // 绘制圆
            canvas.drawCircle(center.x, center.y, radius - shadowWidth, strokePaint);

            // 绘制放大图标
            int zoomIconLeft = getZoomIconLeft();
            int zoomIconTop = getZoomIconTop();
            canvas.drawBitmap(zoomIcon, zoomIconLeft, zoomIconTop, strokePaint);
        }
    }

    /**
     * Centers the icon on the circle 60 degrees below the rightward horizontal: cos is 0.5 and sin
     * about 0.866, so at radius 100 the icon center is 50px right and about 87px below the circle
     * center.
     */
    private int getZoomIconLeft() {
        double angle = Math.PI / 3;
        return (int) (center.x + radius * Math.cos(angle) - zoomIcon.getWidth() / 2f);
    }

    private int getZoomIconTop() {
        double angle = Math.PI / 3;
        return (int) (center.y + radius * Math.sin(angle) - zoomIcon.getHeight() / 2f);
    }

    public void setControlListener(BreastControlListener listener) {
        this.controlListener = listener;
    }

    /**
     * Copies the values into the existing center without clamping, so it must follow
     * attachTransformView.
     */
    public void setPos(CirclePos pos) {
        if (pos == null) return;
        center.x = pos.x;
        center.y = pos.y;
        this.radius = pos.radius;
        if (controlListener != null) {
            controlListener.onPosChanged();
        }
        invalidate();
    }

    public void setShowGuidelines(boolean show) {
        if (showGuidelines != show) {
            showGuidelines = show;
            invalidate();
        }
    }

    public static class CirclePos {
        public float x, y, radius;

        public CirclePos(float x, float y, float radius) {
            this.x = x;
            this.y = y;
            this.radius = radius;
        }
    }


    public interface BreastControlListener {
        void onDragStart();

        void onPosChanged();

        void onDragEnd();

        void onInit();
    }
}
