/*
 * Draws and drives an on-screen adjustment frame: a center point, left and right handles on an
 * axis at angle rotation, top and bottom handles on the perpendicular axis, a zoom-rotate handle,
 * and guide lines. Each handle is kept twice, as a PointF used for hit tests and geometry and as a
 * Matrix in matrices that places its bitmap, and every move method offsets both together. On a
 * first-pointer ACTION_DOWN, startDrag picks a handle; ACTION_MOVE calls the matching drag method;
 * lifting the finger runs settleDrag, which animates stray handles back inside the transform
 * rectangle. initSize (through resetPoints) must run before any touch, because it creates the
 * matrices, bitmaps and points, and getCurrentPos and setPos save and restore the whole state as a
 * WarpGrid.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;

/**
 * Handle positions are in view pixels. Sizes come from the decoded icon and line bitmaps, so
 * moving handles never changes the bitmaps themselves, only the matrices that draw them.
 */
public class ManualAdjustView3 extends TwoFingerGestureView {
    // 只用到translate,scale,rotate三种变化
    // 使用inverseMatrix计算点击范围，判断是否点到控制点

    private Matrix[] matrices;// matrices[0]作用到左，1作用到右，2作用到上，3作用到下，4作用到缩放，5作用到左线，6作用到右线，7作用到中心线，8作用到中心图标
    private Bitmap iconLeft;// 控制点图标bitmap
    private Bitmap iconRight;
    private Bitmap iconUp;
    private Bitmap iconDown;
    private Bitmap iconZoom;
    private Bitmap iconCenter;
    private Bitmap lineHorizontal;// 控制线bitmap
    private Bitmap lineVertical;
    private Bitmap lineCenter;
    /**
     * Also used as the hit radius for all four side handles in startDrag, and as the inset of the
     * snapping quad in settleDrag.
     */
    private float handleRadius;// 控制点图标宽度的1/2
    private float zoomRadius;
    private float centerRadius;
    private int viewWidth;// 当前View的宽度和高度
    private int viewHeight;
    /**
     * Area the handles must settle inside. It is created lazily from the view size by
     * getTransformRect, or copied in by setTransformRect.
     */
    private RectF transformRect;

    /**
     * Snapshot taken at the end of layoutHandles, before any drag.
     */
    private WarpGrid originalPos;
    private String controlTag;

    /**
     * Set back to 0 by resetPoints, re-derived from the left-to-right handle vector after each
     * zoom drag, and taken from WarpGrid.getScale() in setPos.
     */
    private float rotation;// 控制点所在矩形的旋转量（弧度）
    /**
     * dragLeft keeps this at 60 pixels or more.
     */
    private float frameWidth;// 左控制点到中心点的距离
    /**
     * dragRight keeps this at 60 pixels or more.
     */
    private float frameHeight;// 右控制点到中心点的距离

    /**
     * Measured again on every first-pointer down. The drag methods keep it between 240 and 1.5
     * times viewHeight.
     */
    private float diagonal;// 上下控制点之间的距离

    /**
     * Reset on each pointer down and set only after a single-pointer move has been applied. On
     * lift it decides whether onPointerUp fires.
     */
    private boolean hasMoved;

    /**
     * The handle points start at (-1,-1) and get their real positions in layoutHandles.
     */
    private PointF center3;// 中心点
    private PointF leftHandle;// 左控制点
    private PointF topHandle;// 上控制点
    private PointF rightHandle;// 右控制点
    private PointF bottomHandle;// 下控制点
    private PointF zoomHandle;// 缩放旋转控制点

    private boolean pointerOneDown = false;
    private boolean pointerTwoDown = false;
    /**
     * At most one of these flags is set by startDrag. All of them are cleared when a second
     * pointer lands or the first pointer lifts.
     */
    private boolean draggingLeft = false;
    private boolean draggingRight = false;
    private boolean draggingTop = false;
    private boolean draggingBottom = false;
    private boolean draggingZoom = false;
    private boolean draggingCenter = false;

    /**
     * Reused by dragZoom to avoid a new allocation on every move event.
     */
    private PointF currentTouch = new PointF();
    /**
     * Scratch matrix that isTouchInside fills with each icon matrix's inverse.
     */
    private Matrix inverseMatrix=new Matrix();
    /**
     * Scratch matrix used by rotateBy to rotate the handle points the same way as the icon
     * matrices.
     */
    private Matrix rotateMatrix;

    private boolean showGuidelines = true;

    /**
     * When true, an ACTION_DOWN that misses every icon is declined by returning false, so this
     * view does not receive the rest of that gesture.
     */
    private boolean dragIconTransform = false;

    private ValueAnimator centerAnimator;
    private ValueAnimator zoomAnimator;
    private ValueAnimator leftAnimator;
    private ValueAnimator rightAnimator;
    private ValueAnimator topAnimator;
    private ValueAnimator bottomAnimator;

    /**
     * Makes initSize run only once; onDraw calls it with the view's size if nothing else has.
     */
    private boolean sizeInitialized;

