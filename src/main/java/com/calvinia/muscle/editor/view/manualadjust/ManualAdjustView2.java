/*
 * Draws and drives an adjustment control with a center dot, left/right and top/bottom stretch
 * handles, a rotate-and-zoom handle and three guide-line bitmaps. Nine drawing matrices and six
 * PointF positions in view coordinates are kept moving together. On the first pointer's down a
 * handle is picked by hit radius, and each move goes to a matching drag method that shifts points
 * and matrices along the control's current axis. When that pointer lifts, a handle or center
 * outside the allowed rectangle is animated back toward it. A second pointer clears the
 * single-handle state and hands moves to onDoubleTouchMove. Positions can be read as
 * view-normalized coordinates or saved and restored as a WarpGrid of points, matrix values and
 * angle.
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
 * 编辑器的调整控件
 */
public class ManualAdjustView2 extends TwoFingerGestureView {

    // 各图标和线的位置（拖动、缩放、旋转、连带中心点移动）
    // 0-left
    // 1-right
    // 2-top
    // 3-down
    // 4-zoom
    // 5-left line
    // 6-right line
    // 7-center line
    // 8-center
    private Matrix[] matrices; // 控制图的变换矩阵，只用于Canvas绘制和触摸位置判断
    /**
     * Reused scratch matrix: rotateAll resets it on each call and maps the five non-center handle
     * points through it in one pass.
     */
    private Matrix rotateMatrix; // 旋转各控制点用

    /**
     * One animator per handle plus the center. pickHandle cancels the one for the grabbed handle
     * so a running spring-back cannot fight a new drag, and release cancels all six.
     */
    private ValueAnimator centerAnimator;
    private ValueAnimator zoomAnimator;
    private ValueAnimator leftAnimator;
    private ValueAnimator rightAnimator;
    private ValueAnimator topAnimator;
    private ValueAnimator bottomAnimator;

    // 固定不变
    private Bitmap leftIcon;
    private Bitmap rightIcon;
    private Bitmap upIcon;
    private Bitmap downIcon;
    private Bitmap zoomIcon;
    private Bitmap centerIcon;
    /**
     * The three line bitmaps are decoded at a reduced scale in resetPoints. The scaleY values in
     * the drag and animation code are computed against centerLine's height.
     */
    private Bitmap leftLine;
    private Bitmap rightLine;
    private Bitmap centerLine;

    /**
     * Direction of the left-to-right axis. translateLeft/Right move along it and
     * translateTop/Bottom along it plus π/2. dragZoomHandle rederives it from rightPoint −
     * leftPoint after each rotation.
     */
    private float angle; // (float) 弧度
    /**
     * These lengths are refreshed from the current points on each first-pointer down, and the drag
     * that changes one re-measures it afterwards. The drags clamp against them: 60 px for the
     * sides, 240 px up to 1.5 × viewHeight for the height.
     */
    private float leftLength; // 左-心长度
    private float rightLength; // 右-心长度
    private float heightLength; // 顶-底长度

    /**
     * Each point is moved in step with its entries in matrices, so every method that offsets a
     * point also post-translates the matching matrix. pickHandle hit-tests against these points,
     * not the matrices.
     */
    private PointF center2; // 两个控制点的中心点（相对于视图的坐标）
    private PointF leftPoint; // 左（相对于视图的坐标）
    private PointF topPoint; // 上
    private PointF rightPoint;
    private PointF bottomPoint;
    private PointF zoomPoint; // 缩放旋转点

    /**
     * Half the icon bitmap widths. They are the hit radii in pickHandle, the inset of the allowed
     * rectangle in animateToBounds, and the offsets that center each icon on its point.
     */
    private float iconRadius; // 图标半径（拖动、左右限制）
    private float zoomRadius; // 半径（缩放）
    private float centerRadius; // 半径（中心）

    /**
     * Whether pointerIds slots 0 and 1 are held; when both are true, moves go to
     * onDoubleTouchMove.
     */
    private boolean isPointer1Down = false;
    private boolean isPointer2Down = false;

    // 刚刚按下时的状态
    private boolean isDragLeft = false;
    /**
     * Along with isDragLeft above, at most one of these flags is set, by pickHandle on the first
     * pointer's down. A second pointer going down, or the first one lifting, clears all of them.
     */
    private boolean isDragRight = false;
    private boolean isDragTop = false;
    private boolean isDragBottom = false;
    private boolean isDragZoom = false;
    private boolean isDragCenter = false;

    private PointF zoomTouchPoint = new PointF(); // 缩放时的当前触摸点
    /**
     * Scratch matrix reused by isTouchInside to map a touch back into an icon's own bitmap space.
     */
    private Matrix inverseMatrix = new Matrix(); // 原始控制图的inverse，用于判断图标有没有点在上面
    /**
     * Rectangle the center and handles are pulled back into on release. While it is null,
     * getTransformRect falls back to the view's bounds.
     */
    private RectF transformRect; // 调整范围

    /**
     * Set once a drag step runs. On release it decides whether onPointerUp is sent, which happens
     * only when no spring-back animation was started.
     */
    private boolean hasMoved;

    // 控制器是否显示
    private boolean showGuidelines = true;

    private String controlTag;
    private int viewWidth;
    private int viewHeight;
    /**
     * Taken by layoutHandles. getOriginalPos hands out copies, so callers cannot change it.
     */
    private WarpGrid initialPos; // 初始布局时记录的控制点坐标
    /**
     * Lets setViewSize take effect only once; later calls are ignored.
     */
    private boolean sizeInitialized;

    // 只有在图标形状的地方才可以拖动
    private boolean dragIconTransform = false;

