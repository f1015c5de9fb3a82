/*
 * Lets the user move, widen and rotate a two-handle guide over the transformed image, and notifies
 * a ButtControlListener. The guide state is a center, a half width from center to each side
 * handle, a rotation in degrees and a scale for the handle-line bitmaps. Drawing and hit tests
 * both work in an unrotated frame around center, then apply the rotation through one shared
 * Matrix. A touch-down picks a mode: zoom handle, L or R handle, or body. Each move updates the
 * state, clamps halfWidth, calls onPosChanged and redraws; attachTransformView must run before any
 * touch because it creates center and lastTouch.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.bezier.PointMath;
import com.calvinia.muscle.editor.model.ButtsEditInfo;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.TouchTransformLayout;

public class ButtAdjustView extends TouchTransformLayout {

    /**
     * Used as the starting half width, so the L and R handles start 80dp apart; half of it times
     * scale is the lower limit of halfWidth.
     */
    private static final int defaultWidth = ScreenUtils.dpToPx(40f); //默认屁股宽度: 40dp

    private Paint linePaint;
    private Paint shadowPaint;

    private float strokeWidth;

    private Paint dashPaint;
    private Paint dashShadowPaint;

    private float shadowWidth;

    private Bitmap zoomIcon;
    private Bitmap leftIcon;
    private Bitmap rightIcon;
    private Bitmap leftLine;
    private Bitmap rightLine;
    private Bitmap centerIcon;

    private int viewWidth;
    private int viewHeight;
    private boolean showGuidelines = true; // 默认显示

    private PointF center;
    /**
     * No gesture changes it; only attachTransformView and setPos assign it, and the position
     * getters pass it through.
     */
    private float radius;
    private boolean initialized;

    private PointF lastTouch;
    private float lastDistance; // 记录缩放距离

    private boolean dragging; //拖动 中心点
    private boolean resizing; //拖动 =，对应拉大缩小
    private boolean rotating; //拖动 * ，旋转大小
    private ButtControlListener controlListener;
    private float halfWidth; //半径=直径/2
    private float rotation; //旋转度数
    private Matrix matrix;
    private RectF lineRect;
    private RectF arcRect;
    /**
     * Multiplier on the handle-line bitmaps, kept between 0.5 and 3 by the zoom handle; it also
     * raises the minimum halfWidth.
     */
    private float scale;
    private float[] tmpPoints;
    private Rect srcRect;

    public ButtAdjustView(Context context) {
        super(context);
        ScreenUtils.dpToPx(100f);
        ScreenUtils.dpToPx(28f);
        strokeWidth = ScreenUtils.dpToPx(1.5f);
        shadowWidth = ScreenUtils.dpToPx(1.5f) * 2;

        dashPaint = new Paint();
        dashShadowPaint = new Paint();
        showGuidelines = true;
        matrix = new Matrix();
        lineRect = new RectF();
        arcRect = new RectF();
        srcRect = new Rect();

        halfWidth = defaultWidth;
        tmpPoints = new float[2];
    }

    /**
     * Returns how far the finger turned around the center since lastTouch, as the radian
     * difference of the two angles converted to degrees; it reads lastTouch, so it must run before
     * lastTouch is updated.
     */
    private float calcRotationDelta(float x, float y) {
        float rad = GeometryUtil.angle(x - center.x, y - center.y) - GeometryUtil.angle(
                this.lastTouch.x - center.x, this.lastTouch.y - center.y);
        // radians to degrees
        return rad * 180f / (float) Math.PI;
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
        touchEnabled = true;
    }

    /**
     * A secondary pointer release reports onDragEnd but keeps the mode flags, so the remaining
     * finger continues the same gesture.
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

    /**
     * The final release clears every mode so the next touch-down starts fresh.
     */
    @Override
    public void onTouchUp2(MotionEvent ev) {
        super.onTouchUp2(ev);
        resetTouchState();
        if (controlListener != null) {
            controlListener.onDragEnd();
        }
    }

    /**
     * lastTouch is set first so every mode measures from the down point. The tests run zoom
     * handle, then side handles, then body, so an overlapping handle wins. lastDistance, the
     * finger's distance from center, is the base for width and scale changes. A miss returns
     * false.
     */
    private boolean handleTouchDown(MotionEvent ev) {
        lastTouch.set(ev.getX(), ev.getY());
        if (isOnZoomHandle(ev.getX(), ev.getY())) {
            rotating = true;
            lastDistance = PointMath.pointDistance(center.x, center.y, ev.getX(), ev.getY());
            if (controlListener != null) {
                controlListener.onDragStart();
            }
            return true;
        } else if (isOnLeftHandle(ev.getX(), ev.getY()) || isOnRightHandle(ev.getX(), ev.getY())) {
            resizing = true;
            lastDistance = PointMath.pointDistance(center.x, center.y, ev.getX(), ev.getY());
            if (controlListener != null) {
                controlListener.onDragStart();
            }
            return true;
        } else if (isInRadius(ev.getX(), ev.getY())) {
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

    /**
     * From the zoom handle, the change in the finger's distance from center adds to halfWidth and
     * scales the lines. With lastDistance 100 and newDistance 150, halfWidth grows by 50 and scale
     * by 1.5, and rotation follows the finger's angle. From a side handle only halfWidth changes,
     * so pulling L outward widens both sides equally.
     */
    private void handleTouchMove(MotionEvent ev) {
        // 计算缩放
        float newDistance = PointMath.pointDistance(center.x, center.y, ev.getX(), ev.getY());
        if (rotating) {
            halfWidth += newDistance - lastDistance;
            scale *= newDistance / lastDistance;
            scale = Math.max(Math.min(scale, 3f), 0.5f);
            // 计算旋转
            float deg = calcRotationDelta(ev.getX(), ev.getY());
            rotation += deg;
            lastTouch.set(ev.getX(), ev.getY());
            lastDistance = newDistance;
            dragging = false;

        } else if (resizing) {
            halfWidth += newDistance - lastDistance;
            lastDistance = newDistance;
        } else if (dragging) {
            float dx = ev.getX() - lastTouch.x;
            float dy = ev.getY() - lastTouch.y;
            center.set(center.x + dx, center.y + dy);
            float minX, minY, maxX, maxY;
            // With limitCenter set, the margins equal the centered offsets: a 1080px-wide view
            // with centeredX 40 keeps x within 40 to 1040.
            minX = limitCenter ? transformHelper.getCenteredX() : 0;
            minY = limitCenter ? transformHelper.getCenteredY() : 0;
            maxX = limitCenter ? getWidth() - transformHelper.getCenteredX() : getWidth();
            maxY = limitCenter ? getHeight() - transformHelper.getCenteredY() : getHeight();
            center.x = Math.max(minX, Math.min(maxX, center.x));
            center.y = Math.max(minY, Math.min(maxY, center.y));
            lastTouch.set(ev.getX(), ev.getY());
        }
        // Runs for every mode: the lower limit grows with scale, 20dp at scale 1 and 60dp at scale
        // 3; the upper limit is half the screen width.
        halfWidth = Math.min(Math.max(halfWidth, defaultWidth * 0.5f * scale), ScreenUtils.getScreenWidth() / 2f);
        if (controlListener != null) {
            controlListener.onPosChanged();
        }
        invalidate();
    }

    private void resetTouchState() {
        resizing = false;
        rotating = false;
        dragging = false;
    }

    /**
     * Decodes all six bitmaps together only when zoomIcon fails BitmapUtils.isValidBitmap, so that
     * one bitmap stands for the set; onDraw calls this on every guideline frame.
     */
    private void loadBitmaps() {
        if (!BitmapUtils.isValidBitmap(zoomIcon)) {
            zoomIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_zoom);
            leftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_l);
            rightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_r);
            leftLine = BitmapFactory.decodeResource(getResources(), R.drawable.butt_adjust_line_left);
            rightLine = BitmapFactory.decodeResource(getResources(), R.drawable.butt_adjust_line_right);
            centerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_center);
        }
    }

    /**
     * Rotates the unrotated left point into screen space and accepts touches closer than half the
     * zoom icon's width plus 3dp; the right and zoom tests repeat this with their own points.
     */
    private boolean isOnLeftHandle(float x, float y) {
        com.calvinia.muscle.editor.geometry.GeometryUtil touchPoint = new com.calvinia.muscle.editor.geometry.GeometryUtil(x, y);

        PointF leftPoint = getLeftPoint();
        tmpPoints = new float[]{leftPoint.x, leftPoint.y};
        updateMatrix();
        matrix.mapPoints(tmpPoints);
        float distance = touchPoint.distanceTo(tmpPoints[0], tmpPoints[1]);
        boolean inside = distance < zoomIcon.getWidth() / 2f + ScreenUtils.dpToPx(3f);
        return inside;
    }

    private boolean isOnRightHandle(float x, float y) {
        com.calvinia.muscle.editor.geometry.GeometryUtil touchPoint = new com.calvinia.muscle.editor.geometry.GeometryUtil(x, y);

        PointF rightPoint = getRightPoint();
        tmpPoints = new float[]{rightPoint.x, rightPoint.y};
        updateMatrix();
        matrix.mapPoints(tmpPoints);
        float distance = touchPoint.distanceTo(tmpPoints[0], tmpPoints[1]);
        boolean inside = distance < zoomIcon.getWidth() / 2f + ScreenUtils.dpToPx(3f);
        return inside;
    }

    private boolean isOnZoomHandle(float x, float y) {
        com.calvinia.muscle.editor.geometry.GeometryUtil touchPoint = new com.calvinia.muscle.editor.geometry.GeometryUtil(x, y);

        PointF zoom = getZoom();
        tmpPoints = new float[]{zoom.x, zoom.y};
        updateMatrix();
        matrix.mapPoints(tmpPoints);
        float distance = touchPoint.distanceTo(tmpPoints[0], tmpPoints[1]);
        boolean inside = distance < zoomIcon.getWidth() / 2f + ScreenUtils.dpToPx(3f);
        return inside;
    }

    /**
     * Compares against halfWidth, so the draggable body is a circle reaching the side handles and
     * rotation does not change it.
     */
    private boolean isInRadius(float x, float y) {
        float dist = PointMath.pointDistance(x, y, center.x, center.y);
        return dist <= halfWidth;
    }

    /**
     * If this runs before setSize, the check below calls setSize, which marks the view initialized
     * and calls this method again. The nested call skips the check and finishes; then this call
     * repeats the remaining steps, so onInit fires twice. Reached through setSize, there is no
     * nesting.
     */
    public void attachTransformView() {

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setFilterBitmap(true);

        shadowPaint = new Paint(linePaint);
        shadowPaint.setStrokeWidth(shadowWidth);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(50);

        dashPaint = new Paint();
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(6);
        dashPaint.setAntiAlias(true);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{24, 12}, 0));

        // Same dash and width as dashPaint but black; onDraw draws it first under each white arc.
        dashShadowPaint = new Paint(dashPaint);
        dashShadowPaint.setColor(Color.BLACK);

        BlurMaskFilter shadowFilter = new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL);
        shadowPaint.setMaskFilter(shadowFilter);

        loadBitmaps();

        lastTouch = new PointF();

        if (!initialized) {
            setSize(transformHelper.getScaledWidth(), transformHelper.getScaledHeight());
        }
        // The center comes from transformHelper's view size, not from the viewWidth and viewHeight
        // stored by setSize.
        center = new PointF(transformHelper.viewWidth / 2f, transformHelper.viewHeight / 2f);
        srcRect.set(0, 0, leftLine.getWidth(), leftLine.getHeight());
        // Resets the guide to its defaults: 40dp half width, no rotation and scale 1.
        halfWidth = defaultWidth;

        radius = ScreenUtils.dpToPx(28f);
        rotation = 0f;
        scale = 1f;
        invalidate();
        if (controlListener != null) {
            controlListener.onInit();
        }
    }

    public void recycleBitmaps() {
        BitmapUtils.recycleBitmap(zoomIcon);
        BitmapUtils.recycleBitmap(leftIcon);
        BitmapUtils.recycleBitmap(rightIcon);
        BitmapUtils.recycleBitmap(leftLine);
        BitmapUtils.recycleBitmap(rightLine);
        BitmapUtils.recycleBitmap(centerIcon);
    }

    /**
     * initialized is set before attachTransformView so that method's own setSize call returns at
     * once instead of recursing.
     */
    public void setSize(int w, int h) {
        if (initialized) return;
        initialized = true;
        viewWidth = w;
        viewHeight = h;

        attachTransformView();
    }

    /**
     * Maps the center through the inverse base matrix and removes the centered offsets. Width is
     * the full span, halfWidth*2, and width, height and radius are divided by the base scale, so
     * halfWidth 60 at base scale 2 gives width 60. Height is the left-line bitmap height times
     * scale; rotation becomes radians, so 90 degrees gives about 1.571.
     */
    public ButtsEditInfo.ButtPos getCurrentImagePos() {
        float[] pts = new float[]{center.x, center.y};
        transformHelper.getInverseBaseMatrix().mapPoints(pts);
        float width = halfWidth * 2 / transformHelper.getBaseScale();
        float height = leftLine.getHeight() * scale / transformHelper.getBaseScale();
        float radian = (float) (rotation / 180f * Math.PI);
        return new ButtsEditInfo.ButtPos(pts[0] - transformHelper.getCenteredX(), pts[1] - transformHelper.getCenteredY(), radius / transformHelper.getBaseScale(), radian, width, height);

    }

    /**
     * Center and radius stay in view space minus the centered offsets, while width and height are
     * still divided by the base scale; setPos reverses these exact steps.
     */
    public ButtsEditInfo.ButtPos getCurrentPos() {
        float width = halfWidth * 2 / transformHelper.getBaseScale();
        float height = leftLine.getHeight() * scale / transformHelper.getBaseScale();
        float radian = (float) (rotation / 180f * Math.PI);
        return new ButtsEditInfo.ButtPos(center.x - transformHelper.getCenteredX(), center.y - transformHelper.getCenteredY(), radius, radian, width, height);
    }

    public int getSizeHeight() {
        return viewHeight;
    }

    public int getSizeWidth() {
        return viewWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // center is null until attachTransformView runs.
        if (center == null) {
            return;
        }
        if (showGuidelines) {
            loadBitmaps();

            final PointF zoom = getZoom();
            final PointF leftPoint = getLeftPoint();
            final PointF rightPoint = getRightPoint();
            // Everything below is drawn in the unrotated frame and turned around center by the
            // concatenated matrix, the same transform the hit tests apply.
            canvas.save();
            updateMatrix();
            canvas.concat(matrix);

            RectF leftLineDstRectF = getLeftLineDstRectF();
            // Each arc's box starts at the middle of its scaled line bitmap, is half the line's
            // height wide and spans its full height. The left arc sweeps from 135 to 225 degrees
            // and bulges left; the right sweeps from -45 to 45 and bulges right. The black dash
            // goes under the white one.
            float arcLeft = leftLineDstRectF.left + (leftLine.getWidth() / 2f) * scale;
            float arcRight = arcLeft + leftLineDstRectF.height() / 2f;
            arcRect.set(arcLeft, leftLineDstRectF.top, arcRight, leftLineDstRectF.bottom);
            canvas.drawArc(arcRect, 135, 90, false, dashShadowPaint);
            canvas.drawArc(arcRect, 135, 90, false, dashPaint);

            RectF rightLineDstRectF = getRightLineDstRectF();
            float arcRight2 = rightLineDstRectF.right - (rightLine.getWidth() / 2f) * scale;
            float arcLeft2 = arcRight2 - rightLineDstRectF.height() / 2f;
            arcRect.set(arcLeft2, rightLineDstRectF.top, arcRight2, rightLineDstRectF.bottom);
            canvas.drawArc(arcRect, -45, 90, false, dashShadowPaint);
            canvas.drawArc(arcRect, -45, 90, false, dashPaint);

            // 绘制L
            canvas.drawBitmap(leftIcon, leftPoint.x - leftIcon.getWidth() / 2f, leftPoint.y - leftIcon.getHeight() / 2f, linePaint);

            // 绘制R
            canvas.drawBitmap(rightIcon, rightPoint.x - rightIcon.getWidth() / 2f, rightPoint.y - rightIcon.getHeight() / 2f, linePaint);

            // 绘制放大图标
            canvas.drawBitmap(zoomIcon, zoom.x - zoomIcon.getWidth() / 2f, zoom.y - zoomIcon.getHeight() / 2f, linePaint);
            canvas.drawBitmap(centerIcon, center.x - zoomIcon.getWidth() / 2f, center.y - zoomIcon.getHeight() / 2f, linePaint);

            canvas.restore();
        }
    }

    private void updateMatrix() {
        matrix.reset();
        matrix.postRotate(rotation, center.x, center.y);
    }

    /**
     * Returns the shared lineRect, which getRightLineDstRectF overwrites, so use one result before
     * requesting the other.
     */
    private RectF getLeftLineDstRectF() {
        final PointF leftPoint = getLeftPoint();
        float left = leftPoint.x - (leftLine.getWidth() / 2f) * scale;
        float top = leftPoint.y - (leftLine.getHeight() / 2f) * scale;
        float right = left + leftLine.getWidth() * scale;
        float bottom = top + leftLine.getHeight() * scale;
        lineRect.set(left, top, right, bottom);
        return lineRect;
    }

    /**
     * Handle points are in the unrotated frame; callers apply matrix to get screen positions.
     */
    private PointF getLeftPoint() {
        return new PointF(center.x - halfWidth, center.y);
    }

    private RectF getRightLineDstRectF() {
        PointF rightPoint = getRightPoint();
        float left = rightPoint.x - (rightLine.getWidth() / 2f) * scale;
        float top = rightPoint.y - (rightLine.getHeight() / 2f) * scale;
        float right = left + rightLine.getWidth() * scale;
        float bottom = top + rightLine.getHeight() * scale;
        lineRect.set(left, top, right, bottom);
        return lineRect;
    }

    private PointF getRightPoint() {
        return new PointF(center.x + halfWidth, center.y);
    }

    /**
     * Sits 1dp left of the right handle and 2dp below the bottom of its scaled line, in the
     * unrotated frame.
     */
    private PointF getZoom() {
        PointF rightPoint = getRightPoint();
        PointF point = new PointF();
        point.set(rightPoint.x - ScreenUtils.dpToPx(1f), rightPoint.y + rightLine.getHeight() / 2f * scale + ScreenUtils.dpToPx(2f));
        return point;
    }


    public void setControlListener(ButtControlListener listener) {
        this.controlListener = listener;
    }

    /**
     * Off unless setLimitCenter turns it on; only the drag clamp reads it.
     */
    private boolean limitCenter;

    public void setLimitCenter(boolean limitCenter) {
        this.limitCenter = limitCenter;
    }

    /**
     * Adds the centered offsets back, turns width into a view-pixel half width and radians into
     * degrees. scale is not in pos, so the lines keep their current scale. center must already
     * exist, so call this after attachTransformView.
     */
    public void setPos(ButtsEditInfo.ButtPos pos) {
        if (pos == null) return;
        center.x = pos.getCenterX() + transformHelper.getCenteredX();
        center.y = pos.getCenterY() + transformHelper.getCenteredY();
        this.radius = pos.getRadius();
        halfWidth = pos.getWidth() * transformHelper.getBaseScale() / 2f;
        rotation = (float) (pos.getRadian() * 180f / Math.PI);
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

    public interface ButtControlListener {
        void onDragStart();

        void onPosChanged();

        void onDragEnd();

        void onInit();
    }
}
