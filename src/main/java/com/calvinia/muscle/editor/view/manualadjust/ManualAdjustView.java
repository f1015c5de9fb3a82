/*
 * Provides an editing overlay made of a crop rectangle centered in the view, two movable bars
 * inside it, and a list of manual circles. The bars are left/right or top/bottom, chosen by the
 * vertical flag. The overlay keeps the bars, the circles and the detected auto-circle regions
 * consistent: bars cannot cut into a circle or a region, and circles cannot leave the band between
 * the bars. Callers size the area with setViewBounds first, because setAutoCircleRectFs and
 * setManualCircles convert their fractions through cropRect; the bars are drawn only after
 * layoutReady is also set. Touches go through onTouchDown2, onTouchMove and onTouchUp2, which pick
 * a target, drag it and report start, progress and end to a ControlListener. Positions are kept in
 * view pixels and are exchanged with callers as fractions of cropRect.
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
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.bezier.PointMath;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.TouchTransformLayout;

import java.util.ArrayList;
import java.util.List;

public class ManualAdjustView extends TouchTransformLayout {

    /**
     * Minimum gap kept between the two bars of a pair; getMaxLeft, getMinRight, getMaxTop and
     * getMinBottom start from the opposite bar offset by this margin.
     */
    private static final int BOUND_MARGIN = ScreenUtils.dpToPx(20); // 调整杠的边界距离
    /**
     * MIN_RADIUS is the floor for any manual circle radius, and addCenterCircle refuses to add a
     * circle below it; MAX_RADIUS only caps circles created by the add methods, not circles
     * resized by dragging.
     */
    private static final int MIN_RADIUS = ScreenUtils.dpToPx(20);
    private static final int MAX_RADIUS = ScreenUtils.dpToPx(50);

    /**
     * onDragStart fires once a press on a circle or bar has travelled past 5dp, onDragging fires
     * on each later move, and onDragEnd fires on release after such a drag and also from
     * clearCircles(true).
     */
    public interface ControlListener {
        void onDragStart();
        void onDragging();
        void onDragEnd();
    }

    private ControlListener controlListener;

    public void setControlListener(ControlListener l) {
        this.controlListener = l;
    }

    private int viewWidth;  // 控件宽度
    private int viewHeight; // 控件高度

    // 调整大小的矩形区域
    private Rect cropRect = new Rect();

    // 保存初始区域
    private Rect initialRect = new Rect();

    // 调整杠的位置
    private float lineLeft;
    /**
     * Together with lineLeft, these are bar positions in view pixels. Only left/right matter when
     * vertical is false and only top/bottom when it is true, and every setter clamps them into
     * cropRect.
     */
    private float lineRight;
    private float lineTop;
    private float lineBottom;

    // 调整杠
    private Paint dashPaint;
    private Paint strokePaint;
    private Paint shadowPaint;

    // 按下拖拽
    private float lastTouchX;
    private float lastTouchY;
    /**
     * downTouch holds the press point and is used only for the 5dp drag threshold, while lastTouch
     * is overwritten on every move and supplies the per-event deltas.
     */
    private float downTouchX;
    private float downTouchY;

    // 保存初始调整杠位置
    private float savedLeft;
    /**
     * Together with savedLeft, these are the bar positions that restoreInitialRect brings back;
     * they are written by setViewBounds and by the first setAutoCircleRectFs call.
     */
    private float savedRight;
    private float savedTop;
    private float savedBottom;

    // 触摸按下
    private boolean hitLeft;
    private boolean hitRight;
    /**
     * hitMoveBox means the press fell between the left and right bars, so both bars translate
     * together; hitMiddle is the same for the top and bottom bars.
     */
    private boolean hitMoveBox;
    private boolean hitTop;
    private boolean hitBottom;
    private boolean hitMiddle;

    // 是否为竖直方向调整（上下调整杠）
    private boolean vertical;


    // 自动及手动圆相关
    private List<RectF> autoCircles = new ArrayList<>();        // 自动圆列表
    /**
     * manualCenters and manualRadii are parallel lists that share one index; loops stop at the
     * shorter size. Center PointF objects are changed in place while a circle is moved or resized.
     */
    private List<PointF> manualCenters = new ArrayList<>();     // 手动圆中心点列表
    private List<Float> manualRadii = new ArrayList<>();        // 手动圆半径列表
    private Paint bitmapPaint;
    /**
     * Half its width is the hit radius of the resize handle that hitTestCircles places on each
     * circle's rim.
     */
    private Bitmap zoomIcon; // 缩放图标
    private boolean showLine = true;                    // 是否显示调整杠
    /**
     * Read only in onTouchMove, where it decides whether starting a bar drag asks for the auto
     * circles to be shown.
     */
    private boolean showAutoCircleOnTouch = true;                   // 触摸是否显示自动圆
    /**
     * Only read by setVertical; when it and isImage are both true, switching orientation also
     * pushes the bars clear of every auto region.
     */
    private boolean autoOn = true;// 是否开启自动算法
    /**
     * When false, top and bottom bar drags stop downIcon width / 7 short of the cropRect edges,
     * and setVertical ignores the auto regions.
     */
    private boolean isImage = true; // 所编辑的状态是否是图片
    // 可否触摸
    private boolean canTouch = true;
    // 是否已开始拖动
    private boolean dragging = false;
    /**
     * Index into manualCenters/manualRadii of the circle chosen at the last press; -1 means no
     * circle, and isCircleHit then reports false whatever the two circle flags hold.
     */
    private int selectedIndex = -1; //当前选中的圆下标 (无选中为-1)
    // 圆命中相关
    private boolean hitCircleResize;
    private boolean hitCircleMove;
    /**
     * Distance from the pivot to the finger at the previous event; each resize step scales the
     * radius by the ratio of the new distance to this one.
     */
    private float lastCircleDistance; // 上次命中缩放图标的距离
    /**
     * Copy of the selected center taken at press time, used as the fixed pivot for resize
     * distances even though the live center may be shifted by clamping.
     */
    private PointF touchedCircleCenter = new PointF();

    /**
     * initialized is set by setViewBounds, and layoutReady by setAutoCircleRectFs or
     * markLayoutReady; onDraw needs both, and reset clears both.
     */
    private boolean initialized; // 标记是否已经初始化过
    private boolean layoutReady;
    private Bitmap leftIcon;
    private Bitmap rightIcon;
    private Bitmap downIcon;
    private Bitmap upIcon;
    private Bitmap legLineHorizontal;
    /**
     * Produced by rotating the horizontal bar image 90 degrees, so it is drawn for the left/right
     * bars.
     */
    private Bitmap legLineVertical;
    private Rect legLineHorizontalBounds = new Rect();
    private Rect legLineVerticalBounds = new Rect();
    /**
     * Reused as the destination rectangle for each stretched bar image in drawHandles.
     */
    private RectF drawRect = new RectF();

    public ManualAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachTransformView();
    }

    public ManualAdjustView(Context context) {
        this(context, null);
    }

    /**
     * Loads all icons and builds the paints once at construction. Clearing the will-not-draw flag
     * lets onDraw run for this view.
     */
    private void attachTransformView() {
        setWillNotDraw(false);
        bitmapPaint = new Paint();
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setAntiAlias(true);
        leftIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.edit_icon_manual_l);
        rightIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.edit_icon_manual_r);
        downIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.edit_icon_manual_down);
        upIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.edit_icon_manual_up);
        legLineHorizontal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.manual_adjust_legs_line);
        // If the rotation runs out of memory, rotateBitmap hands back the unrotated source.
        legLineVertical = rotateBitmap(legLineHorizontal, 90);
        // Used as source rectangles so that the whole bitmap is stretched into drawRect.
        legLineHorizontalBounds.set(0, 0, legLineHorizontal.getWidth(), legLineHorizontal.getHeight());
        legLineVerticalBounds.set(0, 0, legLineVertical.getWidth(), legLineVertical.getHeight());

        dashPaint = new Paint();
        dashPaint.setStrokeWidth(4);
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStyle(Paint.Style.STROKE);
        // Dashes 14px long separated by 14px gaps.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{14, 14}, 0);
        dashPaint.setPathEffect(dashPathEffect);


        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(8);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        // A black copy of strokePaint with a 3px normal blur.
        shadowPaint = new Paint(strokePaint);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));

        zoomIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.edit_icon_muscle_manual_zoom);
    }

    /**
     * Nothing is drawn until both setViewBounds and a layout-ready call have happened.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!initialized || !layoutReady) {
            return;
        }
        // 调整杠
        if (showLine) {
            drawHandles(canvas);
        }

    }

    /**
     * Each bar image is stretched across the whole crop width or height, and its thickness is half
     * the icon width, centered on the bar. With an 80px-wide up icon, the top bar spans from
     * lineTop - 20 to lineTop + 20. The arrow icon is then centered on the bar at the middle of
     * cropRect.
     */
    private void drawHandles(Canvas canvas) {
        if (vertical) {
            float x = cropRect.left + cropRect.width();
            float y1 = lineTop - upIcon.getWidth() / 4f;
            drawRect.set(cropRect.left, y1, x, y1 + upIcon.getWidth() / 4f * 2);
            canvas.drawBitmap(legLineHorizontal, legLineHorizontalBounds, drawRect, bitmapPaint);
            y1 = lineTop - upIcon.getHeight() / 2f;
            // The horizontal offset uses the icon height, so the icon is centered across cropRect
            // along x.
            float ix1 = cropRect.left + cropRect.width() / 2f - upIcon.getHeight() / 2f;
            canvas.drawBitmap(upIcon, ix1, y1, bitmapPaint);
            y1 = lineBottom - downIcon.getWidth() / 4f;
            drawRect.set(cropRect.left, y1, x, y1 + downIcon.getWidth() / 4f * 2);
            canvas.drawBitmap(legLineHorizontal, legLineHorizontalBounds, drawRect, bitmapPaint);

            y1 = lineBottom - downIcon.getHeight() / 2f;
            ix1 = cropRect.left + cropRect.width() / 2f - downIcon.getHeight() / 2f;
            canvas.drawBitmap(downIcon, ix1, y1, bitmapPaint);

        } else {
            // Mirrors the vertical branch, using the rotated bar image at lineLeft and lineRight,
            // and the left and right icons centered along y.
            float y = cropRect.top + cropRect.height();
            float x1 = lineLeft - leftIcon.getWidth() / 4f;
            drawRect.set(x1, cropRect.top, x1 + leftIcon.getWidth() / 4f * 2, y);

            canvas.drawBitmap(legLineVertical, legLineVerticalBounds, drawRect, bitmapPaint);
            x1 = lineLeft - leftIcon.getHeight() / 2f;
            float iy1 = cropRect.top + cropRect.height() / 2f - leftIcon.getHeight() / 2f;
            canvas.drawBitmap(leftIcon, x1, iy1, bitmapPaint);

            x1 = lineRight - rightIcon.getWidth() / 4f;
            drawRect.set(x1, cropRect.top, x1 + rightIcon.getWidth() / 4f * 2, y);
            canvas.drawBitmap(legLineVertical, legLineVerticalBounds, drawRect, bitmapPaint);
            x1 = lineRight - rightIcon.getHeight() / 2f;
            iy1 = cropRect.top + cropRect.height() / 2f - rightIcon.getHeight() / 2f;
            canvas.drawBitmap(rightIcon, x1, iy1, bitmapPaint);

        }

    }

    // 判断点是否在上面调整杠
    private boolean isOnTopHandle(float x, float y) {
        // The hit band is the full crop width and half an up-icon width on each side of lineTop.
        // With an 80px icon, y must be strictly between lineTop - 40 and lineTop + 40, so the
        // edges themselves miss.
        float w = upIcon.getWidth() / 2f;
        float y1 = lineTop;
        float x1 = cropRect.left;
        float x2 = x1 + cropRect.width();
        return x > x1 && x < x2 && y > y1 - w && y < y1 + w;
    }


    // 判断点是否在下面调整杠
    private boolean isOnBottomHandle(float x, float y) {
        // Same band as the top bar, but around lineBottom and sized by the down icon.
        float w = downIcon.getWidth() / 2f;
        float y1 = lineBottom;
        float x1 = cropRect.left;
        float x2 = x1 + cropRect.width();
        return x > x1 && x < x2 && y > y1 - w && y < y1 + w;
    }


    // 判断点是否在右侧手柄范围内
    private boolean isOnRightHandle(float x, float y) {
        // Vertical band of half a right-icon width on each side of lineRight, spanning the full
        // crop height.
        float w = rightIcon.getWidth() / 2f;
        float y1 = cropRect.top;
        float y2 = y1 + cropRect.height();
        float x1 = lineRight;
        return x > x1 - w && x < x1 + w && y > y1 && y < y2;
    }

    // 判断点是否在左侧手柄范围内
    private boolean isOnLeftHandle(float x, float y) {
        // Vertical band of half a left-icon width on each side of lineLeft, spanning the full crop
        // height.
        float w = leftIcon.getWidth() / 2f;
        float y1 = cropRect.top;
        float y2 = y1 + cropRect.height();
        float x1 = lineLeft;
        return x > x1 - w && x < x1 + w && y > y1 && y < y2;
    }

    // 判断点是否在上下手柄范围内
    private boolean isOnMiddleHandle(float x, float y) {
        // Covers y from lineTop - w to lineBottom - w, so it overlaps the top band and part of the
        // bottom band. moveCropLines tests hitTop and hitBottom before hitMiddle, so a press on a
        // bar resizes instead of translating.
        float w = upIcon.getWidth() / 2f;
        float y1 = lineTop - w;
        float y2 = lineBottom - w;
        float x1 = cropRect.left;
        float x2 = x1 + cropRect.width();
        return x > x1 && x < x2 && y > y1 && y < y2;
    }

    // 判断点是否在左右手柄范围内
    private boolean isInsideLineRange(float x, float y) {
        // Covers only the space between the two bar bands. When the bars are closer than one icon
        // width, x1 ≥ x2 and this can never be true.
        float w = leftIcon.getWidth() / 2f;
        float y1 = cropRect.top;
        float y2 = y1 + cropRect.height();
        float x1 = lineLeft + w;
        float x2 = lineRight - w;
        return x > x1 && x < x2 && y > y1 && y < y2;
    }


    private boolean isAnyHandleHit() {
        return hitLeft || hitRight || hitMoveBox || hitTop || hitBottom || hitMiddle;
    }

    private boolean isCircleHit() {
        return selectedIndex >= 0 && (hitCircleResize || hitCircleMove);
    }

    public void setShowLine(boolean showLine) {
        this.showLine = showLine;
        invalidate();
    }

    /**
     * An extra pointer going down does nothing here; only the single-finger callbacks edit bars or
     * circles.
     */
    @Override
    public void onPointerDown(MotionEvent ev) {
    }

    @Override
    public void onMultiTouchMove(MotionEvent ev) {

    }

    @Override
    public void onPointerUp(MotionEvent ev) {

    }

    /**
     * Flags for the inactive orientation are forced to false so that flags from an earlier press
     * in the other mode cannot drive moveCropLines.
     */
    private void setupTouchHits(MotionEvent event) {
        if (vertical) {
            hitLeft = false;
            hitRight = false;
            hitMoveBox = false;

            hitTop = isOnTopHandle(event.getX(), event.getY());
            hitBottom = isOnBottomHandle(event.getX(), event.getY());
            hitMiddle = isOnMiddleHandle(event.getX(), event.getY());
        } else {
            hitLeft = isOnLeftHandle(event.getX(), event.getY());
            hitRight = isOnRightHandle(event.getX(), event.getY());
            hitMoveBox = isInsideLineRange(event.getX(), event.getY());
            hitTop = false;
            hitBottom = false;
            hitMiddle = false;
        }
    }

    /**
     * Applies the delta from lastTouch, so it must run before onTouchMove overwrites lastTouch.
     * The else-if order means only one kind of motion happens per event. Single bars are clamped
     * between the crop edge and the limit set by the other bar and the manual circles.
     */
    private void moveCropLines(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        if (hitLeft) {
            lineLeft = lineLeft + touchX - lastTouchX;
            float maxAvailableLeft = getMaxLeft();
            lineLeft = Math.max(Math.min(lineLeft, maxAvailableLeft), cropRect.left);

        } else if (hitRight) {
            lineRight = lineRight + touchX - lastTouchX;
            float minAvailableRight = getMinRight();
            lineRight = Math.min(Math.max(lineRight, minAvailableRight), cropRect.right);
        } else if (hitMoveBox) {
            // Worked example: lineLeft 100, lineRight 300, getMaxLeft 120 and drag dx +40.
            // nextLeft is 140, which is past 120, so dx becomes 20. The crop-edge test runs last,
            // so the crop edges win over the circle limits.
            float dx = touchX - lastTouchX;
            float nextLeft = lineLeft + dx;
            float nextRight = lineRight + dx;
            float minAvailableLeft = getMaxLeft();
            float minAvailableRight = getMinRight();

            if (nextLeft > minAvailableLeft) {
                dx = minAvailableLeft - lineLeft;
            }
            if (nextRight < minAvailableRight) {
                dx = minAvailableRight - lineRight;
            }

            float clampedLeft = lineLeft + dx;
            float clampedRight = lineRight + dx;
            if (clampedLeft < cropRect.left) {
                dx = cropRect.left - lineLeft;
            } else if (clampedRight > cropRect.right) {
                dx = cropRect.right - lineRight;
            }
            lineLeft += dx;
            lineRight += dx;
        } else if (hitTop) {
            lineTop = lineTop + touchY - lastTouchY;
            float maxAvailableTop = getMaxTop();
            float buff = 0;
            // For non-image content the top bar stops downIcon width / 7 below cropRect.top; a
            // 70px icon gives a 10px buffer.
            if (!isImage) {
                buff = downIcon.getWidth() / 7f;
            }
            lineTop = Math.max(Math.min(lineTop, maxAvailableTop), cropRect.top + buff);
        } else if (hitBottom) {
            lineBottom = lineBottom + touchY - lastTouchY;
            float minAvailableBottom = getMinBottom();
            float buff = 0;
            if (!isImage) {
                buff = downIcon.getWidth() / 7f;
            }
            lineBottom = Math.min(Math.max(lineBottom, minAvailableBottom), cropRect.bottom - buff);

        } else if (hitMiddle) {
            // Same two-stage clamp as the horizontal pair: circle and margin limits first, then
            // the crop edges shrunk by the buffer, which take priority.
            float dy = touchY - lastTouchY;
            float nextTop = lineTop + dy;
            float nextBottom = lineBottom + dy;
            float minAvailableTop = getMaxTop();
            float minAvailableBottom = getMinBottom();
            if (nextTop > minAvailableTop) {
                dy = minAvailableTop - lineTop;
            }
            if (nextBottom < minAvailableBottom) {
                dy = minAvailableBottom - lineBottom;
            }
            float clampedTop = lineTop + dy;
            float clampedBottom = lineBottom + dy;
            float buff = 0;

            if (!isImage) {
                buff = downIcon.getWidth() / 7f;
            }
            if (clampedTop < cropRect.top + buff) {
                dy = cropRect.top - lineTop + buff;
            } else if (clampedBottom > cropRect.bottom - buff) {
                dy = cropRect.bottom - lineBottom - buff;
            }
            lineTop += dy;
            lineBottom += dy;
        }
    }

    /**
     * Circles are tested in list order, and the first circle whose resize handle or body contains
     * the touch wins. The handle sits 30 degrees from straight down on the rim, at (cx + 0.5r, cy
     * + 0.866r). A circle at (200,300) with r 100 has its handle at about (250, 386.6), and that
     * handle is checked before the circle body.
     */
    private void hitTestCircles(MotionEvent event) {
        selectedIndex = -1;
        hitCircleResize = false;
        // Starting with true has no effect when nothing matches, because isCircleHit also requires
        // selectedIndex ≥ 0.
        hitCircleMove = true;

        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            PointF center = manualCenters.get(i);
            float radius = manualRadii.get(i);
            double angle = Math.PI / 6; // 30度
            float zoomX = (float) (center.x + Math.sin(angle) * radius);
            float zoomY = (float) (center.y + radius * Math.cos(angle));
            float distZoom = PointMath.pointDistance(new PointF(zoomX, zoomY), new PointF(event.getX(), event.getY()));

            if (distZoom < zoomIcon.getWidth() / 2f) {
                selectedIndex = i;
                hitCircleResize = true;
                hitCircleMove = false;
                touchedCircleCenter.set(center);
                // Seeds the ratio used by resizeOrMoveCircle with the press point's distance from
                // the center.
                lastCircleDistance = PointMath.pointDistance(center, new PointF(event.getX(), event.getY()));
                break;
            }
            if (PointMath.pointDistance(center, new PointF(event.getX(), event.getY())) < radius) {
                selectedIndex = i;
                hitCircleResize = false;
                hitCircleMove = true;
                break;
            }
        }
    }

    /**
     * Does nothing after a bar press, because hitTestCircles left selectedIndex at -1.
     */
    private void resizeOrMoveCircle(MotionEvent event) {
        if (selectedIndex >= 0 && selectedIndex < manualRadii.size() && selectedIndex < manualCenters.size()) {
            PointF selectedCenter = manualCenters.get(selectedIndex);
            float selectedRadius = manualRadii.get(selectedIndex);

            if (hitCircleResize) {
                float maxRadius;
                if (vertical) {
                    // The radius may not exceed half the crop size across the band or half the gap
                    // between the bars.
                    maxRadius = Math.min(cropRect.width() / 2f, (lineBottom - lineTop) / 2f);
                } else {
                    maxRadius = Math.min(cropRect.height() / 2f, (lineRight - lineLeft) / 2f);
                }
                float currentDist = PointMath.distance(
                        touchedCircleCenter.x, touchedCircleCenter.y,
                        event.getX(), event.getY()
                );
                // Example: radius 60, previous distance 80, current distance 100 gives 75. The
                // result is then clamped to [MIN_RADIUS, maxRadius]; when maxRadius is below
                // MIN_RADIUS, the Math.max returns MIN_RADIUS.
                float newRadius = selectedRadius * currentDist / lastCircleDistance;
                lastCircleDistance = currentDist;
                newRadius = Math.max(MIN_RADIUS, Math.min(maxRadius, newRadius));

                // Replaces the value at the same index so the radius list stays aligned with the
                // center list.
                manualRadii.remove(selectedIndex);
                manualRadii.add(selectedIndex, newRadius);
                // After a radius change the center is pulled back so that the enlarged circle
                // still fits between the bars and inside cropRect.
                float[] pt = clampCirclePoint(selectedCenter.x, selectedCenter.y, newRadius);
                selectedCenter.x = pt[0];
                selectedCenter.y = pt[1];

            } else if (hitCircleMove) {
                // Moves by the per-event finger delta, then clamps so the whole circle stays in
                // the allowed band.
                float dx = event.getX() - lastTouchX;
                float dy = event.getY() - lastTouchY;
                float[] pt = clampCirclePoint(selectedCenter.x + dx, selectedCenter.y + dy, selectedRadius);
                selectedCenter.x = pt[0];
                selectedCenter.y = pt[1];
            }
        }
    }

    /**
     * 将左右控制杠的范围限制在有效的手动编辑区域内
     * 左边杠的范围不应该大于右边杠的范围
     * @return 左边控制杠的最大范围
     */
    private float getMaxLeft() {
        // Starts from lineRight minus the margin and lowers it to every circle's left edge. For
        // example, with lineRight 300, a 60px margin and a circle at x 180 with r 50, the result
        // is min(240, 130) = 130. All circles count, whatever the orientation.
        float maxAvailableLeft = lineRight - BOUND_MARGIN;
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            PointF center = manualCenters.get(i);
            float radius = manualRadii.get(i);
            maxAvailableLeft = Math.min(maxAvailableLeft, center.x - radius);
        }
        return maxAvailableLeft;
    }

    /**
     * 将右边控制杠的范围限制在有效的手动编辑区域内
     * 右边杠的范围不应该小于左边杠的范围
     * @return 右边控制杠的最小范围
     */
    private float getMinRight() {
        // Mirror of getMaxLeft: the largest of lineLeft plus the margin and every circle's right
        // edge.
        float minAvailableRight = lineLeft + BOUND_MARGIN;
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            PointF center = manualCenters.get(i);
            float radius = manualRadii.get(i);
            minAvailableRight = Math.max(minAvailableRight, center.x + radius);
        }
        return minAvailableRight;
    }

    /**
     * 将上下控制杠的范围限制在有效的手动编辑区域内
     * 上边杠的范围不应该大于下边杠的范围
     * @return 上边控制杠的最大范围
     */
    private float getMaxTop() {
        // Same rule along y: the top bar may not pass lineBottom minus the margin or any circle's
        // top edge.
        float maxAvailableTop = lineBottom - BOUND_MARGIN;
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            PointF center = manualCenters.get(i);
            float radius = manualRadii.get(i);
            maxAvailableTop = Math.min(maxAvailableTop, center.y - radius);
        }
        return maxAvailableTop;
    }

    /**
     * 将下边控制杠的范围限制在有效的手动编辑区域内
     * 下边杠的范围不应该小于上边杠的范围
     * @return 下边控制杠的最小范围
     */
    private float getMinBottom() {
        // The bottom bar may not rise above lineTop plus the margin or any circle's bottom edge.
        float minAvailableBottom = lineTop + BOUND_MARGIN;
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            PointF center = manualCenters.get(i);
            float radius = manualRadii.get(i);
            minAvailableBottom = Math.max(minAvailableBottom, center.y + radius);
        }
        return minAvailableBottom;
    }

    /**
     * 自动圆的有效区域里的左右区域不应该交叉
     */
    private float getAutoMaxLeft() {
        // Like getMaxLeft, but using the left edges of the auto regions; with no regions only the
        // margin limit remains.
        float minLeft = lineRight - BOUND_MARGIN;
        for (int i = 0; i < autoCircles.size(); i++) {
            RectF rectF = autoCircles.get(i);
            minLeft = Math.min(minLeft, rectF.left);
        }
        return minLeft;
    }

    /**
     * 自动圆的有效区域里的左右区域不应该交叉
     *
     */
    private float getAutoMinRight() {
        // Largest of lineLeft plus the margin and every auto region's right edge.
        float maxRight =lineLeft + BOUND_MARGIN;
        for (int i = 0; i < autoCircles.size(); i++) {
            RectF rectF = autoCircles.get(i);
            maxRight = Math.max(maxRight, rectF.right);
        }
        return maxRight;
    }

    /**
     * 自动圆的有效区域里的上下区域不应该交叉
     */

    private float getAutoMaxTop() {
        // Smallest of lineBottom minus the margin and every auto region's top edge.
        float minTop = lineBottom - BOUND_MARGIN;
        for (int i = 0; i < autoCircles.size(); i++) {
            RectF rectF = autoCircles.get(i);
            minTop = Math.min(minTop, rectF.top);
        }
        return minTop;
    }

    /**
     * 自动圆的有效区域里的上下区域不应该交叉
     *
     */
    private float getAutoMinBottom() {
        // Largest of lineTop plus the margin and every auto region's bottom edge.
        float maxBottom = lineTop + BOUND_MARGIN;
        for (int i = 0; i < autoCircles.size(); i++) {
            RectF rectF = autoCircles.get(i);
            maxBottom = Math.max(maxBottom, rectF.bottom);
        }
        return maxBottom;
    }

    /**
     * 手动圆不能超出调整杠与cropRect围成的范围
     * [进行clamp操作]
     * @param x 当前圆中心点的X坐标
     * @param y 当前圆中心点的Y坐标，
     * @param radius 当前圆的半径
     * @return clamp操作处理后的圆中心点坐标
     */
    private float[] clampCirclePoint(float x, float y, float radius) {
        // When the radius is wider than half the allowed span, min > max and the min-then-max
        // order returns the max bound. For example, minX 300 and maxX 250 give 250 for any x.
        float minX, minY, maxX, maxY;
        if (vertical) {  // 纵向情况
            minX = cropRect.left + radius;
            minY = lineTop + radius;
            maxX = cropRect.right - radius;
            maxY = lineBottom - radius;
        } else {
            minX = lineLeft + radius;
            minY = cropRect.top + radius;
            maxX = lineRight - radius;
            maxY = cropRect.bottom - radius;
        }
        x = Math.min(Math.max(x, minX), maxX);
        y = Math.min(Math.max(y, minY), maxY);
        return new float[]{x, y};
    }

    /**
     * Create a new Bitmap based on rotating the given bitmap by "degrees"
     */
    public static Bitmap rotateBitmap(Bitmap source, float degrees) {
        // On OutOfMemoryError the source bitmap itself is returned, so callers always get a
        // non-null result when the source is non-null.
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap createBitmap = null;
        try {
            createBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return createBitmap != null ? createBitmap : source;
    }



    // 抬起
    @Override
    public void onTouchUp2(MotionEvent event) {
        setShowAutoCircle(false);
        if (dragging && (isCircleHit() || isAnyHandleHit())) {
            ManualAdjustView.ControlListener controlListener = this.controlListener;
            if (controlListener != null) {
                controlListener.onDragEnd();
            }
        }
    }

    // 拖动
    @Override
    public void onTouchMove(MotionEvent event) {
        if (dragging) {
            // At most one of these acts: a circle press clears every bar flag, and a bar press
            // leaves selectedIndex at -1.
            resizeOrMoveCircle(event);
            moveCropLines(event);
            if (isCircleHit() || isAnyHandleHit()) {
                ManualAdjustView.ControlListener controlListener = this.controlListener;
                if (controlListener != null) {
                    controlListener.onDragging();
                }
            }
        } else {
            float distance = PointMath.distance(downTouchX, downTouchY, lastTouchX, lastTouchY);
            if (distance > ScreenUtils.dpToPx(5)) {
                setShowAutoCircle(isAnyHandleHit() && showAutoCircleOnTouch);// 小于5dp的拖拽不显示自动圆
                if (isCircleHit() || isAnyHandleHit()) {
                    ManualAdjustView.ControlListener controlListener = this.controlListener;
                    if (controlListener != null) {
                        controlListener.onDragStart();
                    }
                }
                dragging = true;
            }
        }
        // Updated after moving so that the next event's delta is measured from here.
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        invalidate();
    }

    /**
     * 按下
     * @param event MotionEvent
     * @return 是否处理触摸
     */
    @Override
    public boolean onTouchDown2(MotionEvent event) {
        if (!canTouch) {
            return false;
        }
        dragging = false;
        // 1) 圆命中检测
        hitTestCircles(event);
        if (isCircleHit()) {
            // 圆命中的时候，取消杠命中
            hitLeft = false;
            hitRight = false;
            hitMoveBox = false;
            hitTop = false;
            hitBottom = false;
            hitMiddle = false;
        } else {
            // 如果没有命中圆，则检测真实调整杠手柄区
            setupTouchHits(event);
        }
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        downTouchX = event.getX();
        downTouchY = event.getY();
        return true;
    }

    /**
     * 重置初始化状态
     */
    public void reset() {
        restoreInitialRect();
        initialized = false;
        layoutReady = false;
    }

    // 设置矩形区，确保调整杠的显示正确
    public void setViewBounds(int w, int h, int rectWidth, int rectHeight) {
        viewWidth = w;
        viewHeight = h;
        // 矩形区域居中放置
        int left = (w - rectWidth) / 2;
        int top = (h - rectHeight) / 2;
        cropRect.set(left, top, left + rectWidth, top + rectHeight);
        lineLeft = rectWidth / 4f * 1f + left;
        lineRight = left + rectWidth / 4f * 3f;
        lineTop = 1f * (rectHeight / 4f) + top;
        lineBottom = top + rectHeight / 4f * 3f;
        initialRect.set(cropRect);
        savedLeft = lineLeft;
        savedRight = lineRight;
        savedTop = lineTop;
        savedBottom = lineBottom;

        initialized = true;
        invalidate(); // 触发重绘
    }

    /**
     * rw and rh are fractions of the view size, and the pixel sizes are truncated to int.
     */
    public void setRectScaled(float rw, float rh, RectF rect) {
        setRectInArea((int) (rw * viewWidth), (int) (rh * viewHeight), rect);
    }


    /**
     * @param rw   区域宽
     * @param rh   区域高
     * @param rect 根据新的区域和矩形设置矩形范围
     */
    public void setRectInArea(int rw, int rh, RectF rect) {
        int cx = (viewWidth - rw) / 2;
        int cy = (viewHeight - rh) / 2;
        cropRect.set(cx, cy, cx + rw, cy + rh);
        lineLeft = cx + (cropRect.width() * rect.left);
        lineRight = cx + (cropRect.width() * rect.right);
        lineTop = cy + (cropRect.height() * rect.top);
        lineBottom = cy + (cropRect.height() * rect.bottom);

        float maxAvailableLeft = getMaxLeft();
        lineLeft = Math.max(Math.min(lineLeft, maxAvailableLeft), cropRect.left);
        float minAvailableRight = getMinRight();
        lineRight = Math.min(Math.max(lineRight, minAvailableRight), cropRect.right);
        float maxAvailableTop = getMaxTop();
        lineTop = Math.max(Math.min(lineTop, maxAvailableTop), cropRect.top);
        float minAvailableBottom = getMinBottom();
        lineBottom = Math.min(Math.max(lineBottom, minAvailableBottom), cropRect.bottom);

        invalidate();
    }

    /**
     * Keeps the current crop size but recenters it in the view and reapplies the bar fractions.
     */
    public void setRectInCrop(RectF normalizeRect) {
        setRectInArea(cropRect.width(), cropRect.height(), normalizeRect);
    }

    // 恢复原来的矩形范围
    public void restoreInitialRect() {
        cropRect.set(initialRect);
        vertical = false;
        lineLeft = savedLeft;
        lineRight = savedRight;
        lineTop = savedTop;
        lineBottom = savedBottom;
        manualCenters.clear();
        manualRadii.clear();
        invalidate(); // 触发重绘
    }

    /**
     * The radius is half the bar gap, capped by MAX_RADIUS and half of each crop dimension, and
     * the circle is centered in the band. Bars at 340 and 740 give a 200px half-gap, which
     * MAX_RADIUS then caps. Each call appends another circle, and it returns false without adding
     * one when the radius would be under MIN_RADIUS.
     */
    public boolean addCenterCircle() {
        float centerX;
        float centerY;
        float radius ;
        if (vertical) {
            radius = (lineBottom - lineTop) / 2f;
            centerX = cropRect.left + cropRect.width() / 2f;
            centerY = (lineTop + lineBottom) / 2f;
        } else {
            radius = (lineRight - lineLeft) / 2f;
            centerY = cropRect.top + cropRect.height() / 2f;
            centerX = (lineLeft + lineRight) / 2f;
        }
        radius = Math.min(MAX_RADIUS, radius);
        radius = Math.min(radius, cropRect.width() / 2f);
        radius = Math.min(radius, cropRect.height() / 2f);
        if (radius < MIN_RADIUS) {
            return false;
        }
        PointF center = new PointF(centerX, centerY);
        manualCenters.add(center);
        manualRadii.add(radius);
        invalidate();
        return true;
    }

    /**
     * Sizes and places the new circle from the first circle (index 0), not the latest one. The
     * radius is half of the larger free space before that circle's left or top edge, minus 15dp.
     * Its center is moved up and left by the two radii, then clamped inside the band. The final
     * caps by half the crop size run after the MIN_RADIUS floor, so the radius can end up below
     * it.
     */
    public boolean addNeighborCircle() {
        if (manualCenters.size() < 1 || manualRadii.size() < 1) return false;

        PointF center = manualCenters.get(0);
        Float lastRadii = manualRadii.get(0);

        float radius;
        if (vertical) {
            radius = Math.max(center.x - lastRadii - cropRect.left, center.y - lastRadii - lineTop);
            radius = radius - ScreenUtils.dpToPx(15);
            radius = radius / 2f;
            radius = Math.min(radius, cropRect.width() / 2f);
            radius = Math.min(radius, (lineBottom - lineTop) / 2f);
        } else {
            radius = Math.max(center.x - lastRadii - lineLeft, center.y - lastRadii - cropRect.top);
            radius = radius - ScreenUtils.dpToPx(15);
            radius = radius / 2f;
            radius = Math.min(radius, (lineRight - lineLeft) / 2f);
            radius = Math.min(radius, cropRect.height() / 2f);
        }
        // Clamp to [MIN_RADIUS, MAX_RADIUS], then cap again so the circle can fit across cropRect.
        radius = Math.max(Math.min(radius, MAX_RADIUS), MIN_RADIUS);
        radius = Math.min(radius, cropRect.width() / 2f);
        radius = Math.min(radius, cropRect.height() / 2f);

        float centerX;
        float centerY;
        if (vertical) {
            centerX = PointMath.clamp(center.x - lastRadii - radius, cropRect.left + radius, cropRect.right - radius);
            centerY = PointMath.clamp(center.y - lastRadii - radius, lineTop + radius, lineBottom - radius);
        } else {
            centerX = PointMath.clamp(center.x - lastRadii - radius, lineLeft + radius, lineRight - radius);
            centerY = PointMath.clamp(center.y - lastRadii - radius, cropRect.top + radius, cropRect.bottom - radius);
        }

        PointF neighbor = new PointF(centerX, centerY);
        manualCenters.add(neighbor);
        manualRadii.add(radius);
        invalidate();
        return true;
    }

    /**
     * Needs at least two circles. It mirrors addNeighborCircle on the right/bottom side of the
     * first circle, with the 15dp subtracted only from the vertical-space term before taking the
     * maximum. The center is moved down and right by the two radii, then clamped inside the band.
     */
    public boolean addOppositeNeighborCircle() {
        if (manualCenters.size() < 2 || manualRadii.size() < 2) return false;

        PointF center = manualCenters.get(0);
        Float lastRadii = manualRadii.get(0);

        float radius;
        if (vertical) {
            radius = Math.max(cropRect.right - (center.x + lastRadii), lineBottom - (center.y + lastRadii) - ScreenUtils.dpToPx(15));
            radius = radius / 2f;
            radius = Math.min(radius, cropRect.width() / 2f);
            radius = Math.min(radius, (lineBottom - lineTop) / 2f);
        } else {
            radius = Math.max(lineRight - (center.x + lastRadii), cropRect.bottom - (center.y + lastRadii) - ScreenUtils.dpToPx(15));
            radius = radius / 2f;
            radius = Math.min(radius, (lineRight - lineLeft) / 2f);
            radius = Math.min(radius, cropRect.height() / 2f);
        }
        radius = Math.max(Math.min(radius, MAX_RADIUS), MIN_RADIUS);
        radius = Math.min(radius, cropRect.width() / 2f);
        radius = Math.min(radius, cropRect.height() / 2f);

        float centerX;
        float centerY;
        if (vertical) {

            centerX = PointMath.clamp(center.x + lastRadii + radius, cropRect.left + radius, cropRect.right - radius);
            centerY = PointMath.clamp(center.y + lastRadii + radius, lineTop + radius, lineBottom - radius);
        } else {
            centerX = PointMath.clamp(center.x + lastRadii + radius, lineLeft + radius, lineRight - radius);
            centerY = PointMath.clamp(center.y + lastRadii + radius, cropRect.top + radius, cropRect.bottom - radius);
        }

        PointF neighbor = new PointF(centerX, centerY);
        manualCenters.add(neighbor);
        manualRadii.add(radius);
        invalidate();
        return true;
    }

    /**
     * True when at least one auto region lies fully between the active bars.
     */
    public boolean hasAutoCircleInside() {
        for (RectF circle : autoCircles) {
            if (isAutoCircleInside(circle)) return true;
        }
        return false;
    }

    /**
     * Only the active axis is checked; a region's extent along the other axis is ignored.
     */
    private boolean isAutoCircleInside(RectF circle) {
        if (vertical) {
            return circle.top >= lineTop && circle.bottom <= lineBottom;
        } else {
            return circle.left >= lineLeft && circle.right <= lineRight;
        }
    }

    /**
     * 设置手动圆的轮廓，画面会随之显示
     */
    public void setManualCircles(List<PointF> centers, List<Float> radii) {
        manualCenters.clear();
        manualRadii.clear();
        if (null == centers || null == radii) {
            return;
        }
        int count = Math.min(centers.size(), radii.size());
        for (int i = 0; i < count; i++) {
            PointF centerNormalize = centers.get(i);
            float centerX = centerNormalize.x * cropRect.width() + cropRect.left;
            float centerY = centerNormalize.y * cropRect.height() + cropRect.top;
            PointF center = new PointF(centerX, centerY);
            manualCenters.add(center);

            float radius = radii.get(i) * cropRect.width();
            manualRadii.add(radius);
        }
        invalidate();
    }


    public void setForceShowAutoCircle(boolean b) {
        invalidate();
    }

    public void setShowAutoCircle(boolean showAutoCircle) {
        invalidate();
    }

    public void setShowManualCircle(boolean b) {
        invalidate();
    }

    /**
     * Checked only in onTouchDown2, so a gesture already under way keeps going.
     */
    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    public void setShowAutoCircleWhenTouch(boolean bShow) {
        showAutoCircleOnTouch = bShow;
    }

    /**
     * Only affects the clamps done by setVertical.
     */
    public void setAutoOn(boolean autoOn) {
        this.autoOn = autoOn;
        invalidate();
    }

    /**
     * 获得自动圆在屏幕坐标下的范围
     *
     * @return 屏幕坐标下的RectF
     */
    public List<RectF> getAutoCirclesFormatRectF() {
        int[] location = new int[2];
        this.getLocationOnScreen(location);
        List<RectF> circles = new ArrayList<>(autoCircles.size());
        for (RectF circle : autoCircles) {
            RectF rect = new RectF(circle);
            rect.left += location[0];
            rect.right += location[0];
            rect.top += location[1];
            rect.bottom += location[1];
            circles.add(rect);
        }
        return circles;
    }

    /**
     * 获得自动圆（按照范围内）
     *
     * @return 返回的是 autoCircles 在合理的左右或者上下范围之间的数组下表集合
     */
    public List<Integer> getAutoFaceIndexs() {
        List<Integer> indexList = new ArrayList<>();
        int index = 0;
        for (RectF rectF : autoCircles) {
            if (isAutoCircleInside(rectF)) {
                indexList.add(index);
            }
            index++;
        }
        return indexList;
    }

    /**
     * 获得标注化后的矩形范围
     * @return 标注化后的RectF
     */
    public RectF getLineNormalizeRectF() {
        float left = (Math.max(lineLeft - cropRect.left, 0)) / cropRect.width();// 最小为0
        float right = (Math.min(lineRight - cropRect.left, cropRect.width())) / cropRect.width();
        float top = (Math.max(lineTop - cropRect.top, 0)) / cropRect.height();
        float bottom = (Math.min(lineBottom - cropRect.top, cropRect.height())) / cropRect.height();
        return new RectF(left, top, right, bottom);
    }

    /**
     * Centers as fractions of cropRect, the inverse of setManualCircles.
     */
    public List<PointF> getManualCenters() {
        List<PointF> centers = new ArrayList<>();
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            PointF center = manualCenters.get(i);
            float centerX = (center.x - cropRect.left) / cropRect.width();
            float centerY = (center.y - cropRect.top) / cropRect.height();
            centers.add(new PointF(centerX, centerY));
        }
        return centers;
    }

    /**
     * Radii are divided by crop width only, matching setManualCircles.
     */
    public List<Float> getManualRadiis() {
        List<Float> radii = new ArrayList<>();
        for (int i = 0; i < manualRadii.size() && i < manualCenters.size(); i++) {
            radii.add(manualRadii.get(i) / cropRect.width());
        }
        return radii;
    }

    /**
     * Inverse of setRectScaled: the crop size as a fraction of the view size.
     */
    public float[] getNormalizeSize() {
        return new float[]{cropRect.width() * 1f / viewWidth, cropRect.height() * 1f / viewHeight};
    }

    /**
     * Controls the edge buffer on top/bottom drags and whether setVertical honours the auto
     * regions.
     */
    public void setImage(boolean image) {
        this.isImage = image;
    }

    /**
     * Switches orientation and re-clamps only the pair that becomes active. With autoOn and
     * isImage, the bars are also pushed outside every auto region and manual circle, then kept
     * inside cropRect, which wins if the two conflict. Hit flags from the previous orientation are
     * not touched until the next press.
     */
    public void setVertical(boolean vertical) {
        this.vertical = vertical;
        if (vertical) {
            if (autoOn && isImage) {
                lineTop = Math.max(Math.min(lineTop, Math.min(getAutoMaxTop(), getMaxTop())), cropRect.top);
                lineBottom = Math.min(Math.max(lineBottom, Math.max(getAutoMinBottom(), getMinBottom())), cropRect.bottom);
            } else {
                float maxAvailableTop = getMaxTop();
                lineTop = Math.max(Math.min(lineTop, maxAvailableTop), cropRect.top);
                float minAvailableBottom = getMinBottom();
                lineBottom = Math.min(Math.max(lineBottom, minAvailableBottom), cropRect.bottom);
            }
        } else {
            if (autoOn && isImage) {
                lineLeft = Math.max(Math.min(lineLeft, Math.min(getAutoMaxLeft(), getMaxLeft())), cropRect.left);
                lineRight = Math.min(Math.max(lineRight, Math.max(getAutoMinRight(), getMinRight())), cropRect.right);
            } else {
                float maxAvailableLeft = getMaxLeft();
                lineLeft = Math.max(Math.min(lineLeft, maxAvailableLeft), cropRect.left);
                float minAvailableRight = getMinRight();
                lineRight = Math.min(Math.max(lineRight, minAvailableRight), cropRect.right);
            }
        }
        invalidate();
    }

    /**
     * 设置自动圆范围，传入的是标准化后的范围
     *
     * @param rectFs 自动识别出的范围集合
     */
    public void setAutoCircleRectFs(RectF[] rectFs) {
        autoCircles.clear();
        if (rectFs == null) {
            layoutReady = true;
            invalidate();
            return;
        }
        for (RectF rectF : rectFs) {
            rectF.left = rectF.left * cropRect.width() + cropRect.left;
            rectF.right = rectF.right * cropRect.width() + cropRect.left;
            rectF.top = rectF.top * cropRect.height() + cropRect.top;
            rectF.bottom = rectF.bottom * cropRect.height() + cropRect.top;
            rectF.left = Math.max(rectF.left, cropRect.left);
            rectF.right = Math.min(rectF.right, cropRect.right);
            rectF.top = Math.max(rectF.top, cropRect.top);
            rectF.bottom = Math.min(rectF.bottom, cropRect.bottom);
            autoCircles.add(rectF);
        }
        // Only the first call after initialisation or reset widens the bars to clear every region
        // and circle and snapshots them as the restore point; later calls just replace the
        // regions.
        if (!layoutReady) {

            // 首次布局时根据自动圆与手动圆限制调整杠位置
            lineLeft = Math.min(lineLeft, Math.min(getAutoMaxLeft(), getMaxLeft()));
            lineLeft = Math.max(lineLeft, cropRect.left);

            lineRight = Math.max(lineRight, Math.max(getAutoMinRight(), getMinRight()));
            lineRight = Math.min(lineRight, cropRect.right);

            lineTop = Math.min(lineTop, Math.min(getAutoMaxTop(), getMaxTop()));
            lineTop = Math.max(lineTop, cropRect.top);

            lineBottom = Math.max(lineBottom, Math.max(getAutoMinBottom(), getMinBottom()));
            lineBottom = Math.min(lineBottom, cropRect.bottom);

            initialRect.set(cropRect);

            savedLeft = lineLeft;
            savedRight = lineRight;
            savedTop = lineTop;
            savedBottom = lineBottom;
            layoutReady = true;
        }
        invalidate();
    }

    /**
     * Lets the overlay draw without auto regions; unlike setAutoCircleRectFs, it takes no restore
     * snapshot.
     */
    public void markLayoutReady() {
        layoutReady = true;
    }

    /**
     * With notify true the listener gets onDragEnd, the same signal it gets after a finished drag.
     */
    public void clearCircles(boolean notify) {
        manualCenters.clear();
        manualRadii.clear();
        if (notify) {
            ManualAdjustView.ControlListener controlListener = this.controlListener;
            if (controlListener != null) {
                controlListener.onDragEnd();
            }
        }
        invalidate();
    }
}