    /**
     * Shared by the edge animators and, when asked, the center animator. It tells the listener the
     * control has settled once a spring-back finishes.
     */
    private final AnimatorListenerAdapter animatorEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (listener != null) {
                listener.onControlEnd();
            }
        }
    };

    public ManualAdjustView2(Context context, ViewTransform transform) {
        super(context, transform);
    }

    /**
     * 移动右边（和左右一起动：移动右边的）
     *
     * @param length 长度
     */
    private void translateRight(float length) {
        // Moves the right handle along the axis, positive toward the right, carrying the zoom icon
        // and the right line with it. The left side and center stay put, so only one side changes
        // length. With angle 0 and length 10, tx is 10 and ty is 0.
        float tx = length * (float) Math.cos(angle);
        float ty = length * (float) Math.sin(angle);
        rightPoint.offset(tx, ty);
        zoomPoint.offset(tx, ty); // 移动缩放旋转点（更新之后的坐标）
        matrices[1].postTranslate(tx, ty);
        matrices[4].postTranslate(tx, ty);
        matrices[6].postTranslate(tx, ty);

        // 通知上次移动了
        if (listener != null) {
            listener.onDragChanged();
        }
    }

    /**
     * 移动上边（和上下一起动：移动上边的）
     *
     * @param length 长度（正值向下，负值向上）
     */
    private void translateTop(float length, float scaleY) {
        // angle + π/2 points from top toward bottom. With angle 0 and length 20, tx = 0 and ty =
        // 20: the top handle moves 20 px down and center, left and right move 10 px, so the center
        // stays midway between top and bottom. The wrap keeps the angle below 2π; cos and sin give
        // the same values either way.
        float angle = this.angle + (float) (Math.PI / 2);
        if (angle >= 2 * Math.PI) {
            angle -= 2 * Math.PI;
        }
        float tx = length * (float) Math.cos(angle);
        float ty = length * (float) Math.sin(angle);
        center2.offset(tx / 2, ty / 2);
        leftPoint.offset(tx / 2, ty / 2);
        rightPoint.offset(tx / 2, ty / 2);
        topPoint.offset(tx, ty);
        matrices[0].postTranslate(tx / 2, ty / 2);
        matrices[1].postTranslate(tx / 2, ty / 2);
        matrices[8].postTranslate(tx / 2, ty / 2); // center
        matrices[2].postTranslate(tx, ty); // top

        // Line matrices are rebuilt from the new points rather than translated, so their vertical
        // stretch follows scaleY.
        updateHandleMatrices(scaleY);

        // 通知上次移动了
        if (listener != null) {
            listener.onDragChanged();
        }
    }

    /**
     * 选中把手
     */
    private void pickHandle() {
        // Handles are tested in a fixed priority: center (with a 10 px extra margin), zoom, left,
        // right, top, bottom. The first hit wins, so overlapping handles go to the earlier one.
        // This relies on startPoint having just been set by the first pointer's down.
        double distanceToCenter = Math.sqrt(Math.pow(startPoint.x - center2.x, 2) +
                Math.pow(startPoint.y - center2.y, 2));

        if (distanceToCenter < centerRadius + 10) {
            cancelAnimator(centerAnimator);
            isDragCenter = true;
        } else {
            // 点击到旋转图标
            boolean inSideZoom = Math.sqrt(Math.pow(startPoint.x - zoomPoint.x, 2) + Math.pow(startPoint.y - zoomPoint.y, 2)) < zoomRadius;
            if (inSideZoom) {
                cancelAnimator(zoomAnimator);
                isDragZoom = true;
            } else {
                // 点击到左侧把手 -> 拉伸
                boolean inSideLeft = Math.sqrt(Math.pow(startPoint.x - leftPoint.x, 2) + Math.pow(startPoint.y - leftPoint.y, 2)) < iconRadius;
                if (inSideLeft) {
                    cancelAnimator(leftAnimator);
                    isDragLeft = true;
                    invalidate();
                } else {
                    // 点击到右侧把手 -> 拉伸
                    boolean inSideRight = Math.sqrt(Math.pow(startPoint.x - rightPoint.x, 2) + Math.pow(startPoint.y - rightPoint.y, 2)) < iconRadius;
                    if (inSideRight) {
                        cancelAnimator(rightAnimator);
                        isDragRight = true;
                        invalidate();
                    } else {
                        // 点击到上边把手 -> 拉伸
                        boolean inSideTop = Math.sqrt(Math.pow(startPoint.x - topPoint.x, 2) + Math.pow(startPoint.y - topPoint.y, 2)) < iconRadius;
                        if (inSideTop) {
                            cancelAnimator(topAnimator);
                            isDragTop = true;
                            invalidate();

                        } else {
                            // 点击到下边把手 -> 拉伸
                            boolean inSideBottom = Math.sqrt(Math.pow(startPoint.x - bottomPoint.x, 2) + Math.pow(startPoint.y - bottomPoint.y, 2)) < iconRadius;
                            if (inSideBottom) {
                                cancelAnimator(bottomAnimator);
                                isDragBottom = true;
                                invalidate();

                            } else {
                                // A touch that hits no handle still drags the whole control.
                                cancelAnimator(centerAnimator);
                                isDragCenter = true;
                            }
                        }
                    }
                }
            }

        }
    }

    // 返回动画到边界内
    private boolean animateToBounds() {
        // The allowed area for handles is the transform rectangle inset by iconRadius on every
        // side, so a whole icon circle stays inside. lt, rt, rb, lb are its corners in clockwise
        // order.
        boolean animate;
        RectF rect = getTransformRect();
        PointF lt = new PointF(rect.left + iconRadius, rect.top + iconRadius);
        PointF rt = new PointF(rect.right - iconRadius, rect.top + iconRadius);
        PointF rb = new PointF(rect.right - iconRadius, rect.bottom - iconRadius);
        PointF lb = new PointF(rect.left + iconRadius, rect.bottom - iconRadius);
        // Only the active gesture is corrected, which is why onTouchEvent calls this before
        // clearing the drag flags. The center is checked against the full rectangle, not the inset
        // one.
        if (isDragCenter) {
            animate = animateCenterIntoBounds(true);
        } else {
            if (isDragLeft) {
                animate = animateLeftToEdge(lt, rt, rb, lb);

            } else if (isDragRight) {
                animate = animateRightToEdge(lt, rt, rb, lb);

            } else if (isDragTop) {
                // Top and bottom are both checked because moving one also shifts the center, and
                // the opposite handle can end up outside.
                animate = animateTopToEdge(lt, rt, rb, lb);
                animate |= animateBottomToEdge(lt, rt, rb, lb);

            } else if (isDragBottom) {
                animate = animateBottomToEdge(lt, rt, rb, lb);
                animate |= animateTopToEdge(lt, rt, rb, lb);

            } else {
                animate = false;
            }
        }

        return animate;
    }

    /**
     * Finds where the segment from center2 to the bottom handle crosses the inset rectangle and
     * animates the handle back by that distance. Duration scales with the share of the handle's
     * distance that is out of bounds: 50 px out of 200 gives a ratio of 250 and 125 ms.
     */
    private boolean animateBottomToEdge(PointF lt, PointF rt, PointF rb, PointF lb) {
        if (GeometryUtil.isInQuad(lt, rt, rb, lb, bottomPoint)) {
            return false;
        }

        PointF edge = findEdgeIntersection(lt, rt, rb, lb, center2, bottomPoint);
        float distance = GeometryUtil.distance(bottomPoint, edge);
        if (distance == 0) {
            return false;
        }

        bottomAnimator = ValueAnimator.ofFloat(distance);
        float ratio = distance * 1000 / GeometryUtil.distance(bottomPoint, center2);
        long duration = (long) (0.5f * ratio);
        bottomAnimator
                .setDuration(duration)
                .start();
        // Each frame applies only the change since the previous frame, so the total move equals
        // distance. translateBottom with a negative length moves the bottom toward the top, and
        // heightLength shrinks by the same step to give the line scale.
        bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                heightLength -= value - lastValue;
                translateBottom(lastValue - value, heightLength /centerLine.getHeight());
                lastValue = value;
                invalidate();
            }
        });
        bottomAnimator.addListener(animatorEndListener);
        return true;
    }

    /**
     * Mirror of animateBottomToEdge for the top handle. translateTop with a positive length moves
     * the top downward, toward the bottom.
     */
    private boolean animateTopToEdge(PointF lt, PointF rt, PointF rb, PointF lb) {
        if (GeometryUtil.isInQuad(lt, rt, rb, lb, topPoint)) {
            return false;
        }

        PointF edge = findEdgeIntersection(lt, rt, rb, lb, center2, topPoint);
        float distance = GeometryUtil.distance(topPoint, edge);
        if (distance == 0) {
            return false;
        }

        topAnimator = ValueAnimator.ofFloat(distance);
        float ratio = distance * 1000 / GeometryUtil.distance(topPoint, center2);
        long duration = (long) (0.5f * ratio);
        topAnimator
                .setDuration(duration)
                .start();
        topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                heightLength -= value - lastValue;
                translateTop(value - lastValue, heightLength / centerLine.getHeight());
                lastValue = value;
                invalidate();
            }
        });
        topAnimator.addListener(animatorEndListener);
        return true;
    }

    /**
     * Computes, per axis, how far center2 lies outside the transform rectangle and shifts the
     * whole control by that much. A center at x 1200 with a right edge at 1080 gives offsetX −120.
     * The duration is 0, so the move lands in one step. animateEnd decides whether the listener
     * hears onControlEnd; limitToRect passes false.
     */
    private boolean animateCenterIntoBounds(boolean animateEnd) {
        boolean animate;

        float offsetX = 0;
        float offsetY = 0;
        RectF rectF = getTransformRect();

        if (center2.x > rectF.right) {
            offsetX = rectF.right - center2.x;
        } else if (center2.x < rectF.left) {
            offsetX = rectF.left - center2.x;
        }

        if (center2.y > rectF.bottom) {
            offsetY = rectF.bottom - center2.y;
        } else if (center2.y < rectF.top) {
            offsetY = rectF.top - center2.y;
        }

        if (offsetX == 0 && offsetY == 0) {
            animate = false;
        } else {
            // distance is only the animator's range. Each frame scales dx and dy by value /
            // distance, so the control reaches exactly (dx, dy) at the end, whatever distance is.
            float distance = (Math.abs(offsetX) + Math.abs(offsetY)) / 2;
            centerAnimator = ValueAnimator.ofFloat(distance);
            centerAnimator
                    .setDuration(0)
                    .start();
            final float dx = offsetX;
            final float dy = offsetY;
            centerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // Targets are measured from the center captured here and turned into a delta from
                // the current center, so each frame sets an absolute position instead of stacking
                // increments.
                PointF start = new PointF(center2.x, center2.y);

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    translateAll(start.x + dx * value / distance - center2.x, start.y + dy * value / distance - center2.y);

                    invalidate();
                }
            });

            if (animateEnd) {
                centerAnimator.addListener(animatorEndListener);
            }
            animate = true;
        }

        return animate;
    }

    // 找到从point到center经过哪条形框边
    private PointF findEdgeIntersection(PointF lt, PointF rt, PointF rb, PointF lb, PointF center, PointF point) {
        PointF edge = null;
        if (GeometryUtil.segmentsIntersect(lt, rt, center, point)) {
            edge = GeometryUtil.lineIntersection(lt, rt, center, point);

        } else if (GeometryUtil.segmentsIntersect(rt, rb, center, point)) {
            edge = GeometryUtil.lineIntersection(rt, rb, center, point);

        } else if (GeometryUtil.segmentsIntersect(rb, lb, center, point)) {
            edge = GeometryUtil.lineIntersection(rb, lb, center, point);

        } else if (GeometryUtil.segmentsIntersect(lb, lt, center, point)) {
            edge = GeometryUtil.lineIntersection(lb, lt, center, point);
        }

        if (edge == null) {
            edge = new PointF();
            edge.set(point);
        }

        return edge;
    }

    /**
     * 把点换算成相对视图（去掉偏移后）的比例坐标
     */
    private PointF toNormalized(Matrix matrix, PointF point, float offsetX, float offsetY) {
        // The optional matrix maps the point first. Then the margins offsetX/offsetY are removed
        // on both sides and the remainder is divided by what is left of the view. With viewWidth
        // 1080, offsetX 40 and x 540, the result is (540 − 40) / 1000 = 0.5. The stored point is
        // never modified.
        if (matrix != null) {
            float[] pts = {point.x, point.y};
            matrix.mapPoints(pts);
            point = new PointF(pts[0], pts[1]);
        }
        PointF result = new PointF();
        float x = point.x - offsetX;
        float y = point.y - offsetY;
        float width = viewWidth - offsetX * 2;
        float height = viewHeight - offsetY * 2;
        result.x = x / width;
        result.y = y / height;
        return result;
    }

    /**
     * 按视图尺寸摆放各控制点和矩阵的初始位置
     */
    private void layoutHandles() {
        // Landscape views place the side handles a fifth of the width from the center, other views
        // a quarter. In a 1080×1920 view the divisor is 4, so with a 30 px side line leftLength is
        // 270 − 30 = 240, leftPoint.x is 300, rightPoint.x is 780, and zoomPoint.x is 810, level
        // with the bottom handle.
        float divisor;
        if (viewWidth > viewHeight) {
            divisor = 5f;
        } else {
            divisor = 4f;
        }
        leftLength = viewWidth / divisor - leftLine.getWidth();
        rightLength = viewWidth / divisor - rightLine.getWidth();
        center2.set(viewWidth / 2f, viewHeight / 2f);
        bottomPoint.set(center2.x, center2.y + centerLine.getHeight() / 2f);
        topPoint.set(center2.x, center2.y - centerLine.getHeight() / 2f);
        leftPoint.set(center2.x - viewWidth / divisor + leftLine.getWidth(), center2.y);
        rightPoint.set(center2.x + viewWidth / divisor - rightLine.getWidth(), center2.y);
        zoomPoint.set(center2.x + viewWidth / divisor, bottomPoint.y);

        matrices[0].preTranslate(leftPoint.x - iconRadius, leftPoint.y - iconRadius);
        matrices[1].preTranslate(rightPoint.x - iconRadius, rightPoint.y - iconRadius);
        matrices[2].preTranslate(topPoint.x - iconRadius, topPoint.y - iconRadius);
        matrices[3].preTranslate(bottomPoint.x - iconRadius, bottomPoint.y - iconRadius);
        matrices[4].preTranslate(zoomPoint.x - zoomRadius, zoomPoint.y - zoomRadius);
        matrices[5].preTranslate(leftPoint.x - leftLine.getWidth(), leftPoint.y - leftLine.getHeight() / 2f);
        matrices[6].preTranslate(rightPoint.x, rightPoint.y - rightLine.getHeight() / 2f);
        matrices[7].preTranslate(center2.x - centerLine.getWidth() / 2f, center2.y - centerLine.getHeight() / 2f);
        matrices[8].preTranslate(center2.x - centerRadius, center2.y - centerRadius);
        // Taken after placement so getOriginalPos returns the default layout.
        initialPos = getCurrentPos();
    }

    /**
     * 触摸点是否落在某个图标上
     */
    private boolean isTouchInside(float x, float y) {
        // Maps the touch into each icon's own pixel space through the inverse of its matrix and
        // tests it against the left icon's size. Setting i from 5 to 8 checks icons 0–4 and then
        // the center icon; the next increment makes i 9 and ends the loop, so line matrices 5–7
        // never count as hits.
        inverseMatrix.reset();
        float[] src = {x, y};
        float[] dst = new float[2];
        for (int i = 0; i <= 5; i++) {
            // 检查完0-4号图标后，最后检查中心图标(8)
            if (i == 5) {
                i = 8;
            }
            matrices[i].invert(inverseMatrix);
            inverseMatrix.mapPoints(dst, src);
            if (dst[0] > 0 && dst[0] < leftIcon.getWidth() && dst[1] > 0 && dst[1] < leftIcon.getHeight()) {
                return true;
            }
        }
        return false;
    }

    // 动画把左把手移回边界内
    private boolean animateLeftToEdge(PointF lt, PointF rt, PointF rb, PointF lb) {
        // Pulls the left handle back along the axis toward the center by its distance to the inset
        // rectangle. The right handle moves inward by the same amount each frame.
        if (GeometryUtil.isInQuad(lt, rt, rb, lb, leftPoint)) {
            return false;
        }

        PointF edge = findEdgeIntersection(lt, rt, rb, lb, center2, leftPoint);
        float distance = GeometryUtil.distance(leftPoint, edge);
        if (distance == 0) {
            return false;
        }

        leftAnimator = ValueAnimator.ofFloat(distance);
        float ratio = distance * 1000 / GeometryUtil.distance(leftPoint, center2);
        long duration = (long) (0.5f * ratio);
        leftAnimator
                .setDuration(duration)
                .start();
        leftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                float add = value - lastValue;
                // Keeps at least 60 px between the left handle and the center, the same floor
                // dragLeftHandle uses. A frame that would go below it shrinks add to what is left,
                // and a zero step returns without redrawing.
                float left = (float) Math.sqrt(Math.pow(leftPoint.x - center2.x, 2) +
                        Math.pow(leftPoint.y - center2.y, 2));
                if (left - add < 60) {
                    add = 60 - left;
                }
                if (add == 0) {
                    return;
                }

                translateLeft(add);
                translateRight(-add);

                lastValue = value;
                invalidate();
            }
        });
        leftAnimator.addListener(animatorEndListener);
        return true;
    }

    // 动画把右把手移回边界内
    private boolean animateRightToEdge(PointF lt, PointF rt, PointF rb, PointF lb) {
        // Mirror of animateLeftToEdge. Here add = lastValue − value is negative, and
        // translateRight with a negative length moves the right handle toward the center.
        if (GeometryUtil.isInQuad(lt, rt, rb, lb, rightPoint)) {
            return false;
        }

        PointF edge = findEdgeIntersection(lt, rt, rb, lb, center2, rightPoint);
        float distance = GeometryUtil.distance(rightPoint, edge);
        if (distance == 0) {
            return false;
        }

        rightAnimator = ValueAnimator.ofFloat(distance);
        float ratio = distance * 1000 / GeometryUtil.distance(rightPoint, center2);
        long duration = (long) (0.5f * ratio);
        rightAnimator
                .setDuration(duration)
                .start();
        rightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float lastValue = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                float add = lastValue - value;
                float right = (float) Math.sqrt(Math.pow(rightPoint.x - center2.x, 2) +
                        Math.pow(rightPoint.y - center2.y, 2));
                if (right - add < 60) {
                    add = 60 - right;
                }
                if (add == 0) {
                    return;
                }

                translateRight(add);
                translateLeft(-add);

                lastValue = value;
                invalidate();
            }
        });
        rightAnimator.addListener(animatorEndListener);
        return true;
    }

    // 拖动下边把手，以上边把手为基准
    private void dragBottomHandle(float currentX, float currentY) {
        // Measures the finger from the top handle. Each length × cos(angleStart − angle) is the
        // component along the top-to-bottom direction, so offset is how far the finger moved along
        // that line since the last event; sideways motion adds nothing.
        float angleStart = GeometryUtil.angle(
                bottomPoint.x - topPoint.x,
                bottomPoint.y - topPoint.y);
        float angle = GeometryUtil.angle(currentX - topPoint.x, currentY - topPoint.y);
        float startAngle = GeometryUtil.angle(startPoint.x - topPoint.x, startPoint.y - topPoint.y);

        // 手指移动后的高度，手指移动前的高度
        float currentHeight = (float) Math.sqrt(Math.pow(currentX - topPoint.x, 2) + Math.pow(currentY - topPoint.y, 2));
        float originHeight = (float) Math.sqrt(Math.pow(startPoint.x - topPoint.x, 2) + Math.pow(startPoint.y - topPoint.y, 2));

        float offset = (float) (currentHeight * Math.cos(angleStart - angle)) - (float) (originHeight * Math.cos(angleStart - startAngle));
        float height = heightLength + offset;
        // The height is floored at 240 px and capped at 1.5 × viewHeight, which is 2880 for a 1920
        // px view. For example, heightLength 250 with offset −30 becomes offset −10 and height
        // 240.
        if (height < 240) {
            offset = 240 - heightLength;
            height = 240;
        }
        float maxHeight = viewHeight * 1.5f;
        if (height > maxHeight) {
            height = Math.min(maxHeight, height);
            offset = height - heightLength;
        }

        // translateBottom(offset) and translateTop(−offset) move the center by half of offset in
        // opposite directions, so the center stays put; heightLength is then re-measured from the
        // moved points.
        float scaleY = height / centerLine.getHeight();
        translateBottom(offset, scaleY);
        translateTop(-offset, scaleY);
        heightLength = (float) Math.sqrt(Math.pow(bottomPoint.x - topPoint.x, 2) + Math.pow(bottomPoint.y - topPoint.y, 2));

        // startPoint advances on each event, so the next offset is incremental.
        startPoint.set(currentX, currentY);
        invalidate();
    }

    // 拖动中心圆点（移动所有矩阵）
    private void dragCenter(float currentX, float currentY) {
        // Moves every matrix and point by the finger's travel since the last event, then advances
        // startPoint for the next step.
        translateAll(currentX - startPoint.x, currentY - startPoint.y);
        startPoint.set(currentX, currentY);

        invalidate();

        // 通知上次移动了
        if (listener != null) {
            listener.onDragChanged();
        }
    }

    /**
     * 拖动左侧移动点（移动左右点和左侧图标）
     */
    private void dragLeftHandle(float currentX, float currentY) {
        // Projects the finger, relative to center2, onto the left handle's direction and takes the
        // change since the last event; a positive offset means farther out. translateLeft(−offset)
        // and translateRight(offset) then stretch both sides by offset.
        float angleStart = GeometryUtil.angle(leftPoint.x - center2.x, leftPoint.y - center2.y);
        float angle = GeometryUtil.angle(currentX - center2.x, currentY - center2.y);
        float startAngle = GeometryUtil.angle(startPoint.x - center2.x, startPoint.y - center2.y);
        float currentLeft = (float) Math.sqrt(Math.pow(currentX - center2.x, 2) + Math.pow(currentY - center2.y, 2));
        float leftStart = (float) Math.sqrt(Math.pow(startPoint.x - center2.x, 2) + Math.pow(startPoint.y - center2.y, 2));

        float offset = (float) (currentLeft * Math.cos(angleStart - angle)) - (float) (leftStart * Math.cos(angleStart - startAngle));
        // Floor of 60 px: leftLength 100 with offset −70 becomes offset −40, leaving the left
        // handle 60 px from the center.
        if (leftLength + offset < 60) {
            offset = 60 - leftLength;
        }
        translateLeft(-offset);
        translateRight(offset);
        leftLength = (float) Math.sqrt(Math.pow(leftPoint.x - center2.x, 2) + Math.pow(leftPoint.y - center2.y, 2));

        startPoint.set(currentX, currentY);
        invalidate();
    }

    // 拖动右侧把手
    private void dragRightHandle(float currentX, float currentY) {
        // Mirror of dragLeftHandle, projecting onto the right handle's direction with the same 60
        // px floor.
        float angleStart = GeometryUtil.angle(rightPoint.x - center2.x, rightPoint.y - center2.y);
        float angle = GeometryUtil.angle(currentX - center2.x, currentY - center2.y);
        float startAngle = GeometryUtil.angle(startPoint.x - center2.x, startPoint.y - center2.y);
        float currentRight = (float) Math.sqrt(Math.pow(currentX - center2.x, 2) + Math.pow(currentY - center2.y, 2));
        float rightStart = (float) Math.sqrt(Math.pow(startPoint.x - center2.x, 2) + Math.pow(startPoint.y - center2.y, 2));

        float offset = (float) (currentRight * Math.cos(angleStart - angle)) - (float) (rightStart * Math.cos(angleStart - startAngle));
        if (rightLength + offset < 60) {
            offset = 60 - rightLength;
        }
        translateRight(offset);
        translateLeft(-offset);
        rightLength = (float) Math.sqrt(Math.pow(rightPoint.x - center2.x, 2) + Math.pow(rightPoint.y - center2.y, 2));

        startPoint.set(currentX, currentY);
        invalidate();
    }

    // 拖动旋转按钮：旋转并缩放
    private void dragZoomHandle(float currentX, float currentY) {
        // 基于中心点和当前点的角度，计算旋转缩放
        float currentAngle = GeometryUtil.angle(currentX - center2.x, currentY - center2.y);
        // The rotation is the change in the finger's angle around center2 since the last event.
        // rotateAll turns every matrix and point about the center, and angle is then rederived
        // from the rotated left-to-right vector.
        float originAngle = GeometryUtil.angle(startPoint.x - center2.x, startPoint.y - center2.y);
        float radian = currentAngle - originAngle;
        zoomTouchPoint.set(currentX, currentY);
        rotateAll(radian);
        // rotate other handle
        angle = GeometryUtil.angle(rightPoint.x - leftPoint.x, rightPoint.y - leftPoint.y);

        // The zoom factor is the finger's current distance from the center over its previous one.
        // It is floored so the left side keeps at least minScale (0.8 × center icon width, or 10
        // dp once that bitmap is recycled), and capped at 1.08 per event. bottomScale reduces to
        // minScale / leftLine.
        float minScale = (centerIcon == null || centerIcon.isRecycled()) ? ScreenUtils.dpToPx(10) : centerIcon.getWidth() * 0.8f;
        float leftWidth = GeometryUtil.distance(zoomTouchPoint, center2);
        float topWidth = GeometryUtil.distance(startPoint, center2);
        float topScale = (float) leftWidth / (float) topWidth;
        float leftLine = GeometryUtil.distance(leftPoint, center2);
        float bottomScale = (leftLine - (leftLine - minScale)) / leftLine;
        float scale = Math.max(topScale, bottomScale);
        // 限制最大缩放
        scale = Math.min(scale, 1.08f);

        // Both sides move by the same amount, derived from the left distance. leftLine 200 with
        // scale 1.05 gives dLeftLength −10, so each handle moves 10 px outward.
        float dLeftLength = leftLine - scale * leftLine;
        translateRight(-dLeftLength);
        translateLeft(dLeftLength);

        // The height scales by the same factor around the center. bottomLine 300 with scale 1.05
        // gives dHeightLength −15, moving the top up and the bottom down by 15 px each. scaleY
        // comes from the pre-zoom distance against half the center line's height.
        float bottomLine = GeometryUtil.distance(bottomPoint, center2);
        float dHeightLength = bottomLine - bottomLine * scale;

        float scaleY = bottomLine / (centerLine.getHeight() / 2f);
        translateTop(dHeightLength, scaleY);
        translateBottom(-dHeightLength, scaleY);

        startPoint.set(currentX, currentY);

        invalidate();

        // 通知上次移动了
        if (listener != null) {
            listener.onDragChanged();
        }
    }

    // 拖动上边把手，以下边把手为基准
    private void dragTopHandle(float currentX, float currentY) {
        // Mirror of dragBottomHandle, measured from the bottom handle, with the same 240 px floor
        // and 1.5 × viewHeight cap. A positive offset moves the top away from the bottom.
        float angleStart = GeometryUtil.angle(topPoint.x - bottomPoint.x, topPoint.y - bottomPoint.y);
        float angle = GeometryUtil.angle(currentX - bottomPoint.x, currentY - bottomPoint.y);
        float startAngle = GeometryUtil.angle(startPoint.x - bottomPoint.x, startPoint.y - bottomPoint.y);
        float currentHeight = (float) Math.sqrt(Math.pow(currentX - bottomPoint.x, 2) + Math.pow(currentY - bottomPoint.y, 2));
        float heightStart = (float) Math.sqrt(Math.pow(startPoint.x - bottomPoint.x, 2) + Math.pow(startPoint.y - bottomPoint.y, 2));

        float offset = (float) (currentHeight * Math.cos(angleStart - angle)) - (float) (heightStart * Math.cos(angleStart - startAngle));
        float height = heightLength + offset;
        if (height < 240) {
            offset = 240 - heightLength;
            height = 240;
        }
        float maxHeight = viewHeight * 1.5f;
        if (height > maxHeight) {
            height = Math.min(maxHeight, height);
            offset = height - heightLength;
        }

        float scaleY = height / centerLine.getHeight();
        translateTop(-offset, scaleY);
        translateBottom(offset, scaleY);
        heightLength = (float) Math.sqrt(Math.pow(bottomPoint.x - topPoint.x, 2) + Math.pow(bottomPoint.y - topPoint.y, 2));

        startPoint.set(currentX, currentY);
        invalidate();
    }

    /**
     * 按当前位置、角度和纵向缩放重设左右线和中心线的矩阵
     */
    private void updateHandleMatrices(float scaleY) {
        // 左线
        matrices[5].reset();
        // Each line matrix is rebuilt from reset. It is translated to its unrotated place,
        // stretched vertically by scaleY about its anchor point, then rotated by angle (in
        // degrees) about the same anchor. Starting from reset keeps the scale from compounding
        // across calls.
        matrices[5].postTranslate(leftPoint.x - leftLine.getWidth(), leftPoint.y - leftLine.getHeight() / 2f);
        matrices[5].postScale(1, scaleY, leftPoint.x, leftPoint.y);
        matrices[5].postRotate(angle * 180 / (float) Math.PI, leftPoint.x, leftPoint.y);

        // 右线
        matrices[6].reset();
        matrices[6].postTranslate(rightPoint.x, rightPoint.y - rightLine.getHeight() / 2f);
        matrices[6].postScale(1, scaleY, rightPoint.x, rightPoint.y);
        matrices[6].postRotate(angle * 180 / (float) Math.PI, rightPoint.x, rightPoint.y);

        // 中心线
        matrices[7].reset(); // 中心线
        matrices[7].postTranslate(center2.x - centerLine.getWidth() / 2f, center2.y - centerLine.getHeight() / 2f);
        matrices[7].postScale(1, scaleY, center2.x, center2.y);
        matrices[7].postRotate(angle * 180 / (float) Math.PI, center2.x, center2.y);
    }

    /**
     * Copies each matrix into a fresh 9-float array, so the snapshot does not change when the
     * control moves later.
     */
    private float[][] getMatricesValues() {
        int length = matrices.length;
        float[][] values = new float[length][9];
        for (int i = 0; i < matrices.length; i++) {
            matrices[i].getValues(values[i]);
        }

        return values;
    }

    /**
     * 获取调整范围
     */
    private RectF getTransformRect() {
        // Caches the view's bounds at first use. Later size changes do not refresh the cache; only
        // setTransformRect or limitToRect replace it.
        if (transformRect == null) {
            transformRect = new RectF(0, 0, getWidth(), getHeight());
        }

        return transformRect;
    }

    /**
     * Expects at least as many 9-value rows as there are matrices, as getMatricesValues produces.
     */
    private void setMatricesValues(float[][] values) {
        for (int i = 0; i < matrices.length; i++) {
            matrices[i].setValues(values[i]);
        }
    }

    /**
     * 移动底部（和上下一起动：移动下面的，包括中心点）
     *
     * @param length 长度（正值向下，负值向上）
     */
    private void translateBottom(float length, float scaleY) {
        // Like translateTop, but the zoom icon rides with the bottom handle, matching its
        // placement level with the bottom in layoutHandles.
        float angle = this.angle + (float) (Math.PI / 2);
        if (angle >= 2 * Math.PI) {
            angle -= 2 * Math.PI;
        }
        float tx = length * (float) Math.cos(angle);
        float ty = length * (float) Math.sin(angle);
        center2.offset(tx / 2, ty / 2);
        leftPoint.offset(tx / 2, ty / 2);
        rightPoint.offset(tx / 2, ty / 2);
        bottomPoint.offset(tx, ty);
        zoomPoint.offset(tx, ty);
        matrices[0].postTranslate(tx / 2, ty / 2);
        matrices[1].postTranslate(tx / 2, ty / 2);
        matrices[8].postTranslate(tx / 2, ty / 2); // center
        matrices[3].postTranslate(tx, ty); // bottom
        matrices[4].postTranslate(tx, ty); // zoom

        updateHandleMatrices(scaleY);

        // 通知上次移动了
        if (listener != null) {
            listener.onDragChanged();
        }
    }

    // 移动所有矩阵，包括中心点
    private void translateAll(float x, float y) {
        // Shifts all nine matrices and all six points by the same vector, so the relative layout,
        // angle and lengths do not change.
        for (int i = 0; i < 9; i++) {
            matrices[i].postTranslate(x, y);
        }

        center2.offset(x, y);
        leftPoint.offset(x, y);
        rightPoint.offset(x, y);
        topPoint.offset(x, y);
        bottomPoint.offset(x, y);
        zoomPoint.offset(x, y); // 移动缩放旋转点（更新之后的坐标）
    }

    // 旋转所有矩阵，包括中心点。对四个边点同时旋转
    private void rotateAll(float radian) {
        // Rotates about center2, which therefore stays fixed. The other five points are packed as
        // x,y pairs into one array and rotated through rotateMatrix so they stay consistent with
        // the matrices. angle is not updated here.
        for (int i = 0; i < 9; i++) {
            matrices[i].postRotate(180 * radian / (float) Math.PI, center2.x, center2.y);
        }

        float[] pts = new float[10];
        pts[0] = leftPoint.x;
        pts[1] = leftPoint.y;
        pts[2] = rightPoint.x;
        pts[3] = rightPoint.y;
        pts[4] = topPoint.x;
        pts[5] = topPoint.y;
        pts[6] = bottomPoint.x;
        pts[7] = bottomPoint.y;
        pts[8] = zoomPoint.x;
        pts[9] = zoomPoint.y;

        rotateMatrix.reset();
        rotateMatrix.postRotate(180 * radian / (float) Math.PI, center2.x, center2.y);
        rotateMatrix.mapPoints(pts);
        leftPoint.set(pts[0], pts[1]);
        rightPoint.set(pts[2], pts[3]);
        topPoint.set(pts[4], pts[5]);
        bottomPoint.set(pts[6], pts[7]);
        zoomPoint.set(pts[8], pts[9]);
    }

    /**
     * 移动左边（和左右一起动：移动左边的）
     *
     * @param length 长度
     */
    private void translateLeft(float length) {
        // Moves only the left handle and the left line along the axis; a positive length moves
        // them toward the right side.
        float tx = length * (float) Math.cos(angle);
        float ty = length * (float) Math.sin(angle);
        leftPoint.offset(tx, ty);
        matrices[0].postTranslate(tx, ty);
        matrices[5].postTranslate(tx, ty);

        // 通知上次移动了
        if (listener != null) {
            listener.onDragChanged();
        }
    }

    /**
     * Clamps the horizontal range to the view width, keeps top and bottom as given, stores the
     * result, and snaps the center inside it without sending onControlEnd.
     */
    public void limitToRect(RectF rectF) {
        rectF = new RectF(Math.max(0, rectF.left), rectF.top, Math.min(rectF.right, viewWidth), rectF.bottom);
        transformRect = rectF;
        animateCenterIntoBounds(false);
    }

    /**
     * Like the three getters below, returns a handle position normalized to the view, after the
     * optional matrix and margins, as computed in toNormalized.
     */
    public PointF getBottomPoint(Matrix matrix, float offsetX, float offsetY) {
        return toNormalized(matrix, bottomPoint, offsetX, offsetY);
    }

    public PointF getLeftPoint(Matrix matrix, float offsetX, float offsetY) {
        return toNormalized(matrix, leftPoint, offsetX, offsetY);
    }

    public PointF getRightPoint(Matrix matrix, float offsetX, float offsetY) {
        return toNormalized(matrix, rightPoint, offsetX, offsetY);
    }

    public PointF getTopPoint(Matrix matrix, float offsetX, float offsetY) {
        return toNormalized(matrix, topPoint, offsetX, offsetY);
    }

    /**
     * Rotates the left and top points into the control's unrotated frame, takes x from the left
     * point and y from the top one, and rotates that corner back. getRadian gives the negative of
     * the control's rotation, so postRotate(angle) undoes it and postRotate(−angle) restores it.
     * Both rotate about the origin, and they are exact inverses.
     */
    public PointF getTopLeftCorner(Matrix matrix, float offsetX, float offsetY) {
        Matrix minverse = new Matrix();
        float angle = (float) Math.toDegrees(getRadian());
        minverse.postRotate(angle);

        float[] left = new float[] {leftPoint.x, leftPoint.y};
        float[] top = new float[] {topPoint.x, topPoint.y};
        minverse.mapPoints(left);
        minverse.mapPoints(top);

        float[] outside = new float[] {left[0], top[1]};
        minverse.reset();
        minverse.postRotate(-angle);
        minverse.mapPoints(outside);

        return toNormalized(matrix, new PointF(outside[0], outside[1]), offsetX, offsetY);
    }

    /**
     * Same as getTopLeftCorner, using the right point's x and the bottom point's y.
     */
    public PointF getBottomRightCorner(Matrix matrix, float offsetX, float offsetY) {
        Matrix minverse = new Matrix();
        float angle = (float) Math.toDegrees(getRadian());
        minverse.postRotate(angle);

        float[] right = new float[] {rightPoint.x, rightPoint.y};
        float[] bottom = new float[] {bottomPoint.x, bottomPoint.y};
        minverse.mapPoints(right);
        minverse.mapPoints(bottom);

        float[] outside = new float[] {right[0], bottom[1]};
        minverse.reset();
        minverse.postRotate(-angle);
        minverse.mapPoints(outside);

        return toNormalized(matrix, new PointF(outside[0], outside[1]), offsetX, offsetY);
    }

    /**
     * Only the first call counts. It stores the size and rebuilds the bitmaps and layout through
     * resetPoints, which reads viewWidth and viewHeight.
     */
    public void setViewSize(int viewWidth, int viewHeight) {
        if (sizeInitialized) {
            return;
        }

        sizeInitialized = true;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        // default size
        resetPoints();
    }

    /**
     * Recycles all nine bitmaps and cancels the six animators. onDraw checks isRecycled before
     * drawing each bitmap, and dragZoomHandle falls back to a dp size when centerIcon is recycled.
     */
    @Override
    public void release() {
        super.release();
        recycleBitmap(leftIcon);
        recycleBitmap(rightIcon);
        recycleBitmap(upIcon);
        recycleBitmap(downIcon);
        recycleBitmap(zoomIcon);
        recycleBitmap(centerIcon);
        recycleBitmap(leftLine);
        recycleBitmap(rightLine);
        recycleBitmap(centerLine);

        cancelAnimator(centerAnimator);
        cancelAnimator(zoomAnimator);
        cancelAnimator(leftAnimator);
        cancelAnimator(rightAnimator);
        cancelAnimator(topAnimator);
        cancelAnimator(bottomAnimator);
    }

    @Override
    protected void resetPoints() {
        super.resetPoints();
        // Fresh identity matrices are needed before layoutHandles pre-translates them, so repeated
        // calls do not stack translations onto old matrices.
        matrices = new Matrix[9];
        for (int i = 0; i < 9; i++) {
            matrices[i] = new Matrix();
        }
        rotateMatrix = new Matrix();

        leftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_l);
        rightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_r);
        upIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_up);
        downIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_down);
        zoomIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_zoom);
        centerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_icon_manual_center);

        Size lineCenterSize = BitmapUtils.getResourceSize(getResources(), R.drawable.manual_adjust_line_center);
        // 好像需要缩放咯！
        int minDemand = lineCenterSize.getHeight() + upIcon.getHeight() * 2;
        // Line bitmaps are decoded at a scale of at most 0.5, and smaller when the center line
        // plus two icon heights exceed the view. A 1200 px center line and 100 px icons need 1400
        // px: a 1000 px tall view still gets 0.5 (the min with 1000/1400), and a 500 px view gets
        // about 0.357. A zero height falls back to 0.5.
        float scaleY = Math.min(0.5f, minDemand > viewHeight ? viewHeight / (float) minDemand : 0.5f);
        if (scaleY <= 0) {
            scaleY = 0.5f;
        }

        Size lineLeftSize = BitmapUtils.getResourceSize(getResources(), R.drawable.manual_adjust_line_left);
        int lineLeftWidth = (int) (lineLeftSize.getWidth() * scaleY);
        int lineLeftHeight = (int) (lineLeftSize.getHeight() * scaleY);
        leftLine = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.manual_adjust_line_left, lineLeftWidth, lineLeftHeight);

        Size lineRightSize = BitmapUtils.getResourceSize(getResources(), R.drawable.manual_adjust_line_right);
        int lineRightWidth = (int) (lineRightSize.getWidth() * scaleY);
        int lineRightHeight = (int) (lineRightSize.getHeight() * scaleY);
        rightLine = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.manual_adjust_line_right, lineRightWidth, lineRightHeight);

        int lineCenterWidth = (int) (lineCenterSize.getWidth() * scaleY);
        int lineCenterHeight = (int) (lineCenterSize.getHeight() * scaleY);
        centerLine = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.manual_adjust_line_center, lineCenterWidth, lineCenterHeight);


        // Hit radii come from the icon bitmaps, which are decoded at full size, unlike the lines.
        iconRadius = leftIcon.getWidth() / 2f;
        zoomRadius = zoomIcon.getWidth() / 2f;
        centerRadius = centerIcon.getWidth() / 2f;


        angle = 0;
        leftLength = 0f;
        rightLength = 0f;
        // Points start at (−1, −1) and are placed immediately by layoutHandles.
        center2 = new PointF(-1, -1);
        leftPoint = new PointF(-1, -1);
        rightPoint = new PointF(-1, -1);
        topPoint = new PointF(-1, -1);
        bottomPoint = new PointF(-1, -1);
        zoomPoint = new PointF(-1, -1);
        layoutHandles();
    }

    public String getControlTag() {
        return controlTag;
    }

    /**
     * 获取当前各控制点坐标、矩阵和角度
     */
    public WarpGrid getCurrentPos() {
        // Copies every point so the returned WarpGrid does not share the view's mutable PointF
        // objects.
        PointF center = new PointF();
        center.set(center2.x, center2.y);
        PointF xAxisPoint = new PointF();
        xAxisPoint.set(leftPoint.x, leftPoint.y);
        PointF yAxisPoint = new PointF();
        yAxisPoint.set(topPoint.x, topPoint.y);
        PointF pivotPoint = new PointF();
        pivotPoint.set(rightPoint.x, rightPoint.y);
        PointF cornerPoint = new PointF();
        cornerPoint.set(bottomPoint.x, bottomPoint.y);
        PointF endPoint = new PointF();
        endPoint.set(zoomPoint.x, zoomPoint.y);

        return new WarpGrid(getMatricesValues(), center, xAxisPoint, yAxisPoint, pivotPoint, cornerPoint, endPoint, angle);
    }

    public float getLineWidth() {
        // Gives the left line's width as a fraction of half the view width: 30 px in a 1080 px
        // view gives 30 / 540 ≈ 0.056.
        float percent = leftLine.getWidth() / (getWidth() / 2f);
        return percent;
    }

    public WarpGrid getOriginalPos() {
        return this.initialPos != null ? this.initialPos.copy() : null;
    }

    public float getRadian() {
        // matrices[0] holds only rotations and translations, so for a rotation θ its values are
        // cos θ and −sin θ, and atan2(−sin θ, cos θ) gives −θ. A 30° rotation returns −π/6.
        if (matrices == null || matrices.length == 0) {
            return 0;
        }

        float[] matrixValue = new float[9];
        matrices[0].getValues(matrixValue);
        float radian = (float) Math.atan2(matrixValue[Matrix.MSKEW_X], matrixValue[Matrix.MSCALE_X]);
        return radian;
    }

    /**
     * These pass no matrix and no margins, so the result is the point divided by the view size.
     */
    public PointF getTranslateCenterBottom() {
        return getBottomPoint(null, 0, 0);
    }

    public PointF getTranslateCenterLeft() {
        return getLeftPoint(null, 0, 0);
    }

    public PointF getTranslateCenterRight() {
        return getRightPoint(null, 0, 0);
    }

    public PointF getTranslateCenterTop() {
        return getTopPoint(null, 0, 0);
    }

    /**
     * Frees the bitmaps and stops the animators when the view leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Lines are drawn first, then the icons, with the center icon last so it sits on top;
        // super.onDraw runs after the control is drawn. If the size is not known yet, the view's
        // current width and height are used here.
        if (leftLine == null
                || rightLine == null
                || !showGuidelines) {
            return;
        }

        if (!sizeInitialized) {
            setViewSize(getWidth(), getHeight());
        }

        // 左右和中心的控制线
        if (leftLine != null && !leftLine.isRecycled()) {
            canvas.drawBitmap(leftLine, matrices[5], null);
        }
        if (rightLine != null && !rightLine.isRecycled()) {
            canvas.drawBitmap(rightLine, matrices[6], null);
        }
        if (centerLine != null && !centerLine.isRecycled()) {
            canvas.drawBitmap(centerLine, matrices[7], null);
        }

        // icons
        if (leftIcon != null && !leftIcon.isRecycled()) {
            canvas.drawBitmap(leftIcon, matrices[0], null);
        }
        if (rightIcon != null && !rightIcon.isRecycled()) {
            canvas.drawBitmap(rightIcon, matrices[1], null);
        }
        if (upIcon != null && !upIcon.isRecycled()) {
            canvas.drawBitmap(upIcon, matrices[2], null);
        }
        if (downIcon != null && !downIcon.isRecycled()) {
            canvas.drawBitmap(downIcon, matrices[3], null);
        }
        if (zoomIcon != null && !zoomIcon.isRecycled()) {
            canvas.drawBitmap(zoomIcon, matrices[4], null);
        }
        if (centerIcon != null && !centerIcon.isRecycled()) {
            // let it on top
            canvas.drawBitmap(centerIcon, matrices[8], null);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // With dragIconTransform on, a first touch that misses every icon returns false,
                // which declines the rest of that gesture. Otherwise ACTION_DOWN falls through
                // into the pointer-down handling.
                if (dragIconTransform && !isTouchInside(event.getX(), event.getY())) {
                    return false;
                }
            case MotionEvent.ACTION_POINTER_DOWN:
                hasMoved = false;
                int index = event.getActionIndex();
                boolean isPointerDown = false;
                // The pointer takes the first free slot. Slot 0 sets startPoint, refreshes the
                // cached lengths and picks a handle. Slot 1 records lastPoint and clears every
                // drag flag, switching to two-finger handling. A third pointer finds both slots
                // taken and gets false.
                if (pointerIds[0] == -1) {
                    pointerIds[0] = event.getPointerId(index);
                    isPointer1Down = true;
                    isPointerDown = true;
                    startPoint.x = event.getX(index);
                    startPoint.y = event.getY(index);
                    heightLength = (float) Math.sqrt(Math.pow(bottomPoint.x - topPoint.x, 2) + Math.pow(bottomPoint.y - topPoint.y, 2));
                    leftLength = GeometryUtil.distance(leftPoint, center2);
                    rightLength = GeometryUtil.distance(rightPoint, center2);
                    pickHandle();

                } else if (pointerIds[1] == -1) {
                    pointerIds[1] = event.getPointerId(index);
                    isPointer2Down = true;
                    isPointerDown = true;
                    lastPoint.x = event.getX(index);
                    lastPoint.y = event.getY(index);

                    isDragLeft = false;
                    isDragRight = false;
                    isDragTop = false;
                    isDragBottom = false;
                    isDragZoom = false;
                    isDragCenter = false;
                    cancelAnimator(animator);
                }
                if (isPointerDown && listener != null) {
                    listener.onPointerDown();
                }

                return isPointerDown;

            case MotionEvent.ACTION_MOVE:
                // A single-finger drag runs only once isBeyondThreshold passes and a handle was
                // picked; the first matching flag chooses the drag method.
                if (isPointer1Down && isPointer2Down) {
                    onDoubleTouchMove(event);

                } else {

                    if (isPointer1Down) {
                        float currentX = event.getX();
                        float currentY = event.getY();

                        if (isBeyondThreshold(currentX, currentY)
                                && (isDragLeft || isDragRight || isDragTop || isDragBottom || isDragZoom || isDragCenter)) {
                            if (isDragLeft) {
                                dragLeftHandle(currentX, currentY);
                            } else if (isDragRight) {
                                dragRightHandle(currentX, currentY);
                            } else if (isDragTop) {
                                dragTopHandle(currentX, currentY);
                            } else if (isDragBottom) {
                                dragBottomHandle(currentX, currentY);
                            } else if (isDragCenter) {
                                dragCenter(currentX, currentY);
                            } else if (isDragZoom) {
                                dragZoomHandle(currentX, currentY);
                            }
                            hasMoved = true;
                            return true;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                boolean animate = false;
                index = event.getActionIndex();
                // animateToBounds runs before the drag flags are cleared because it reads them to
                // know which handle to pull back.
                if (event.getPointerId(index) == pointerIds[0]) {
                    animate = animateToBounds();

                    isPointer1Down = false;
                    pointerIds[0] = -1;

                    isDragLeft = false;
                    isDragRight = false;
                    isDragTop = false;
                    isDragBottom = false;
                    isDragZoom = false;
                    isDragCenter = false;

                    invalidate();

                } else if (event.getPointerId(index) == pointerIds[1]) {
                    isPointer2Down = false;
                    pointerIds[1] = -1;

                } else {
                    // An up from a pointer held in neither slot is ignored.
                    break;
                }

                // Releasing either tracked pointer sends onControlStart and springs the transform
                // back. onPointerUp is sent only after a drag that started no spring-back
                // animation, because a started animation reports through onControlEnd.
                if (listener != null) {
                    listener.onControlStart();
                }

                // spring back
                animateBack(transform);

                if (hasMoved && !animate) {
                    // 通知上一次移动了
                    if (listener != null) {
                        listener.onPointerUp();
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel frees both pointer slots so the next down starts fresh.
                pointerIds[0] = -1;
                pointerIds[1] = -1;
                isPointer1Down = false;
                isPointer2Down = false;
                break;
        }

        return true;
    }

    public void setControlTag(String controlTag) {
        this.controlTag = controlTag;
    }

    /**
     * 只有在图标形状的地方才可以拖动
     */
    public void setDragIconTransform(boolean dragIconTransform) {
        this.dragIconTransform = dragIconTransform;
    }

    public void setPos(WarpGrid warpGrid) {
        // Replaces the points, angle and all matrix values from a saved WarpGrid and redraws,
        // without notifying the listener. A null grid is ignored.
        if (null == warpGrid) {
            return;
        }
        center2 = warpGrid.getOriginPoint();
        leftPoint = warpGrid.getXAxisPoint();
        topPoint = warpGrid.getYAxisPoint();
        rightPoint = warpGrid.getCornerPoint();
        bottomPoint = warpGrid.getPivotPoint();
        zoomPoint = warpGrid.getEndPoint();
        angle = warpGrid.getScale();
        setMatricesValues(warpGrid.getGrid());

        invalidate();
    }

    public void setShowGuidelines(boolean showGuidelines) {
        // Redraws only on a real change; onDraw draws nothing while the control is hidden.
        if (this.showGuidelines == showGuidelines) {
            return;
        }
        this.showGuidelines = showGuidelines;

        invalidate();
    }

    /**
     * 设置调整范围
     */
    public void setTransformRect(final RectF rectF) {
        // Stores a copy, so later changes to the caller's rectangle have no effect. Unlike
        // limitToRect, it neither clamps the rectangle nor moves the control.
        this.transformRect = new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
    }
}
