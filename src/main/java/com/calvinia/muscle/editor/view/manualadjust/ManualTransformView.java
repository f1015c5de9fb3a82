/*
 * An overlay box with handles that the user moves, resizes, scales and rotates over the content of
 * a TouchTransformLayout. The state is a centre, an unrotated width and height, a rotation and a
 * side. updateHandles derives the handle points, corners, guide path and rotation matrix from that
 * state, and every change goes through it before invalidate. Touches are mapped back through the
 * inverse rotation so they can be hit-tested against the unrotated handles. onDraw then draws
 * those same handles on a rotated canvas. initFromView must run before touches, drawing or
 * setButtPos, because those use center and the handles; loadIcons must run before anything is
 * drawn or touched.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.prilaren.utils.ViewPointUtil;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.bezier.PointMath;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.TouchTransformLayout;

public class ManualTransformView extends TouchTransformLayout {

    private int side;
    /**
     * Centre in view coordinates, which is also the pivot of the rotation.
     */
    private PointF center;
    /**
     * Width and height are the box's unrotated dimensions. Each handle offset is half of one of
     * them.
     */
    private float boxWidth;
    private float boxHeight;
    private PointF topHandle, bottomHandle, leftHandle, rightHandle;
    private PointF topLeftCorner, topRightCorner, bottomLeftCorner, bottomRightCorner;
    private PointF zoomHandlePos;
    /**
     * In radians. It is converted to degrees only for the matrix.
     */
    private float rotation;
    private boolean iconsLoaded;
    private final Matrix rotationMatrix = new Matrix();
    private final Path guidePath = new Path();
    private Bitmap leftIcon, rightIcon, upIcon, downIcon, centerIcon, zoomIcon;
    private ButtPos originalPos = new ButtPos();
    private boolean showGuidLines = true;
    /**
     * The hit flags are fixed on the down event, and they decide what every move of that gesture
     * does.
     */
    private final TouchGestureHandler gestureDetector = new TouchGestureHandler(getContext(), new TouchGestureHandler.OnGestureListener() {
        private final float[] mappedPoint = new float[2];
        private final Matrix inverseMatrix = new Matrix();
        private final PointF touchPoint = new PointF();
        private boolean insideBox, hitLeft, hitRight, hitTop, hitBottom, hitZoom, moved;
        private final float handleRadius = ScreenUtils.dpToPx(20f);
        // Neither box dimension may go below 10% of the screen width.
        private final float minSize = ScreenUtils.getScreenWidth() * 0.1f;

        @Override
        public boolean handleEvent(MotionEvent e) {
            // The gesture is claimed only if the down event hit a handle or the box interior.
            if (!isShown())
                return false;
            else
                return insideBox || hitLeft || hitRight || hitTop || hitBottom || hitZoom;
        }

        @Override
        public void onTouchDown(float touchX, float touchY) {
            mapTouchToLocal(touchX, touchY);

            hitLeft = PointMath.distance(touchPoint, leftHandle) <= handleRadius;
            hitRight = PointMath.distance(touchPoint, rightHandle) <= handleRadius;
            hitTop = PointMath.distance(touchPoint, topHandle) <= handleRadius;
            hitBottom = PointMath.distance(touchPoint, bottomHandle) <= handleRadius;
            hitZoom = PointMath.distance(touchPoint, zoomHandlePos) <= handleRadius;

            insideBox = ViewPointUtil.isPointInQuadrilateral(touchPoint.x, touchPoint.y, topLeftCorner, topRightCorner, bottomLeftCorner, bottomRightCorner);

            moved = false;
        }

        @Override
        public void onMove(float dx, float dy, float progressX, float progressY) {
            // onControlStart fires once per gesture, just before the first change.
            if (!moved) {
                if (controlListener != null) {
                    controlListener.onControlStart();
                }
            }
            moved = true;

            dragBy(dx, dy);

            if (controlListener != null) {
                controlListener.onControlChange();
            }
        }

        @Override
        public void onTouchUp(float x, float y) {
            if (moved && controlListener != null) {
                controlListener.onControlEnd();
            }
        }

        @Override
        public void onPointerChanged(int pointerCount) {
            GestureHelper.dispatchPointerCount(this, pointerCount);
        }

        @Override
        public void onSingleTap(float touchX, float touchY) {
            GestureHelper.dispatchTouch(this, touchX, touchY);
        }

        // maps the touch into the unrotated space of the box
        private void mapTouchToLocal(float touchX, float touchY) {
            mappedPoint[0] = touchX;
            mappedPoint[1] = touchY;
            // The inverse is rebuilt on every down because the rotation can change between
            // gestures.
            rotationMatrix.invert(inverseMatrix);
            inverseMatrix.mapPoints(mappedPoint);
            touchPoint.set(mappedPoint[0], mappedPoint[1]);
        }

        private void scaleAndRotate(float deltaX, float deltaY) {
            float newX = zoomHandlePos.x + deltaX;
            float newY = zoomHandlePos.y + deltaY;

            float startDist = PointMath.distance(center.x, center.y, zoomHandlePos.x, zoomHandlePos.y);
            float newDist = PointMath.distance(center.x, center.y, newX, newY);
            // The lower bounds make sure that neither dimension drops below minSize after scaling.
            // For example, with minSize 108 and height 100, the scale is at least 1.08 even when
            // the drag shrinks the box.
            float scale = Math.max(Math.max(newDist / startDist, minSize / boxWidth), minSize / boxHeight);
            boxWidth *= scale;
            boxHeight *= scale;

            float startAngle = PointMath.angle(center.x, center.y, zoomHandlePos.x, zoomHandlePos.y);
            float newAngle = PointMath.angle(center.x, center.y, newX, newY);
            float deltaAngle = newAngle - startAngle;
            // The box turns by the angle the zoom handle sweeps around the centre.
            rotation += deltaAngle;

            updateHandles();
            invalidate();
        }

        private void dragBy(float deltaX, float deltaY) {
            // Rotating the delta by -rotation expresses it along the box's own axes, which is the
            // frame the handles live in.
            PointF local = PointMath.rotate(deltaX, deltaY, -rotation);

            // Only one action runs per move, checked in this order: zoom, top, bottom, left,
            // right, then interior.
            if (hitZoom) {
                scaleAndRotate(local.x, local.y);
                return;
            }

            if (hitTop) {
                // The box stays centred, so moving one edge changes the size by twice the delta.
                // For example, dragging the top up by 10 gives local.y = -10 and adds 20 to the
                // height.
                boxHeight -= local.y * 2;
                boxHeight = Math.max(boxHeight, minSize);
                updateHandles();
                invalidate();
                return;
            }

            if (hitBottom) {
                boxHeight += local.y * 2;
                boxHeight = Math.max(boxHeight, minSize);
                updateHandles();
                invalidate();
                return;
            }

            if (hitLeft) {
                boxWidth -= local.x * 2;
                boxWidth = Math.max(boxWidth, minSize);
                updateHandles();
                invalidate();
                return;
            }

            if (hitRight) {
                boxWidth += local.x * 2;
                boxWidth = Math.max(boxWidth, minSize);
                updateHandles();
                invalidate();
                return;
            }

            if (insideBox) {
                // Uses the unrotated screen delta because center is in view coordinates.
                center.x += deltaX;
                center.y += deltaY;
                updateHandles();
                invalidate();
            }
        }
    });
    private final Paint linePaint = new Paint();
    private final Paint shadowPaint;

    public ManualTransformView(Context context) {
        super(context);

        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(6);
        linePaint.setAntiAlias(true);
        linePaint.setPathEffect(new DashPathEffect(new float[]{ScreenUtils.dpToPx(8f), ScreenUtils.dpToPx(4f)}, 0));
        // A blurred black copy of the dashed line, drawn underneath it, outlines the white dashes.
        shadowPaint = new Paint(linePaint);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
    }

    private void drawIcon(Canvas canvas, Bitmap icon, PointF pos) {
        // Draws the bitmap centred on the point.
        canvas.drawBitmap(icon, pos.x - icon.getWidth() / 2f, pos.y - icon.getHeight() / 2f, null);
    }

    private void drawControls(Canvas canvas) {
        canvas.drawPath(guidePath, shadowPaint);
        canvas.drawPath(guidePath, linePaint);

        drawIcon(canvas, centerIcon, center);
        drawIcon(canvas, upIcon, topHandle);
        drawIcon(canvas, downIcon, bottomHandle);
        if (side == 0 || side == 1) {
            drawIcon(canvas, leftIcon, leftHandle);
        }
        if (side == 0 || side == 2) {
            drawIcon(canvas, rightIcon, rightHandle);
        }
        drawIcon(canvas, zoomIcon, zoomHandlePos);
    }

    private void updateHandles() {
        rotationMatrix.reset();
        rotationMatrix.postRotate((float) Math.toDegrees(rotation), center.x, center.y);

        topHandle = PointMath.offset(center, 0, -boxHeight / 2f);
        bottomHandle = PointMath.offset(center, 0, boxHeight / 2f);
        leftHandle = PointMath.offset(center, -boxWidth / 2f, 0);
        rightHandle = PointMath.offset(center, boxWidth / 2f, 0);

        topLeftCorner = new PointF(leftHandle.x, topHandle.y);
        topRightCorner = new PointF(rightHandle.x, topHandle.y);
        bottomLeftCorner = new PointF(leftHandle.x, bottomHandle.y);
        bottomRightCorner = new PointF(rightHandle.x, bottomHandle.y);

        guidePath.reset();
        guidePath.moveTo(topHandle.x, topHandle.y);
        guidePath.lineTo(bottomHandle.x, bottomHandle.y);

        // For example, with width 300 and height 250, curveWidth is min(25, 75) = 25 and
        // curveHeight is 200. The right curve runs from rightHandle + (-25, -100) out through a
        // control point at +25 to rightHandle + (-25, +100).
        float curveWidth = Math.min(boxHeight * 0.1f, boxWidth * 0.25f);
        float curveHeight = boxHeight * 0.8f;
        // side: 0 both sides, 1 left, 2 right
        if (side == 0 || side == 1) {
            PointF control = PointMath.offset(leftHandle, -curveWidth, 0);
            PointF start = PointMath.offset(leftHandle, curveWidth, -curveHeight / 2f);
            PointF end = PointMath.offset(leftHandle, curveWidth, curveHeight / 2);
            guidePath.moveTo(start.x, start.y);
            guidePath.quadTo(control.x, control.y, end.x, end.y);
            if (side == 1) {
                // On the left-only side the zoom handle sits at the lower end of the left curve.
                // Otherwise it sits at the lower end of the right curve.
                zoomHandlePos = end;
            }
        }
        if (side == 0 || side == 2) {
            PointF control = PointMath.offset(rightHandle, curveWidth, 0);
            PointF start = PointMath.offset(rightHandle, -curveWidth, -curveHeight / 2);
            PointF end = PointMath.offset(rightHandle, -curveWidth, curveHeight / 2);
            guidePath.moveTo(start.x, start.y);
            guidePath.quadTo(control.x, control.y, end.x, end.y);
            zoomHandlePos = end;
        }
    }

    public void loadIcons() {
        // Every call decodes all six bitmaps again.
        iconsLoaded = true;
        leftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_l);
        rightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_r);
        upIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_up);
        downIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_down);
        centerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_center);
        zoomIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_zoom);
        invalidate();
    }

    public void initFromView() {
        int w = transformHelper.getContentWidth();
        int h = transformHelper.getContentHeight();
        // The content centre moved by the content offset into view coordinates.
        center = new PointF(w / 2f + transformHelper.getOffsetX(), h / 2f + transformHelper.getOffsetY());
        float dim = Math.min(w, h);
        // The box starts at 30% by 25% of the smaller content dimension. For example, content of
        // 1000 by 800 gives a box of 240 by 200.
        boxWidth = 0.3f * dim;
        boxHeight = dim * 0.25f;
        rotation = 0f;
        side = 0;
        updateHandles();
        // Snapshot of the initial placement as ratios, returned by getOriginalPos.
        originalPos = getButtPos();
        invalidate();
    }

    public ButtPos getButtPos() {
        float[] fs = new float[2];
        fs[0] = center.x;
        fs[1] = center.y;
        transformHelper.getMatrix().mapPoints(fs);

        int w = transformHelper.getContentWidth();
        int h = transformHelper.getContentHeight();
        ButtPos pos = new ButtPos();

        // Centre as a fraction of the content size after mapping through transformHelper's matrix.
        // For example, with an identity matrix, zero offset and w = 1000, a centre x of 500 gives
        // xRatio 0.5.
        pos.xRatio = (fs[0] - transformHelper.getOffsetX()) / w;
        pos.yRatio = (fs[1] - transformHelper.getOffsetY()) / h;

        // Box size converted out of base scale and divided by the content size, so the value does
        // not depend on the display zoom.
        pos.widthRatio = boxWidth / transformHelper.getBaseScale() / w;
        pos.heightRatio = boxHeight / transformHelper.getBaseScale() / h;

        pos.rotation = rotation;
        return pos;
    }

    public ButtPos getOriginalPos() {
        return originalPos;
    }

    public int getSide() {
        return side;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws in the rotated frame, so the unrotated handle coordinates land where the user sees
        // the box.
        if (iconsLoaded && showGuidLines) {
            canvas.save();
            canvas.concat(rotationMatrix);
            drawControls(canvas);
            canvas.restore();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are ignored until the icons are loaded and while the view is hidden.
        if (!iconsLoaded) {
            return false;
        }
        if (!isShown()) {
            return false;
        }
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void setButtPos(ButtPos pos) {
        int w = transformHelper.getContentWidth(), h = transformHelper.getContentHeight();
        float[] fs = new float[2];
        // Inverts getButtPos: turns ratios back into content positions plus offset, then maps them
        // through the inverse matrix into view coordinates.
        fs[0] = w * pos.xRatio + transformHelper.getOffsetX();
        fs[1] = h * pos.yRatio + transformHelper.getOffsetY();

        transformHelper.getInverseMatrix().mapPoints(fs);
        center.x = fs[0];
        center.y = fs[1];

        boxWidth = w * pos.widthRatio * transformHelper.getBaseScale();
        boxHeight = h * pos.heightRatio * transformHelper.getBaseScale();

        rotation = pos.rotation;
        updateHandles();
        invalidate();
    }

    public void setOnControlListener(ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    public void setShowGuidLines(boolean showGuidLines) {
        this.showGuidLines = showGuidLines;
        invalidate();
    }

    /**
     * The zoom handle position and the guide path depend on side, so the handles are rebuilt.
     */
    public void setSide(int side) {
        this.side = side;
        updateHandles();
        invalidate();
    }

    private ControlListener controlListener;

    /**
     * Placement relative to the content. Position and size are fractions of the content width and
     * height, and rotation is in radians.
     */
    public static class ButtPos {
        public float xRatio;
        public float yRatio;
        public float widthRatio;
        public float heightRatio;
        public float rotation;
    }

    /**
     * Called as onControlStart once, onControlChange on each move, and onControlEnd on release,
     * but only for gestures that actually moved.
     */
    public interface ControlListener {

        void onControlStart();

        void onControlChange();

        void onControlEnd();
    }
}