    /**
     * One listener shared by every snap animator. It reports onControlEnd when any snap animation
     * ends, and a cancel in Android also leads to onAnimationEnd.
     */
    private final AnimatorListenerAdapter animEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (listener != null) {
                listener.onControlEnd();
            }
        }
    };

    public ManualAdjustView3(Context context, ViewTransform controller) {
        super(context, controller);
    }

    /**
     * Despite its name, center3 stays put. Only the right handle, the zoom handle, their icon
     * matrices and the right line move, along the rotation axis. Example: with rotation 0 and
     * distance 10, the right handle moves 10 pixels to the right.
     */
    private void moveCenter(float distance) {
        // 沿rotation方向平移右控制点、缩放控制点及其图标和右线
        float dx = (float) Math.cos(rotation) * distance;
        float dy = (float) Math.sin(rotation) * distance;

        rightHandle.offset(dx, dy);
        zoomHandle.offset(dx, dy);

        matrices[1].postTranslate(dx, dy);
        matrices[4].postTranslate(dx, dy);
        matrices[6].postTranslate(dx, dy);
        if (listener != null)
            listener.onDragChanged();
    }

    /**
     * Moves along rotation + π/2. At rotation 0 that is straight down in screen coordinates, so a
     * positive diagonal moves the top handle down. The top moves the full amount while the center
     * and the left and right handles move half of it, which keeps the center midway between top
     * and bottom. Wrapping the angle below 2π does not change the cos and sin results.
     */
    private void resizeTop(float diagonal,float scale) {
        float topRad = rotation + (float) (Math.PI / 2);
        if (topRad >= Math.PI * 2) {
            topRad -= Math.PI * 2;
        }
        // The line matrices are rebuilt by updateLineMatrices rather than offset, so their
        // vertical scale is absolute and does not compound.
        float dx = (float) Math.cos(topRad) * diagonal;
        float dy = (float) Math.sin(topRad) * diagonal;

        center3.offset(dx / 2, dy / 2);
        leftHandle.offset(dx / 2, dy / 2);
        rightHandle.offset(dx / 2, dy / 2);
        topHandle.offset(dx, dy);

        matrices[0].postTranslate(dx / 2, dy / 2);
        matrices[1].postTranslate(dx / 2, dy / 2);
        matrices[8].postTranslate(dx / 2, dy / 2);
        matrices[2].postTranslate(dx, dy);
        updateLineMatrices(scale);

        if (listener != null)
            listener.onDragChanged();
    }

    /**
     * Uses the same perpendicular direction as resizeTop, so callers negate the amount to move the
     * bottom away from the top. The bottom and zoom handles move the full amount and the center
     * and side handles move half of it.
     */
    private void resizeBottom(float diagonal, float scale) {
        float bottomRad = rotation + (float) (Math.PI / 2);
        if (bottomRad >= Math.PI * 2) {
            bottomRad -= Math.PI * 2;
        }
        float dx = (float) Math.cos(bottomRad) * diagonal;
        float dy = (float) Math.sin(bottomRad) * diagonal;

        center3.offset(dx / 2, dy / 2);
        leftHandle.offset(dx / 2, dy / 2);
        rightHandle.offset(dx / 2, dy / 2);
        // 缩放控制点跟着下控制点移动
        bottomHandle.offset(dx, dy);
        zoomHandle.offset(dx, dy);

        matrices[0].postTranslate(dx / 2, dy / 2);
        matrices[1].postTranslate(dx / 2, dy / 2);
        matrices[8].postTranslate(dx / 2, dy / 2);
        matrices[3].postTranslate(dx, dy);
        matrices[4].postTranslate(dx, dy);
        updateLineMatrices(scale);

        if (listener != null)
            listener.onDragChanged();
    }

    /**
     * Hit tests run in a fixed priority order: center (icon radius plus 10 pixels of slack), zoom,
     * left, right, top, bottom. A touch that hits none of them still drags the center, so pressing
     * anywhere moves the whole frame. Only the chosen handle's running snap animator is cancelled,
     * so the animation does not fight the finger.
     */
    private void startDrag() {
        if (Math.sqrt(Math.pow(startPoint.x - center3.x, 2) + Math.pow(startPoint.y - center3.y, 2)) < centerRadius + 10) {
            cancelAnimator(centerAnimator);
            draggingCenter = true;
        } else if (Math.sqrt(Math.pow(startPoint.x - zoomHandle.x, 2) + Math.pow(startPoint.y - zoomHandle.y, 2)) < zoomRadius) {
            cancelAnimator(zoomAnimator);
            draggingZoom = true;
        } else if (Math.sqrt(Math.pow(startPoint.x - leftHandle.x, 2) + Math.pow(startPoint.y - leftHandle.y, 2)) < handleRadius) {
            cancelAnimator(leftAnimator);
            draggingLeft = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(startPoint.x - rightHandle.x, 2) + Math.pow(startPoint.y - rightHandle.y, 2)) < handleRadius) {
            cancelAnimator(rightAnimator);
            draggingRight = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(startPoint.x - topHandle.x, 2) + Math.pow(startPoint.y - topHandle.y, 2)) < handleRadius) {
            cancelAnimator(topAnimator);
            draggingTop = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(startPoint.x - bottomHandle.x, 2) + Math.pow(startPoint.y - bottomHandle.y, 2)) < handleRadius) {
            cancelAnimator(bottomAnimator);
            draggingBottom = true;
            invalidate();
        } else {
            // 点击外部区域，中心点处于随意拖动的状态
            cancelAnimator(centerAnimator);
            draggingCenter = true;
        }
    }

    /**
     * The quad is the transform rectangle shrunk by handleRadius on each side, with corners listed
     * clockwise from top-left. It returns true when at least one snap animation started. A zoom
     * drag never snaps and returns false.
     */
    private boolean settleDrag(){
        boolean dragged;
        RectF rect=getTransformRect();
        PointF p0=new PointF(rect.left + handleRadius, rect.top + handleRadius);
        PointF p1=new PointF(rect.right - handleRadius, rect.top + handleRadius);
        PointF p2=new PointF(rect.right - handleRadius, rect.bottom - handleRadius);
        PointF p3=new PointF(rect.left + handleRadius, rect.bottom - handleRadius);
        if (draggingCenter) {
            dragged = animateCenterSnap();
        } else if (draggingTop) {
            // 两个方向都需要回弹，不能短路
            dragged = animateTopSnap(p0,p1,p2,p3) | animateBottomSnap(p0,p1,p2,p3);
        } else if (draggingBottom) {
            // Same reason as the top case: both snaps must be evaluated.
            dragged = animateBottomSnap(p0,p1,p2,p3) | animateTopSnap(p0,p1,p2,p3);
        } else if (draggingLeft) {
            dragged = animateLeftSnap(p0,p1,p2,p3);
        } else if (draggingRight) {
            dragged = animateRightSnap(p0,p1,p2,p3);
        } else {
            dragged = false;
        }
        return dragged;
    }

    /**
     * Edges are tested in the order 0-1, 1-2, 2-3, 3-0, and the first edge crossed by the segment
     * from start to end gives the snap point. If no edge is crossed, or lineIntersection yields
     * null, a copy of end is returned, so callers measure a distance of 0 and skip the animation.
     */
    private PointF findIntersection(PointF corner0, PointF corner1, PointF corner2, PointF corner3, PointF start, PointF end) {
        PointF intersection; // 线段start-end与四边形边的交点，也就是snap点
        if (GeometryUtil.segmentsIntersect(corner0, corner1, start, end)) {
            intersection = GeometryUtil.lineIntersection(corner0, corner1, start, end);
        } else if (GeometryUtil.segmentsIntersect(corner1, corner2, start, end)) {
            intersection = GeometryUtil.lineIntersection(corner1, corner2, start, end);
        } else if (GeometryUtil.segmentsIntersect(corner2, corner3, start, end)) {
            intersection = GeometryUtil.lineIntersection(corner2, corner3, start, end);
        } else if (GeometryUtil.segmentsIntersect(corner3, corner0, start, end)) {
            intersection = GeometryUtil.lineIntersection(corner3, corner0, start, end);
        } else {
            intersection = null;
        }
        if (intersection == null) {
            intersection = new PointF();
            intersection.set(end);
        }
        return intersection;
    }

    // 初始化点
    private void layoutHandles() {
        // The frame is a quarter of the view width in portrait and a fifth in landscape. Example:
        // 1080×1920 with 20-pixel-wide lines gives a center at (540,960), the left handle at x
        // 290, the right at x 790, the zoom handle at x 810, and frameWidth 250.
        int denominator = 4;
        if (viewWidth > viewHeight) denominator = 5;

        frameWidth=viewWidth / (float) denominator - lineHorizontal.getWidth();
        // Measured from viewWidth as well, so it matches the center-to-right distance set below.
        frameHeight= viewWidth / (float) denominator - lineVertical.getWidth();

        center3.set(viewWidth / 2f, viewHeight / 2f);
        bottomHandle.set(center3.x, center3.y + lineCenter.getHeight() / 2f);
        topHandle.set(center3.x, center3.y - lineCenter.getHeight() / 2f);
        leftHandle.set(center3.x - viewWidth / (float) denominator + lineHorizontal.getWidth(), center3.y);
        rightHandle.set(center3.x + viewWidth / (float) denominator - lineVertical.getWidth(), center3.y);
        zoomHandle.set(center3.x + viewWidth / (float) denominator, bottomHandle.y);

        // 左控制点和图标
        matrices[0].preTranslate(leftHandle.x - handleRadius, leftHandle.y - handleRadius);
        // 右控制点和图标
        matrices[1].preTranslate(rightHandle.x - handleRadius, rightHandle.y - handleRadius);

        matrices[2].preTranslate(topHandle.x - handleRadius, topHandle.y - handleRadius);

        // 下控制点和图标
        matrices[3].preTranslate(bottomHandle.x - handleRadius, bottomHandle.y - handleRadius);

        // 缩放控制点和图标
        matrices[4].preTranslate(zoomHandle.x - zoomRadius, zoomHandle.y - zoomRadius);

        // The left line ends at the left handle and extends outward; the right line starts at the
        // right handle.
        matrices[5].preTranslate(leftHandle.x - lineHorizontal.getWidth(), leftHandle.y - lineHorizontal.getHeight() / 2f);
        matrices[6].preTranslate(rightHandle.x, rightHandle.y - lineVertical.getHeight() / 2f);
        // 中心线
        matrices[7].preTranslate(center3.x - lineCenter.getWidth() / 2f, center3.y - lineCenter.getHeight() / 2f);

        matrices[8].preTranslate(center3.x - centerRadius, center3.y - centerRadius);

        originalPos = getCurrentPos();
    }

    /**
     * Line bitmap width as a fraction of half the view width. Example: 20 / (1080 / 2) ≈ 0.037.
     */
    public float getLineWidth() {
        return (float) lineHorizontal.getWidth() / ((float) getWidth() / 2);
    }

    public WarpGrid getOriginalPos() {
        return originalPos;
    }

    public String getControlTag() {
        return controlTag;
    }

    public void setControlTag(String controlTag) {
        this.controlTag = controlTag;
    }

    /**
     * Reads the left icon's matrix, which receives only translations and rotations.
     * Matrix.getValues puts MSKEW_X at index 1 and MSCALE_X at index 0, which hold -sin θ and cos
     * θ for a rotation θ, so the result is -θ. Example: a frame rotated 30° returns -30° in
     * radians. It returns 0 before resetPoints has created the matrices.
     */
    public float getRadian() {
        if (matrices == null || matrices.length == 0) {
            return 0;
        }

        float[] matrix = new float[9];
        matrices[0].getValues(matrix);
        return (float) Math.atan2(matrix[1], matrix[0]);
    }

    /**
     * The points are copied into new PointF objects and the matrix values into new arrays, so
     * later drags do not change the returned snapshot.
     */
    public WarpGrid getCurrentPos() {
        PointF center = new PointF(center3.x, center3.y);
        PointF lefthandleF = new PointF(leftHandle.x, leftHandle.y);
        PointF topHandleF = new PointF(topHandle.x, topHandle.y);
        PointF rightHandleF = new PointF(rightHandle.x, rightHandle.y);
        PointF bottomHandleF = new PointF(bottomHandle.x, bottomHandle.y);
        PointF zoomF = new PointF(zoomHandle.x, zoomHandle.y);
        return new WarpGrid(getMatricesValues(), center, lefthandleF, topHandleF, rightHandleF, bottomHandleF, zoomF, rotation);
    }

    /**
     * Calls after the first are ignored, so a later size change does not lay the handles out
     * again.
     */
    public void initSize(int width, int height){
        if (sizeInitialized) return;
        sizeInitialized = true;
        viewWidth = width;
        viewHeight = height;
        resetPoints();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    public void release() {
        // The bitmaps are recycled but not set to null, which is why onDraw checks isRecycled
        // before every draw.
        super.release();
        recycleBitmap(iconLeft);
        recycleBitmap(iconRight);
        recycleBitmap(iconUp);
        recycleBitmap(iconDown);
        recycleBitmap(iconZoom);
        recycleBitmap(iconCenter);
        recycleBitmap(lineHorizontal);
        recycleBitmap(lineVertical);
        recycleBitmap(lineCenter);
        cancelAnimator(centerAnimator);
        cancelAnimator(zoomAnimator);
        cancelAnimator(leftAnimator);
        cancelAnimator(rightAnimator);
        cancelAnimator(topAnimator);
        cancelAnimator(bottomAnimator);
    }

    /**
     * Allocates new matrices, points and bitmaps, then lays out the handles, so viewWidth and
     * viewHeight must already be set. The three line bitmaps are decoded from the same resource at
     * the same scaled size.
     */
    @Override
    protected void resetPoints() {
        super.resetPoints();
        matrices = new Matrix[9];
        for (int i = 0; i < matrices.length; i++) {
            matrices[i] = new Matrix();
        }
        rotateMatrix=new Matrix();
        iconLeft = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_l);
        iconRight = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_r);
        iconUp = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_up);
        iconDown = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_down);
        iconZoom = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_zoom);
        iconCenter = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_center);
        Size size = BitmapUtils.getResourceSize(getResources(), R.drawable.manual_adjust_line_center);
        // Lines are drawn at half size unless the line plus two up-icons would be taller than the
        // view. Example: a 2000-pixel line with 100-pixel icons in an 800-pixel view gives
        // 800/2200 ≈ 0.36.
        float scale = 0.5f;
        if (size.getHeight() + iconUp.getHeight() * 2 > viewHeight) {
            scale = Math.min(0.5f, viewHeight / (float) (size.getHeight() + iconUp.getHeight() * 2));
        }
        int lineWidth = (int) (size.getWidth() * scale);
        int lineHeight = (int) (size.getHeight() * scale);
        lineHorizontal = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.manual_adjust_line_center, lineWidth, lineHeight);
        lineVertical = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.manual_adjust_line_center, lineWidth, lineHeight);
        lineCenter = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.manual_adjust_line_center, lineWidth, lineHeight);
        handleRadius = iconLeft.getWidth() / 2f;
        zoomRadius = iconZoom.getWidth() / 2f;
        centerRadius = iconCenter.getWidth() / 2f;

        rotation = 0;
        frameWidth = 0;
        frameHeight = 0;
        center3 = new PointF(-1,-1);
        leftHandle = new PointF(-1,-1);
        rightHandle = new PointF(-1,-1);
        topHandle = new PointF(-1,-1);
        bottomHandle = new PointF(-1,-1);
        zoomHandle = new PointF(-1,-1);
        layoutHandles();
    }

    /**
     * Maps the touch into each icon's own bitmap space through the inverse of its matrix, then
     * compares against iconLeft's width and height for every icon. Edges are excluded because the
     * comparisons are strict.
     */
    private boolean isTouchInside(float evX, float evY) {
        inverseMatrix.reset();
        float[] points0=new float[]{evX,evY};
        float[] points=new float[2];
        for (int i = 0; i <= 5; i++) {
            if (i == 5) {// matrices[5]~[7]用来绘制线，不需要点击，跳到中心图标
                // After index 8 the loop counter becomes 9, which ends the loop, so the indices
                // tested are 0 to 4 and 8.
                i = 8;
            }
            matrices[i].invert(inverseMatrix);
            inverseMatrix.mapPoints(points, points0);
            float width=iconLeft.getWidth();
            float height=iconLeft.getHeight();
            if (points[0] > 0 && points[0] < width && points[1] > 0 && points[1] < height) {
                return true;
            }
        }
        return false;
    }

    /**
     * Projects the current and previous touch onto the center-to-left-handle direction (distance
     * times the cosine of the angle between them). The difference len0 is how far the finger moved
     * outward along that axis. Both sides then widen by len0. Example: 15 pixels outward at
     * rotation 0 moves the left handle 15 pixels left and the right handle 15 pixels right.
     */
    private void dragLeft(float evX, float evY) {
        float baseRad = GeometryUtil.angle(leftHandle.x - center3.x, leftHandle.y - center3.y);
        float diffRad = baseRad - GeometryUtil.angle(evX - center3.x, evY - center3.y);
        float startDiffRad = baseRad - GeometryUtil.angle(startPoint.x - center3.x, startPoint.y - center3.y);
        float len0 = (float) (Math.sqrt(Math.pow(evX - center3.x, 2) + Math.pow(evY - center3.y, 2)) * Math.cos(diffRad)) -
                (float) (Math.sqrt(Math.pow(startPoint.x - center3.x, 2) + Math.pow(startPoint.y - center3.y, 2)) * Math.cos(startDiffRad));
        // Example: with frameWidth 70 and len0 -20, the width would be 50, so len0 becomes -10 and
        // the width ends at 60.
        if (frameWidth + len0 < 60) {
            len0 = 60 - frameWidth;// 最小宽度限制
        }
        resizeLeft(-len0);
        moveCenter(len0);

        // Re-measured from the moved points instead of adding len0, and startPoint is advanced, so
        // each move event applies only its own delta.
        frameWidth = (float) Math.sqrt(Math.pow(leftHandle.x - center3.x, 2) + Math.pow(leftHandle.y - center3.y, 2));
        startPoint.set(evX, evY);
        invalidate();
    }

    /**
     * A positive distance moves along the rotation direction, which at rotation 0 pulls the left
     * handle toward the center.
     */
    private void resizeLeft(float distance) {
        // 沿rotation方向平移左控制点及其图标和左线
        float dx = (float) Math.cos(rotation) * distance;
        float dy = (float) Math.sin(rotation) * distance;
        leftHandle.offset(dx, dy);
        matrices[0].postTranslate(dx, dy);
        matrices[5].postTranslate(dx, dy);
        if (listener != null)
            listener.onDragChanged();
    }

    /**
     * The same projection as dragLeft, but measured along the center-to-right direction. Both
     * sides move outward by len1, so the frame stays symmetric about center3.
     */
    private void dragRight(float evX, float evY) {
        float baseRad = GeometryUtil.angle(rightHandle.x - center3.x, rightHandle.y - center3.y);
        float diffRad = baseRad - GeometryUtil.angle(evX - center3.x, evY - center3.y);
        float startDiffRad = baseRad - GeometryUtil.angle(startPoint.x - center3.x, startPoint.y - center3.y);
        float len1 = (float) (Math.sqrt(Math.pow(evX - center3.x, 2) + Math.pow(evY - center3.y, 2)) * Math.cos(diffRad)) -
                (float) (Math.sqrt(Math.pow(startPoint.x - center3.x, 2) + Math.pow(startPoint.y - center3.y, 2)) * Math.cos(startDiffRad));
        if (frameHeight + len1 < 60) {
            len1 = 60 - frameHeight;
        }
        moveCenter(len1);
        resizeLeft(-len1);
        frameHeight = (float) Math.sqrt(Math.pow(rightHandle.x - center3.x, 2) + Math.pow(rightHandle.y - center3.y, 2));
        startPoint.set(evX, evY);// 重新设置新的touch
        invalidate();
    }

    private void dragZoom(float evX, float evY) {// 绕中心点旋转，并按触点到中心距离的比例缩放
        // Angle change of the finger around the center since the last event, in radians.
        float diffRad =
                GeometryUtil.angle(evX - center3.x, evY - center3.y) -
                GeometryUtil.angle(startPoint.x - center3.x, startPoint.y - center3.y);

        currentTouch.set(evX, evY);
        rotateBy(diffRad);

        // Must be read after rotateBy, because the resize helpers below move points along the
        // updated rotation.
        rotation = GeometryUtil.angle(rightHandle.x - leftHandle.x, rightHandle.y - leftHandle.y);// 必须是已经旋转过的角度值

        float closestDistance = iconCenter == null || iconCenter.isRecycled() ? ScreenUtils.dpToPx(10f) : iconCenter.getWidth() * 0.8f;
        // Ratio of the finger's new to old distance from the center. The floor
        // closestDistance/radius0 keeps the left handle at least closestDistance from the center,
        // and each event may grow the frame by at most 8%.
        float scaleL = GeometryUtil.distance(currentTouch, center3) / GeometryUtil.distance(startPoint, center3);
        float radius0 = GeometryUtil.distance(leftHandle, center3);
        scaleL = Math.max(scaleL , (radius0-(radius0-closestDistance)) / radius0);
        float scaleS=Math.min(scaleL,1.08f);

        // 左右控制点按比例缩放
        float diff = radius0 - radius0 * scaleS;
        moveCenter(-diff);
        resizeLeft(diff);

        // 上下控制点按比例缩放
        float radius1 = GeometryUtil.distance(bottomHandle, center3);
        diff = radius1 - radius1 * scaleS;
        // The current ratio of bottom-to-center distance to half the line height, taken before
        // this event's resize.
        float scale = radius1 / (lineCenter.getHeight() / 2f);// 当前比例
        // Top and bottom move by opposite amounts, so their half-offsets of the center cancel out
        // and the center stays fixed.
        resizeTop(diff, scale);
        resizeBottom(-diff, scale);

        startPoint.set(evX, evY); // 重新设置新的touch
        invalidate();
        if (listener != null)
            listener.onDragChanged();
    }

    /**
     * Applies one delta to all 9 matrices and every point, so the frame's shape and rotation are
     * unchanged.
     */
    private void translateAll(float mdx, float mdy) {
        for (int i = 0; i < 9; i++) {// 全部matrice变化相同
            matrices[i].postTranslate(mdx, mdy);
        }
        center3.offset(mdx, mdy);
        leftHandle.offset(mdx, mdy);
        rightHandle.offset(mdx, mdy);
        topHandle.offset(mdx, mdy);
        bottomHandle.offset(mdx, mdy);
        zoomHandle.offset(mdx, mdy);
    }

    private void dragCenter(float evX, float evY){
        translateAll(evX - startPoint.x, evY - startPoint.y);

        startPoint.set(evX, evY); // 重新设置新的touch
        invalidate();
        if (listener != null)
            listener.onDragChanged();
    }

    /**
     * The angle is in radians and is converted to degrees for Matrix, with the pivot at center3.
     * The parameter shadows the rotation field, which is left unchanged here; dragZoom re-derives
     * it afterwards.
     */
    private void rotateBy(float rotation) {// 绕中心点旋转全部matrices和控制点
        { // 图标、控制线保持变换之后的位置
            for (int i = 0; i < 9; i++) {
                matrices[i].postRotate(rotation * 180f / (float) Math.PI, center3.x, center3.y);
            }
        }

        { // 控制点也保持变换之后的位置
            float[] controlPoints=new float[10];
            controlPoints[0] = leftHandle.x;
            controlPoints[1] = leftHandle.y;
            controlPoints[2] = rightHandle.x;
            controlPoints[3] = rightHandle.y;
            controlPoints[4] = topHandle.x;
            controlPoints[5] = topHandle.y;
            controlPoints[6] = bottomHandle.x;
            controlPoints[7] = bottomHandle.y;
            controlPoints[8] = zoomHandle.x;
            controlPoints[9] = zoomHandle.y;

            rotateMatrix.reset();
            rotateMatrix.postRotate(rotation * 180f / (float) Math.PI, center3.x, center3.y);
            rotateMatrix.mapPoints(controlPoints);
            leftHandle.set(controlPoints[0], controlPoints[1]);
            rightHandle.set(controlPoints[2], controlPoints[3]);
            topHandle.set(controlPoints[4], controlPoints[5]);
            bottomHandle.set(controlPoints[6], controlPoints[7]);
            zoomHandle.set(controlPoints[8], controlPoints[9]);
        }
    }

    /**
     * ACTION_DOWN has no break and falls into the ACTION_POINTER_DOWN handling, so a first finger
     * goes through the same slot logic. Only two pointer slots exist, so a third finger is not
     * caught and returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int maskedAction = event.getActionMasked();
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
                if (dragIconTransform && !isTouchInside(event.getX(), event.getY())) {
                    return false;
                }
            case MotionEvent.ACTION_POINTER_DOWN:
                hasMoved = false;
                boolean caught = false;
                int pointerIndex = event.getActionIndex();
                if (pointerIds[0] == -1) {
                    pointerIds[0] = event.getPointerId(pointerIndex);
                    pointerOneDown = true;
                    caught = true;

                    startPoint.x = event.getX(pointerIndex);
                    startPoint.y = event.getY(pointerIndex);

                    // Measured fresh at every gesture start so that dragTop and dragBottom work
                    // from the current handle positions, including after setPos or a snap.
                    diagonal = (float) Math.sqrt(Math.pow(bottomHandle.x - topHandle.x, 2) + Math.pow(bottomHandle.y - topHandle.y, 2));

                    startDrag();

                } else if (pointerIds[1] == -1) {
                    pointerIds[1] = event.getPointerId(pointerIndex);
                    pointerTwoDown = true;
                    caught = true;
                    int firstIndex = event.findPointerIndex(pointerIds[0]);
                    if (firstIndex != -1) {
                        startPoint.set(event.getX(firstIndex), event.getY(firstIndex));
                    }
                    lastPoint.x = event.getX(pointerIndex);
                    lastPoint.y = event.getY(pointerIndex);

                    // A second finger ends any single-handle drag, and from then on moves go to
                    // the two-finger path.
                    draggingLeft = false;
                    draggingRight = false;
                    draggingTop = false;
                    draggingBottom = false;
                    draggingZoom = false;
                    draggingCenter = false;

                    cancelAnimator(animator);
                }

                if (caught) {
                    if (listener != null) {
                        listener.onPointerDown();
                    }
                }
                return caught;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                boolean changed = false;
                pointerIndex = event.getActionIndex();
                // Only lifting the first finger snaps the handles back. Lifting the second only
                // frees its slot, and any other pointer is ignored.
                if (event.getPointerId(pointerIndex) == pointerIds[0]) {
                    changed = settleDrag();

                    pointerOneDown = false;
                    pointerIds[0] = -1;
                    draggingLeft = false;
                    draggingRight = false;
                    draggingTop = false;
                    draggingBottom=false;
                    draggingZoom = false;
                    draggingCenter=false;

                    invalidate();
                } else if (event.getPointerId(pointerIndex) == pointerIds[1]) {
                    pointerTwoDown = false;
                    pointerIds[1] = -1;
                } else return true;

                if (listener != null) {
                    listener.onControlStart();
                }

                animateBack(transform);

                // When a snap animation started, the end of that animation reports through
                // animEndListener instead of here.
                if (hasMoved && !changed) {
                    if (listener != null) {
                        listener.onPointerUp();
                    }
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // Frees both pointer slots so that the next ACTION_DOWN is taken as a first
                // pointer.
                pointerIds[0] = -1;
                pointerIds[1] = -1;
                pointerOneDown = false;
                pointerTwoDown = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (pointerOneDown && pointerTwoDown) {
                    onDoubleTouchMove(event);
                    return true;
                } else if (pointerOneDown) {
                    int pointerIndex0 = 0;// 使用first pointer
                    float evX = event.getX(pointerIndex0);
                    float evY = event.getY(pointerIndex0);
                    // Move events for which isBeyondThreshold returns false change nothing.
                    if (!isBeyondThreshold(evX, evY)){
                        return true;
                    }
                    if (!draggingLeft && !draggingRight && !draggingTop && !draggingBottom && !draggingZoom && !draggingCenter) {
                        return true;
                    }

                    if (draggingLeft) {
                        dragLeft(evX,evY);
                    } else if (draggingRight) {
                        dragRight(evX,evY);
                    } else if (draggingTop) {
                        dragTop(evX,evY);
                    } else if (draggingBottom) {
                        dragBottom(evX,evY);
                    } else if (draggingCenter) {
                        dragCenter(evX,evY);
                    } else if (draggingZoom) {
                        dragZoom(evX,evY);
                    }

                    hasMoved = true;
                    return true;
                }
        }
        return true;

    }

    private void updateLineMatrices(float scale) {
        // 根据控制点重新计算左线、右线、中心线的矩阵：平移后按scale纵向缩放并按rotation旋转
        matrices[5].reset();
        matrices[5].postTranslate(leftHandle.x - lineHorizontal.getWidth(), leftHandle.y - lineHorizontal.getHeight() / 2f);
        matrices[5].postScale(1, scale, leftHandle.x, leftHandle.y);// 直接控制线的缩放
        matrices[5].postRotate(rotation * 180f / (float) Math.PI, leftHandle.x, leftHandle.y);

        matrices[6].reset();
        matrices[6].postTranslate(rightHandle.x, rightHandle.y - lineVertical.getHeight() / 2f);
        matrices[6].postScale(1, scale, rightHandle.x, rightHandle.y);// 直接控制线的缩放
        matrices[6].postRotate(rotation * 180f / (float) Math.PI, rightHandle.x, rightHandle.y);

        matrices[7].reset();
        matrices[7].postTranslate(center3.x - lineCenter.getWidth() / 2f, center3.y - lineCenter.getHeight() / 2f);
        matrices[7].postScale(1, scale, center3.x, center3.y);// 直接控制线的缩放
        matrices[7].postRotate(rotation * 180f / (float) Math.PI, center3.x, center3.y);
    }

    /**
     * Projects the finger's movement onto the top-to-bottom direction, measured from the top
     * handle. Bottom and top then move apart by len0 each, which leaves the center fixed.
     */
    private void dragBottom(float evX, float evY) {
        float baseRad = GeometryUtil.angle(bottomHandle.x - topHandle.x, bottomHandle.y - topHandle.y);
        float diffRad = baseRad - GeometryUtil.angle(evX - topHandle.x, evY - topHandle.y);
        float startDiffRad = baseRad - GeometryUtil.angle(startPoint.x - topHandle.x, startPoint.y - topHandle.y);
        float len0 = (float) (Math.sqrt(Math.pow(evX - topHandle.x, 2) + Math.pow(evY - topHandle.y, 2)) * Math.cos(diffRad)) -
                (float) (Math.sqrt(Math.pow(startPoint.x - topHandle.x, 2) + Math.pow(startPoint.y - topHandle.y, 2)) * Math.cos(startDiffRad));

        float newDiagonal=diagonal + len0;
        // Example: diagonal 250 and len0 -20 give 230, so len0 becomes -10 and newDiagonal becomes
        // 240. For a 1920-pixel view the upper limit is 2880.
        if (newDiagonal < 240) {// 最小高度限制
            len0 = 240 - diagonal;
            newDiagonal = 240;
        }
        if(newDiagonal>viewHeight*1.5f) {// 最大高度限制
            newDiagonal=Math.min(viewHeight*1.5f, newDiagonal);
            len0=newDiagonal-diagonal;
        }
        float scale=newDiagonal / lineCenter.getHeight();

        resizeBottom(len0,scale);
        resizeTop(-len0,scale);

        diagonal = (float) Math.sqrt(Math.pow(bottomHandle.x - topHandle.x, 2) + Math.pow(bottomHandle.y - topHandle.y, 2));
        startPoint.set(evX, evY);
        invalidate();

    }

    /**
     * Mirror of dragBottom: the projection is measured from the bottom handle along the
     * bottom-to-top direction, with the same 240 and 1.5×viewHeight limits.
     */
    private void dragTop(float evX, float evY) {
        float baseRad = GeometryUtil.angle(topHandle.x - bottomHandle.x, topHandle.y - bottomHandle.y);
        float diffRad = baseRad - GeometryUtil.angle(evX - bottomHandle.x, evY - bottomHandle.y);
        float startDiffRad = baseRad - GeometryUtil.angle(startPoint.x - bottomHandle.x, startPoint.y - bottomHandle.y);
        float len0 = (float) (Math.sqrt(Math.pow(evX - bottomHandle.x, 2) + Math.pow(evY - bottomHandle.y, 2)) * Math.cos(diffRad)) -
                (float) (Math.sqrt(Math.pow(startPoint.x - bottomHandle.x, 2) + Math.pow(startPoint.y - bottomHandle.y, 2)) * Math.cos(startDiffRad));

        float newDiagonal=diagonal + len0;
        if (newDiagonal < 240) {// 最小高度限制
            len0 = 240 - diagonal;
            newDiagonal = 240;
        }
        if(newDiagonal>viewHeight*1.5f) {// 最大高度限制
            newDiagonal=Math.min(viewHeight*1.5f, newDiagonal);
            len0=newDiagonal-diagonal;
        }
        float scale=newDiagonal / lineCenter.getHeight();

        resizeTop(-len0,scale);
        resizeBottom(len0,scale);
        diagonal = (float) Math.sqrt(Math.pow(bottomHandle.x - topHandle.x, 2) + Math.pow(bottomHandle.y - topHandle.y, 2));
        startPoint.set(evX, evY);
        invalidate();
    }

    /**
     * Computes the smallest per-axis shift that brings center3 back inside the transform
     * rectangle. The animated range dL is half the sum of the shift's absolute components. The
     * duration is dL·1000/lineCenter height·0.5 ms. Example: dx -40, dy 0 and a 400-pixel line
     * give dL 20 and 25 ms.
     */
    private boolean animateCenterSnap() {
        RectF rect=getTransformRect();
        float dx = 0, dy = 0;
        float minX = rect.left;
        float minY = rect.top;
        float maxX = rect.right;
        float maxY = rect.bottom;
        if (center3.x > maxX) {
            dx = maxX - center3.x;
        } else if (center3.x < minX) {
            dx = minX - center3.x;
        }
        if (center3.y > maxY) {
            dy = maxY - center3.y;
        } else if (center3.y < minY) {
            dy = minY - center3.y;
        }

        if (dx != 0 || dy != 0) {// 中心点超出范围时回弹
            final float dL = (Math.abs(dx) + Math.abs(dy)) / 2f;
            centerAnimator = ValueAnimator.ofFloat(dL);
            long dur = (long) (Math.abs(dL) * 1000.0f / lineCenter.getHeight() * 0.5f);
            centerAnimator.setDuration(dur)
                    .start();
            final float offsetX = dx;
            final float offsetY = dy;
            centerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // The start point is captured when the listener is created. Each frame places the
                // center at start plus the shift scaled by value/dL and moves everything by the
                // difference from where it is now.
                PointF start = new PointF(center3.x, center3.y);
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    translateAll((start.x + offsetX * value / dL) - center3.x, (start.y + offsetY * value / dL) - center3.y);
                    invalidate();
                }
            });
            centerAnimator.addListener(animEndListener);
            return true;
        }
        return false;
    }

    /**
     * If the bottom handle is outside the inset quad, it animates back to where the
     * center-to-handle segment crosses the quad's edge. Example: 50 pixels to go with the handle
     * 500 pixels from the center takes 50 ms. Each frame moves only the bottom by the new step
     * toward the top, shrinking diagonal by the same step; the top handle stays where it is.
     */
    private boolean animateBottomSnap(PointF p0,PointF p1,PointF p2,PointF p3) {
        if (GeometryUtil.isInQuad(p0,p1,p2,p3,bottomHandle)) {
            return false;
        }
        PointF snapPoint = findIntersection(p0,p1,p2,p3, center3, bottomHandle);
        float distance = GeometryUtil.distance(bottomHandle, snapPoint);
        if (distance == 0) return false;
        bottomAnimator = ValueAnimator.ofFloat(distance);
        long dur = (long) (distance * 1000.0f / GeometryUtil.distance(bottomHandle, center3) * 0.5f);
        bottomAnimator.setDuration(dur).start();
        bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                diagonal-=(value-lastValue);
                resizeBottom(lastValue-value,diagonal / lineCenter.getHeight());
                lastValue = value;
                invalidate();
            }
        });
        bottomAnimator.addListener(animEndListener);
        return true;
    }

    /**
     * Each frame step d pulls the left handle toward the center and the right handle inward by the
     * same amount, so the frame shrinks symmetrically. When the 60-pixel check leaves a step of 0,
     * the frame returns early without advancing lastValue.
     */
    private boolean animateLeftSnap(PointF p0,PointF p1,PointF p2,PointF p3) {
        if (GeometryUtil.isInQuad(p0,p1,p2,p3,leftHandle)) {
            return false;
        }
        PointF snapPoint = findIntersection(p0,p1,p2,p3, center3, leftHandle);
        float distance = GeometryUtil.distance(leftHandle, snapPoint);
        if (distance == 0) return false;
        leftAnimator = ValueAnimator.ofFloat(distance);
        long dur = (long) (distance * 1000.0f / GeometryUtil.distance(leftHandle, center3) * 0.5f);
        leftAnimator.setDuration(dur).start();
        leftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                float d = value - lastValue;
                float len0 = (float) Math.sqrt(Math.pow(leftHandle.x - center3.x, 2) + Math.pow(leftHandle.y - center3.y, 2));
                if (len0 - d < 60) {
                    d = 60 - len0;
                }
                if (d == 0) return;

                resizeLeft(d);
                moveCenter(-d);
                lastValue = value;
                invalidate();
            }
        });
        leftAnimator.addListener(animEndListener);
        return true;
    }

    /**
     * The step is negative here (lastValue minus value). moveCenter(d) pulls the right handle
     * inward and resizeLeft(-d) pulls the left handle inward by the same amount.
     */
    private boolean animateRightSnap(PointF p0,PointF p1,PointF p2,PointF p3) {
        if (GeometryUtil.isInQuad(p0,p1,p2,p3,rightHandle)) {
            return false;
        }
        PointF snapPoint = findIntersection(p0,p1,p2,p3, center3, rightHandle);
        float distance = GeometryUtil.distance(rightHandle, snapPoint);
        if (distance == 0) return false;
        rightAnimator = ValueAnimator.ofFloat(distance);
        long dur = (long) (distance * 1000.0f / GeometryUtil.distance(rightHandle, center3) * 0.5f);
        rightAnimator.setDuration(dur).start();
        rightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                float d = lastValue - value;
                float len0 = (float) Math.sqrt(Math.pow(rightHandle.x - center3.x, 2) + Math.pow(rightHandle.y - center3.y, 2));
                if (len0 - d < 60) {
                    d = 60 - len0;
                }
                if (d == 0) return;

                moveCenter(d);
                resizeLeft(-d);
                lastValue = value;
                invalidate();
            }
        });
        rightAnimator.addListener(animEndListener);
        return true;
    }

    /**
     * Each frame moves only the top handle by the step along the perpendicular axis, which at
     * rotation 0 is downward, toward the bottom. diagonal shrinks by the same step.
     */
    private boolean animateTopSnap(PointF p0,PointF p1,PointF p2,PointF p3) {
        if (GeometryUtil.isInQuad(p0,p1,p2,p3,topHandle)) {
            return false;
        }
        PointF snapPoint = findIntersection(p0,p1,p2,p3, center3, topHandle);
        float distance = GeometryUtil.distance(topHandle, snapPoint);
        if (distance == 0) return false;
        topAnimator = ValueAnimator.ofFloat(distance);
        long dur = (long) (distance * 1000.0f / GeometryUtil.distance(topHandle, center3) * 0.5f);
        topAnimator.setDuration(dur).start();
        topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                diagonal-=(value-lastValue);
                resizeTop(value-lastValue,diagonal / lineCenter.getHeight());
                lastValue = value;
                invalidate();
            }
        });
        topAnimator.addListener(animEndListener);
        return true;
    }

    /**
     * Optionally maps the point through controlAxis, then expresses it as a fraction of the area
     * inside the padding. Example: width 1080, padding 40 and x 540 give 500/1000 = 0.5. A padding
     * that leaves no width or height makes the float division return Infinity or NaN.
     */
    private PointF normalizeToView(Matrix controlAxis, PointF target, float viewPaddingX, float viewPaddingY){
        float[] pts;
        if (controlAxis != null) {
            pts = new float[]{target.x, target.y};
            controlAxis.mapPoints(pts);
            target=new PointF(pts[0],pts[1]);
        }

        float frameWidth = getWidth() - viewPaddingX * 2;
        float frameHeight = getHeight() - viewPaddingY * 2;
        float dx = target.x - viewPaddingX;
        float dy = target.y - viewPaddingY;

        PointF normalized = new PointF();
        normalized.x = dx / frameWidth;
        normalized.y = dy / frameHeight;
        return normalized;
    }

    /**
     * Stores the objects returned by the WarpGrid getters as the handle fields, so later drags
     * offset those objects. The grid must hold at least as many rows of 9 values as matrices has.
     * diagonal is measured again on the next pointer down, while frameWidth and frameHeight keep
     * their earlier values.
     */
    public void setPos(WarpGrid warp) {
        if (warp == null) return;
        center3=warp.getOriginPoint();
        leftHandle=warp.getXAxisPoint();
        topHandle=warp.getYAxisPoint();
        rightHandle=warp.getCornerPoint();
        bottomHandle=warp.getPivotPoint();
        zoomHandle=warp.getEndPoint();
        rotation=warp.getScale();
        setMatricesValues(warp.getGrid());
        invalidate();
    }

    private float[][] getMatricesValues() {
        float[][] r=new float[matrices.length][9];
        for (int i = 0; i < matrices.length; i++) {
            matrices[i].getValues(r[i]);
        }
        return r;
    }

    private void setMatricesValues(float[][] values) {
        for (int i = 0; i < matrices.length; i++) {
            matrices[i].setValues(values[i]);
        }
    }

    /**
     * The first call caches the view size at that moment. Later calls keep returning that
     * rectangle until setTransformRect replaces it.
     */
    private RectF getTransformRect() {// 控制点可活动的范围
        if (transformRect == null) transformRect = new RectF(0, 0, getWidth(), getHeight());
        return transformRect;
    }

    public void setTransformRect(RectF transformRect) {
        // Copied so that later changes to the caller's rectangle do not move the snapping bounds.
        this.transformRect = new RectF(transformRect.left,transformRect.top,transformRect.right,transformRect.bottom);
    }

    public void setShowGuidelines(boolean showGuidelines) {
        // Redraws only when the value actually changes. While guidelines are hidden, onDraw
        // returns before drawing anything, including the superclass drawing.
        if (this.showGuidelines != showGuidelines) {
            this.showGuidelines = showGuidelines;
            invalidate();
        }
    }

    public void setDragIconTransform(boolean dragIconTransform) {
        this.dragIconTransform = dragIconTransform;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Lines are drawn first so that the icons sit on top, with the center icon last.
        if (lineHorizontal == null || lineVertical == null || !showGuidelines) return;
        if(!sizeInitialized) initSize(getWidth(), getHeight());

        if (lineHorizontal != null && !lineHorizontal.isRecycled())
            canvas.drawBitmap(lineHorizontal, matrices[5], null);
        if (lineVertical != null && !lineVertical.isRecycled())
            canvas.drawBitmap(lineVertical, matrices[6], null);
        if (lineCenter != null && !lineCenter.isRecycled())
            canvas.drawBitmap(lineCenter, matrices[7], null);
        if (iconLeft != null && !iconLeft.isRecycled())
            canvas.drawBitmap(iconLeft, matrices[0], null);
        if (iconRight != null && !iconRight.isRecycled())
            canvas.drawBitmap(iconRight, matrices[1], null);
        if (iconUp != null && !iconUp.isRecycled())
            canvas.drawBitmap(iconUp, matrices[2], null);
        if (iconDown != null && !iconDown.isRecycled())
            canvas.drawBitmap(iconDown, matrices[3], null);
        if (iconZoom != null && !iconZoom.isRecycled())
            canvas.drawBitmap(iconZoom, matrices[4], null);
        if (iconCenter != null && !iconCenter.isRecycled())
            canvas.drawBitmap(iconCenter, matrices[8], null);

        // The superclass draws after, and therefore over, the handles.
        super.onDraw(canvas);
    }

    /**
     * Rotating both handles about the origin by getRadian undoes the frame's rotation. The left
     * handle's x and the top handle's y then form the frame's top-left corner in that unrotated
     * space, and the opposite rotation brings the corner back. Example: at rotation 0 the corner
     * is simply (leftHandle.x, topHandle.y).
     */
    public PointF getLeftTopPos(Matrix controlAxis, float viewPaddingX, float viewPaddingY) {
        Matrix axisMatrix=new Matrix();
        float rotationDegree=(float)Math.toDegrees(getRadian());
        axisMatrix.postRotate(rotationDegree);
        float[] leftHandle1 = new float[]{leftHandle.x,leftHandle.y};
        float[] topHandle1 = new float[]{topHandle.x,topHandle.y};
        axisMatrix.mapPoints(leftHandle1);// rotate leftHandle
        axisMatrix.mapPoints(topHandle1);// rotate topHandle

        float[] leftTopHandle = new float[2];
        leftTopHandle[0]=leftHandle1[0];
        leftTopHandle[1]=topHandle1[1];
        axisMatrix.reset();
        axisMatrix.postRotate(-rotationDegree);
        axisMatrix.mapPoints(leftTopHandle);// 旋转回原坐标系

        return normalizeToView(controlAxis,new PointF(leftTopHandle[0],leftTopHandle[1]),viewPaddingX,viewPaddingY);
    }

    /**
     * Same steps as getLeftTopPos, but combines the right handle's x with the bottom handle's y to
     * get the bottom-right corner.
     */
    public PointF getRightBottomPos(Matrix controlAxis, float viewPaddingX, float viewPaddingY) {
        Matrix axisMatrix=new Matrix();
        float rotationDegree=(float)Math.toDegrees(getRadian());
        axisMatrix.postRotate(rotationDegree);
        float[] rightHandle1 = new float[]{rightHandle.x,rightHandle.y};
        float[] bottomHandle1 = new float[]{bottomHandle.x,bottomHandle.y};
        axisMatrix.mapPoints(rightHandle1);// rotate rightHandle
        axisMatrix.mapPoints(bottomHandle1);// rotate bottomHandle

        float[] rightBottomHandle = new float[2];
        rightBottomHandle[0]=rightHandle1[0];
        rightBottomHandle[1]=bottomHandle1[1];
        axisMatrix.reset();
        axisMatrix.postRotate(-rotationDegree);
        axisMatrix.mapPoints(rightBottomHandle);// 旋转回原坐标系

        return normalizeToView(controlAxis,new PointF(rightBottomHandle[0],rightBottomHandle[1]),viewPaddingX,viewPaddingY);
    }
}
