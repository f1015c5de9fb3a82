/*
 * Lets the user place, warp, tilt and mask-paint one sticker, shown as a four-vertex quad over an
 * image, and draws its frame, handles and icons. Vertices live in content coordinates in verts;
 * the base matrix of transformHelper maps them to screen pixels in transformedVerts, which
 * drawing, hit testing and the edge-midpoint handles all read. Touch down snapshots savedVerts and
 * chooses between an icon action, a corner, edge or center handle, and a body drag; moves change
 * verts through applyDrag or screen-space matrices, and touch up either keeps the result or
 * restores the snapshot. Tilt is absolute: initVerts keeps the untilted shape, every edit
 * recomputes it by inverting the tilt, and refresh re-tilts it. Setup waits for layout through
 * post, and touch handlers do nothing until setup sets initialized.
 */
package com.calvinia.muscle.editor.view.sticker;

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
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.geometry.GeometryUtil;
import com.calvinia.muscle.editor.manager.StickerManager;
import com.calvinia.muscle.editor.model.EditConst;
import com.calvinia.muscle.editor.model.image.MaskDrawInfo;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.draw.BaseDrawView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 拥有独立Canvas与Paint的StickerView
 */
public class StickerView2 extends BaseDrawView {
    /**
     * Kept with hue, colorTemperature and blend in the snapshot from getStickerItemInfo and
     * restored by restoreFromInfo.
     */
    public float brightness; // 亮度值
    public float contrast; // 对比度
    /**
     * Tilt inputs: 0 leaves the shape as is, because the derived angle is 90° where the sine is 1
     * and the cosine is 0; -1 and 1 give 45° and 135°, which shrink the shape to about 0.707 along
     * one axis and shear it in opposite directions.
     */
    private float rotateX; //绕X轴的角度
    private float rotateY; //绕Y轴的角度
    private Paint guidePaint; // 画垂直辅助虚线的笔
    private Paint boxPaint; // 画多个框的笔
    private List<Bitmap> iconBitmaps = new ArrayList<>(); // 控制点图标资源的bitmap
    /**
     * Vertices are stored row by row (top-left, top-right, bottom-left, bottom-right); this order
     * walks them clockwise around the perimeter for outlines, the touch region and the
     * icon-to-mode mapping.
     */
    private int[] cornerIndexOrder = {0, 1, 3, 2}; // 四角的索引顺序
    /**
     * Reused for both guide lines and the outline, and reset before each.
     */
    private Path guidePath; //用于辅助线路径
    /**
     * Outline polygon used only to build clipRegion for hit tests.
     */
    private Path borderPath;
    public boolean verticalFlip; // 垂直翻转
    public boolean horizontalFlip; //水平翻转
    /**
     * In edit mode the edit icon is hidden and a touch down keeps an existing selection even when
     * it misses the sticker.
     */
    private boolean editMode; //编辑模式
    private TouchMode touchMode; //触摸模式
    private StickerListener listener;
    public long lastUpdateTime; // 上次更新的时间
    public String maskFilePath; // 遮罩的文件路径


    /**
     * For a new sticker: the quad is sized from the image file and centered once the view has been
     * laid out.
     */
    public StickerView2(Context context, StickerBean stickerBean) {
        super(context);
        this.stickerBean = stickerBean;
        // post defers setup until after layout, since setup reads getWidth and getHeight.
        post(this::attachTransformView);
    }

    /**
     * For a sticker rebuilt from a snapshot: the saved verts and id are reused, so no image size
     * is read.
     */
    public StickerView2(Context context, RoundStickerInfo.StickerItemInfo stickerItemInfo) {
        super(context);
        this.stickerBean = stickerItemInfo.stickerBean;
        this.verts = stickerItemInfo.verts;
        this.stickerId = stickerItemInfo.id;
        post(this::restoreFromSnapshot);
    }

    /**
     * Returns without setting initialized while the view has zero width, which leaves every touch
     * handler a no-op. Paints and icons are built before fitToImageSize invalidates, because
     * drawing reads them. Listeners get an immediate update and, 50 ms later, a saved change.
     */
    private void attachTransformView() {
        if (getWidth() == 0) {
            return;
        }
        initPaints();
        initMatrices();
        fitToImageSize();
        lastUpdateTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onStickerUpdated(this, true);
            postDelayed(() -> listener.onStickerChanged(true, true), 50);
        }
        initialized = true;
    }

    /**
     * Tests whether the screen quad wraps around the mapped bounds: each corner must lie beyond
     * both bound edges on its side, for example top-left must be left of and above them.
     * keepInsideFrame then accepts the sticker even when no key point lies inside.
     */
    private boolean isCoveringBounds() {
        RectF mappedBounds = transformHelper.getMappedBounds();
        float[] baseMappedVerts = verts.clone();
        transformHelper.getBaseMatrix().mapPoints(baseMappedVerts);
        PointF topLeft = new PointF(baseMappedVerts[0], baseMappedVerts[1]);
        PointF topRight = new PointF(baseMappedVerts[2], baseMappedVerts[3]);
        PointF bottomRight = new PointF(baseMappedVerts[6], baseMappedVerts[7]);
        PointF bottomLeft = new PointF(baseMappedVerts[4], baseMappedVerts[5]);

        return topLeft.x < mappedBounds.left
                && topLeft.y < mappedBounds.top
                && topRight.x > mappedBounds.right
                && topRight.y < mappedBounds.top
                && bottomRight.x > mappedBounds.right
                && bottomRight.y > mappedBounds.bottom
                && bottomLeft.x < mappedBounds.left
                && bottomLeft.y > mappedBounds.bottom;
    }

    /**
     * Each paint below is copied from the one before, so the order matters: the copy inherits
     * color, style and anti-aliasing before only a few settings change. Both setup paths call this
     * before anything is drawn.
     */
    private void initPaints() {
        radius = EditConst.STICKER_DEFAULT;

        handlePaint = new Paint();
        handlePaint.setStrokeWidth(ScreenUtils.dpToPx(8));
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);

        borderPaint = new Paint(handlePaint);
        borderPaint.setStrokeWidth(ScreenUtils.dpToPx(3));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        guidePaint = new Paint(borderPaint);
        guidePaint.setStrokeWidth(ScreenUtils.dpToPx(2));
        guidePaint.setPathEffect(new DashPathEffect(new float[]{24, 15}, 0));

        guidePath = new Path();

        // Drawn under the crisp border with a blur and its own color, so it acts as the border's
        // shadow.
        outlinePaint = new Paint(borderPaint); //加边框的背景颜色
        outlinePaint.setAntiAlias(true);

        handleShadowPaint = new Paint(handlePaint);
        outlinePaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        outlinePaint.setColor(Color.parseColor("#80000000"));
        handleShadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
        handleShadowPaint.setColor(Color.parseColor("#80000000"));

        clipRegion = new Region();
        borderPath = new Path();

        // Loads the control icons that drawControls and getTouchedMode read.
        initCanvasBitmap();

        // 四个角的顺序，依次分别为左上、右上、左下、右下
        cornerSigns = new float[]{
                -1, -1,
                1, -1,
                -1, 1,
                1, 1
        };

        boxPaint = new Paint();
        boxPaint.setColor(Color.parseColor("#5272FD"));
        boxPaint.setStyle(Paint.Style.FILL);
        boxPaint.setAntiAlias(true);
    }

    /**
     * controlMatrix places icons; transformMatrix holds the screen-space change for one move event
     * and is reset before each use.
     */
    private void initMatrices() {
        controlMatrix = new Matrix();
        transformMatrix = new Matrix();
    }

    /**
     * Like attachTransformView, but keeps the snapshot's verts: initVerts and savedVerts start as
     * copies of them, and listeners are told the update is not immediate.
     */
    private void restoreFromSnapshot() {
        if (getWidth() == 0) {
            return;
        }
        initPaints();
        initMatrices();
        initVerts = verts.clone();
        savedVerts = verts.clone();
        updateTransformedVerts();
        invalidate();
        lastUpdateTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onStickerUpdated(this, false);
            postDelayed(() -> listener.onStickerChanged(true, true), 50);
        }
        initialized = true;
    }

    /**
     * Reads only the image dimensions, since inJustDecodeBounds decodes no pixels, and returns
     * early if they cannot be read. The longer side keeps its base size and the other follows the
     * aspect: a 300×150 image has aspect 2, so baseHeight becomes baseWidth / 2; a 100×200 image
     * has aspect 0.5, so baseWidth becomes half of baseHeight.
     */
    private void fitToImageSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(StickerManager.imageFile(stickerBean).getPath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width == 0 || height == 0) {
            return;
        }
        float aspect = ((float) width) / height;
        if (aspect > 1) {
            baseHeight = (int) (baseWidth / aspect);
        } else {
            baseWidth = (int) (baseHeight * aspect);
        }
        // Top-left corner that centers the quad in the view.
        float baseLeft = getWidth() / 2f - baseWidth / 2f;
        float baseTop = getHeight() / 2f - baseHeight / 2f;
        // Fills the corners row by row (top-left, top-right, bottom-left, bottom-right), the index
        // order used everywhere else.
        int vertIndex = 0;
        for (int i = 0; i < 2; i++) {
            float y = baseTop + baseHeight / 1f * i;
            for (int j = 0; j < 2; j++) {
                float x = baseLeft + baseWidth / 1f * j;
                verts[vertIndex * 2] = x;
                verts[vertIndex * 2 + 1] = y;
                vertIndex++;
            }
        }
        // The corners were computed in view pixels; the inverse base matrix turns them into the
        // content coordinates that verts holds.
        transformHelper.getInverseBaseMatrix().mapPoints(verts);
        initVerts = verts.clone();
        savedVerts = verts.clone();
        updateTransformedVerts();
        invalidate();
    }

    /**
     * Checks convexity through the diagonals: a1 and a2 share a sign only when top-right and
     * bottom-left lie on opposite sides of the top-left to bottom-right diagonal, and a3 and a4 do
     * the same for top-left and bottom-right against the other diagonal. For the unit square all
     * four values are 1, so it passes; collinear points give a zero product and fail.
     */
    private boolean isQuadConvex() {
        double a1 = (transformedVerts[2] - transformedVerts[0]) * (transformedVerts[7] - transformedVerts[1]) - (transformedVerts[6] - transformedVerts[0]) * (transformedVerts[3] - transformedVerts[1]);
        double a2 = (transformedVerts[6] - transformedVerts[0]) * (transformedVerts[5] - transformedVerts[1]) - (transformedVerts[4] - transformedVerts[0]) * (transformedVerts[7] - transformedVerts[1]);
        double a3 = (transformedVerts[6] - transformedVerts[2]) * (transformedVerts[5] - transformedVerts[3]) - (transformedVerts[4] - transformedVerts[2]) * (transformedVerts[7] - transformedVerts[3]);
        double a4 = (transformedVerts[4] - transformedVerts[2]) * (transformedVerts[1] - transformedVerts[3]) - (transformedVerts[0] - transformedVerts[2]) * (transformedVerts[5] - transformedVerts[3]);
        // Check if adjacent line crosses
        return a1 * a2 > 0 && a3 * a4 > 0;
    }

    // 触摸点控制quad变换
    private void applyDrag(float dx, float dy) {
        // Index 9 moves only the center handle: the finger position is accumulated in screen space
        // and projected into quad-relative coordinates, and verts are left as they are.
        if (activeIndex == 9) {
            centerControlPoint[0] += dx;
            centerControlPoint[1] += dy;
            controlCenter = projectToQuad(centerControlPoint);
            return;
        }
        // Copy taken so a move that makes the quad non-convex can be undone at once.
        float[] temp = verts.clone();
        // Screen deltas are divided by the base scale because verts are in content units; at a
        // base scale of 2, a 10 px drag moves the corner 5 units.
        if (activeIndex >= 0 && activeIndex < transformedVerts.length / 2) {
            // 单点变换
            verts[activeIndex * 2] += dx / transformHelper.getBaseScale();
            verts[activeIndex * 2 + 1] += dy / transformHelper.getBaseScale();
        }

        // Indices 4 to 7 are the edge-midpoint handles.
        if (activeIndex >= transformedVerts.length / 2 && activeIndex < transformedVerts.length / 2 + boundingCorners.length / 2) {
            dragEdge(dx, dy);
        }
        // transformedVerts must be current before the convexity test, which reads them.
        updateTransformedVerts();
        if (!isQuadConvex()) {
            verts = temp.clone();
            updateTransformedVerts();
        }
        // Recomputes initVerts from the edited shape, so a later tilt change starts from it and
        // does not discard the drag.
        applyPerspectiveToVerts();
    }

    // 拖动边框中点控制点
    private void dragEdge(float dx, float dy) {
        // boundingCorners.length / 2 is 4, so the edge handles are 4 top, 5 right, 6 bottom and 7
        // left, in the order updateBoundingCorners writes them. Each moves the two vertices of its
        // edge on one axis; if either crosses the opposite edge, both snap onto it and that side
        // collapses to zero, which revertInvalidTransform rejects on touch up.
        if (activeIndex == boundingCorners.length / 2) {
            // 上
            verts[1] += dy / transformHelper.getBaseScale();
            verts[3] += dy / transformHelper.getBaseScale();
            if (verts[1] > verts[5] || verts[3] > verts[7]) {
                verts[1] = verts[5];
                verts[3] = verts[7];
            }
        }

        if (activeIndex == boundingCorners.length / 2 + 1) {
            // 右
            verts[2] += dx / transformHelper.getBaseScale();
            verts[6] += dx / transformHelper.getBaseScale();
            if (verts[0] > verts[2] || verts[4] > verts[6]) {
                verts[2] = verts[0];
                verts[6] = verts[4];
            }
        }

        if (activeIndex == boundingCorners.length / 2 + 2) {
            // 下
            verts[5] += dy / transformHelper.getBaseScale();
            verts[7] += dy / transformHelper.getBaseScale();
            if (verts[1] > verts[5] || verts[3] > verts[7]) {
                verts[5] = verts[1];
                verts[7] = verts[3];
            }

        }

        if (activeIndex == boundingCorners.length / 2 + 3) {
            // 左
            verts[0] += dx / transformHelper.getBaseScale();
            verts[4] += dx / transformHelper.getBaseScale();
            if (verts[0] > verts[2] || verts[4] > verts[6]) {
                verts[0] = verts[2];
                verts[4] = verts[6];
            }
        }
    }

    /**
     * Runs on touch up, so delete or edit fires when the finger lifts from an icon; ROTATE works
     * during moves, and NONE and TBD do nothing here.
     */
    private void performModeAction() {
        if (touchMode == null) {
            return;
        }
        switch (touchMode) {
            case DELETE:
                notifyDelete();
                break;
            case EDIT:
                notifyEdit();
                break;
            default:
                break;
        }
    }


    /**
     * Acts only during a body drag or a pinch, both of which set isDragging. The sticker counts as
     * visible when any of the four diagonal key points lies in the mapped bounds, or when the quad
     * wraps around them.
     */
    private void keepInsideFrame() {
        if (transformHelper == null || !isDragging) return;
        Log.e("checkZoomCenterInside", "aaaaa");
        RectF mappedBounds = transformHelper.getMappedBounds();
        List<PointF> keyPoints = getKeyPoints();
        boolean inside = false;

        PointF topLeft = new PointF(mappedBounds.left, mappedBounds.top);
        PointF topRight = new PointF(mappedBounds.right, mappedBounds.top);
        PointF bottomRight = new PointF(mappedBounds.right, mappedBounds.bottom);
        PointF bottomLeft = new PointF(mappedBounds.left, mappedBounds.bottom);
        for (PointF point : keyPoints) {
            if (GeometryUtil.isInsideQuad(point, topLeft, topRight, bottomRight, bottomLeft)) {
                inside = true;
                break;
            }
        }

        // Otherwise the key point nearest the bounds is found and the whole quad is shifted just
        // far enough to put it on the bounds' edge.
        if (!inside && !isCoveringBounds()) {
            PointF nearPoint = new PointF(); //和框距离最近的点
            // Large start value so the first key point always becomes the nearest.
            float dist = 0x7fffffff;
            for (PointF point : keyPoints) {
                float d = GeometryUtil.distanceToRect(point, mappedBounds);
                if (d < dist) {
                    dist = d;
                    nearPoint = point;
                }
            }
            // Clamps the needed shift per axis: with left 0 and right 100, a point at x = -30
            // gives min(max(0, 30), 130) = 30, a move right onto the left edge; x = 130 gives
            // min(0, -30) = -30; any x between them gives 0.
            float transX = Math.min(Math.max(0, mappedBounds.left - nearPoint.x), mappedBounds.right - nearPoint.x);
            float transY = Math.min(Math.max(0, mappedBounds.top - nearPoint.y), mappedBounds.bottom - nearPoint.y);

            // Goes through the same screen-space path as a drag, so verts and initVerts both
            // follow the shift.
            transformMatrix.reset();
            transformMatrix.postTranslate(transX, transY);
            applyTransform();
        }
    }

    private void notifyDelete() {
        if (listener != null) {
            listener.onStickerDeleted(this);
        }
    }

    public void notifyEdit() {
        if (listener != null) {
            listener.onEditRequested(this);
        }
    }

    /**
     * 绕X轴倾斜
     *
     * @param verts 待变换的顶点坐标
     */

    private void applyPerspectiveX(float[] verts) {
        // Maps the tilt input to an angle: ((rotateX + 1) / 2 + 0.5) × 90° is 90° at 0, 45° at -1
        // and 135° at 1. Vertical offsets from centerPoint are scaled by sin(angle), and each x is
        // shifted by dx·dy·cos(angle)/2000, so opposite corners shear in opposite directions and
        // the rectangle becomes a trapezoid; at 45° a corner offset by (100, 100) shifts about 3.5
        // px.
        float angle = (float) (((rotateX + 1) / 2 + 0.5) * 90 / 180 * Math.PI);
        // 对每个控制点计算透视后的坐标
        for (int i = 0; i < verts.length / 2; i++) {
            float origX = verts[i * 2];
            float origY = verts[i * 2 + 1];
            // 计算相对于中心点的坐标差值
            float dx = origX - centerPoint.x;
            float dy = origY - centerPoint.y;
            // 应用透视变换后的z坐标
            double z = dx * dy * Math.cos(angle) / 2000;
            // 应用透视变换后的x,y坐标（通过投影公式得出）
            float projectedX = (float) (origX + z);
            float projectedY = (float) (centerPoint.y + dy * Math.sin(angle));

            // 更新verts数组中的x,y坐标值
            verts[i * 2] = projectedX;
            verts[i * 2 + 1] = projectedY;
        }
    }


    /**
     * 绕Y轴倾斜
     *
     * @param verts 待变换的顶点坐标
     */
    private void applyPerspectiveY(float[] verts) {
        // Same mapping for rotateY with the axes swapped: horizontal offsets are scaled by
        // sin(angle) and y gets the dx·dy shear, so the left and right edges change length
        // instead.
        float angle = (float) (((rotateY + 1) / 2 + 0.5) * 90 / 180 * Math.PI);
        // 对每个控制点计算透视后的坐标
        for (int i = 0; i < verts.length / 2; i++) {
            float origX = verts[i * 2];
            float origY = verts[i * 2 + 1];
            // 计算相对于中心点的坐标差值
            float dx = origX - centerPoint.x;
            float dy = origY - centerPoint.y;
            // 应用透视变换后的z坐标
            double z = dx * dy * Math.cos(angle) / 2000;
            float projectedX = (float) (centerPoint.x + dx * Math.sin(angle));
            // 应用透视变换后的x,y坐标（通过投影公式得出）
            float projectedY = (float) (origY + z);
            // 更新verts数组中的x,y坐标值
            verts[i * 2] = projectedX;
            verts[i * 2 + 1] = projectedY;
        }
    }


    /**
     * Guides run through the quad's center across its screen extents. The outline starts at vertex
     * 0 and then visits the vertices in cornerIndexOrder, whose first entry is vertex 0 again,
     * before closing; it is drawn twice, the blurred outline underneath as a shadow and the border
     * on top.
     */
    private void drawOutline(Canvas canvas) {
        if (showVerticalGuide) {
            // 画贯穿区域的中线
            PointF center = getCenter();
            guidePath.reset();
            guidePath.moveTo(center.x, getMinY());
            guidePath.lineTo(center.x, getMaxY());
            canvas.drawPath(guidePath, guidePaint);
        }

        if (showHorizontalGuide) {
            // 画贯穿区域的中线
            PointF center = getCenter();
            guidePath.reset();
            guidePath.moveTo(getMinX(), center.y);
            guidePath.lineTo(getMaxX(), center.y);
            canvas.drawPath(guidePath, guidePaint);
        }

        guidePath.reset();
        guidePath.moveTo(transformedVerts[0], transformedVerts[1]);
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            float pointX = transformedVerts[cornerIndexOrder[i] * 2];
            float pointY = transformedVerts[cornerIndexOrder[i] * 2 + 1];
            guidePath.lineTo(pointX, pointY);
        }
        guidePath.close();
        canvas.drawPath(guidePath, outlinePaint);
        canvas.drawPath(guidePath, borderPaint);
    }

    /**
     * Draws a 10 dp square on each edge midpoint; with showControls false they are neither drawn
     * nor hit-tested by getTouchedIndex.
     */
    private void drawCorners(Canvas canvas) {
        if (!showControls) return;
        for (int i = 0; i < boundingCorners.length / 2; i++) {
            handleRect.set(
                    boundingCorners[i * 2] - ScreenUtils.dpToPx(5),
                    boundingCorners[i * 2 + 1] - ScreenUtils.dpToPx(5),
                    boundingCorners[i * 2] + ScreenUtils.dpToPx(5),
                    boundingCorners[i * 2 + 1] + ScreenUtils.dpToPx(5)
            );

            canvas.drawRect(handleRect, boxPaint);
        }
    }

    /**
     * Every corner gets a white circle over a blurred shadow circle. The bottom-left corner (index
     * 2) never gets an icon, the top-right one is skipped in edit mode, and in mask mode no icon
     * is drawn.
     */
    private void drawControls(Canvas canvas) {
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            canvas.drawCircle(transformedVerts[i * 2], transformedVerts[i * 2 + 1], ScreenUtils.dpToPx(10), handleShadowPaint);
            canvas.drawCircle(transformedVerts[i * 2], transformedVerts[i * 2 + 1], ScreenUtils.dpToPx(10), handlePaint);

            if ((editMode && i == 1) || i == 2) {
                continue;
            }
            // iconBitmaps is ordered cancel, edit, rotate, rotate, matching corners 0 to 3.
            Bitmap icon = iconBitmaps.get(i);
            canvas.save();
            float[] pos = getControlPosition(i);
            if (!drawMask) {
                canvas.drawBitmap(icon, pos[0] - icon.getWidth() / 2.0f, pos[1] - icon.getHeight() / 2.0f, handlePaint);
            }
            canvas.restore();
        }

        // 画中心点的圆形按钮，控制组合变换
        float[] pos = activeIndex == 9 ? centerControlPoint : getTransformCenterControls();
        // While the center handle is dragged it follows the finger directly; otherwise its place
        // is rebuilt from controlCenter so it stays on the warped quad.
        canvas.drawCircle(pos[0], pos[1], ScreenUtils.dpToPx(10), handleShadowPaint);
        canvas.drawCircle(pos[0], pos[1], ScreenUtils.dpToPx(10), handlePaint);
        drawCorners(canvas);
    }

    /**
     * Hidden when the sticker is not selected, during a two-finger gesture (touchEnabled), and
     * while the finger paints a mask; in mask mode no outline or handles are drawn at all.
     * Clipping to the mapped bounds hides handles that lie outside the image.
     */
    private void drawFrame(Canvas canvas) {
        if ((drawMask && touching) || !selected || touchEnabled) {
            return;
        }
        RectF rectF = transformHelper.getMappedBounds();
        canvas.save();
        canvas.clipRect(rectF);
        if (!drawMask) {
            drawOutline(canvas);
            drawControls(canvas);
        }
        canvas.restore();
    }

    /**
     * Hit-tests the icon positions with half the cancel icon's width as radius and turns the
     * corner into a mode through cornerIndexOrder and the enum order: corner 0 gives DELETE, 1
     * gives EDIT, 3 gives ROTATE and 2 gives TBD. The test runs for all four corners, including
     * those whose icon drawControls skips.
     */
    private TouchMode getTouchedMode(MotionEvent event) {
        // 删除旋转缩放图标按钮
        for (int i = 0; i < verts.length / 2; i++) {
            float[] pos = getControlPosition(i);
            PointF touchPoint = new PointF(event.getX(), event.getY());
            if (GeometryUtil.distance(touchPoint, new PointF(pos[0], pos[1])) < cancelIcon.getWidth() / 2f) {
                return TouchMode.values()[cornerIndexOrder[i] + 1];
            }
        }
        return TouchMode.NONE;
    }

    /**
     * 判断触点是否中心点或4角，返回点对应的角索引，中心点为9
     */
    private int getTouchedIndex(MotionEvent event) {
        // 判断是否触摸中心点控制点
        float[] center = getTransformCenterControls();
        PointF centerPoint = new PointF(center[0], center[1]);
        PointF touchPoint = new PointF(event.getX(), event.getY());
        // Priority is the center handle (9), then the corners (0 to 3), then the edge midpoints (4
        // to 7, only with showControls), each within 12 dp; -1 means no handle. Because the center
        // is tested first, it wins where it overlaps a corner.
        if (GeometryUtil.distance(touchPoint, centerPoint) < ScreenUtils.dpToPx(12)) {
            return 9;
        }

        // 判断是否触摸四个顶点的控制点
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            if (GeometryUtil.distance(new PointF(event.getX(), event.getY()),
                    new PointF(transformedVerts[i * 2], transformedVerts[i * 2 + 1])) < ScreenUtils.dpToPx(12)) {
                return i;
            }
        }

        // 判断是否触摸边框控制点
        if (showControls) {
            for (int i = 0; i < boundingCorners.length / 2; i++) {
                if (GeometryUtil.distance(new PointF(event.getX(), event.getY()),
                        new PointF(boundingCorners[i * 2], boundingCorners[i * 2 + 1])) < ScreenUtils.dpToPx(12)) {
                    return i + transformedVerts.length / 2;
                }
            }
        }

        return -1;
    }

    /**
     * Pushes the icon diagonally outward from its corner by the icon offset times cornerSigns,
     * then rotates that point about the corner by rotationAngle so icons turn with the sticker: a
     * top-left corner at (100, 100) with offset 28 and angle 0 gives (72, 72). controlMatrix is
     * reset first, so each call starts fresh.
     */
    private float[] getControlPosition(int index) {
        controlMatrix.reset();
        float x = transformedVerts[index * 2] + iconOffsetX * cornerSigns[index * 2];
        float y = transformedVerts[index * 2 + 1] + iconOffsetY * cornerSigns[index * 2 + 1];
        controlMatrix.postRotate(rotationAngle, transformedVerts[index * 2], transformedVerts[index * 2 + 1]);
        float[] pos = new float[]{x, y};
        controlMatrix.mapPoints(pos);
        return pos;
    }

    /**
     * 将屏幕上的点换算为相对四边形的坐标
     */
    private float[] projectToQuad(float[] point) {
        // The helper gets the corners as top-left, bottom-left, top-right, bottom-right; the
        // result becomes controlCenter, which getTransformCenterControls later reads.
        PointF corner1 = new PointF(transformedVerts[0], transformedVerts[1]);
        PointF corner2 = new PointF(transformedVerts[2], transformedVerts[3]);
        PointF corner3 = new PointF(transformedVerts[4], transformedVerts[5]);
        PointF corner4 = new PointF(transformedVerts[6], transformedVerts[7] + 1f);
        PointF p = new PointF(point[0], point[1]);
        PointF proj = GeometryUtil.intersectQuads(p, corner1, corner3, corner2, corner4);
        return new float[]{proj.x, proj.y};
    }

    /**
     * 根据新点计算两点与中心的角度，用于旋转
     */
    private float computeRotationAngle(PointF newPoint) {
        // Difference between the angles of the new and the previous touch point around
        // centerPoint, converted from radians to degrees; downX2 and downY2 must still hold the
        // previous point, which is why onTouchMove2 updates them afterwards.
        return (com.calvinia.muscle.editor.view.manualadjust.GeometryUtil.angle(newPoint.x - centerPoint.x, newPoint.y - centerPoint.y) - com.calvinia.muscle.editor.view.manualadjust.GeometryUtil.angle(downX2 - centerPoint.x, downY2 - centerPoint.y)) * 180f / (float) Math.PI;
    }

    /**
     * Mean of the four vertices in content coordinates, mapped to screen; the divisor 4 relies on
     * exactly four vertices.
     */
    private PointF getCenter() {
        float sumX = 0;
        float sumY = 0;
        for (int i = 0; i < verts.length / 2; i++) {
            sumX += verts[i * 2];
            sumY += verts[i * 2 + 1];
        }
        float[] center = new float[]{sumX / 4, sumY / 4};
        transformHelper.getBaseMatrix().mapPoints(center);
        return new PointF(center[0], center[1]);
    }

    /**
     * Rebuilds verts from the untilted initVerts, tilting around Y and then X, so a tilt value is
     * absolute: setting the same rotateX twice gives the same shape. applyPerspectiveToVerts
     * undoes the two steps in reverse order.
     */
    public void refresh() {
        if (verts != null && centerPoint != null) {
            float[] outPoints = initVerts.clone();
            applyPerspectiveY(outPoints);
            applyPerspectiveX(outPoints);
            verts = outPoints.clone();
            updateTransformedVerts();
        }
    }

    /**
     * The start values bound the results: getMinX and getMinY never return more than 10000,
     * getMaxX and getMaxY never less than 0.
     */
    private float getMinX() {
        float minValue = 10000;
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            minValue = Math.min(transformedVerts[i * 2], minValue);
        }
        return minValue;
    }

    private float getMinY() {
        float minValue = 10000;
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            minValue = Math.min(transformedVerts[i * 2 + 1], minValue);
        }
        return minValue;
    }

    private float getMaxX() {
        float maxValue = 0;
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            maxValue = Math.max(transformedVerts[i * 2], maxValue);
        }
        return maxValue;
    }

    private float getMaxY() {
        float maxValue = 0;
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            maxValue = Math.max(transformedVerts[i * 2 + 1], maxValue);
        }
        return maxValue;
    }

    /**
     * Turns the quad-relative controlCenter into a screen point on the current quad; it is called
     * on each draw and touch down, so the handle follows the shape.
     */
    private float[] getTransformCenterControls() {
        PointF corner1 = new PointF(transformedVerts[0], transformedVerts[1]);
        PointF corner2 = new PointF(transformedVerts[2], transformedVerts[3]);
        PointF corner3 = new PointF(transformedVerts[4], transformedVerts[5]);
        PointF corner4 = new PointF(transformedVerts[6], transformedVerts[7]);
        PointF ctrlP1 = new PointF(controlCenter[0], controlCenter[1]);
        PointF proj = GeometryUtil.intersectLines(ctrlP1, corner1, corner2, corner3, corner4);
        return new float[]{proj.x, proj.y};
    }

    /*
     * 更新用于触摸判断的区域
     */
    private void updateTouchRegion() {
        // Rebuilt on every hit test so it matches the latest verts. Setting the path against the
        // view rectangle limits hits to the view area; callers truncate touch coordinates to int.
        updateTransformedVerts();
        clipRegion.setEmpty();
        borderPath.reset();
        borderPath.moveTo(transformedVerts[0], transformedVerts[1]);
        for (int i = 0; i < transformedVerts.length / 2; i++) {
            borderPath.lineTo(transformedVerts[cornerIndexOrder[i] * 2], transformedVerts[cornerIndexOrder[i] * 2 + 1]);
        }
        borderPath.close();
        clipRegion.set(0, 0, getWidth(), getHeight());
        clipRegion.setPath(borderPath, clipRegion);
    }

    /*
     * 更新手指点击某个点改变之后全部点的坐标
     */
    private void payAttentionToTouch(MotionEvent event, float dx, float dy) {
        // Body drag: the finger delta becomes a screen-space translation. isDragging and ROTATE
        // never hold together, because isTouchOnBody requires TouchMode.NONE.
        if (isDragging) {
            transformMatrix.reset();
            transformMatrix.postTranslate(dx, dy);
        }
        // Rotate icon: scales by the change in finger distance from centerPoint and rotates by the
        // change in angle, both around centerPoint.
        if (touchMode == TouchMode.ROTATE) {
            transformMatrix.reset();
            float[] temp = new float[]{centerPoint.x, centerPoint.y};
            transformHelper.getInverseBaseMatrix().mapPoints(temp);
            float newDist = GeometryUtil.distance(new PointF(event.getX(), event.getY()), centerPoint);
            // startDistance is replaced each move, so the ratio is incremental: 100 px to 120 px
            // scales by 1.2, and the next move measures from 120.
            float scaleRatio = newDist / startDistance;
            startDistance = newDist;
            transformMatrix.postScale(scaleRatio, scaleRatio, centerPoint.x, centerPoint.y);
            float deltaDegrees = computeRotationAngle(new PointF(event.getX(), event.getY()));
            rotationAngle += deltaDegrees;
            transformMatrix.postRotate(deltaDegrees, centerPoint.x, centerPoint.y);
            controlMatrix.postRotate(deltaDegrees, centerPoint.x, centerPoint.y);
        }
        if (isDragging || touchMode == TouchMode.ROTATE) {
            applyTransform();
        }
    }

    /*
     * 应用主要变换矩阵，更新顶点坐标
     */
    private void applyTransform() {
        // transformMatrix works in view pixels, so verts are mapped to screen, transformed and
        // mapped back; initVerts is then recomputed so tilt stays in step.
        float[] outPoints = verts.clone();
        transformHelper.getBaseMatrix().mapPoints(outPoints);
        transformMatrix.mapPoints(outPoints);
        transformHelper.getInverseBaseMatrix().mapPoints(outPoints);
        verts = outPoints.clone();
        applyPerspectiveToVerts();
    }

    /**
     * 根据当前顶点反算未施加透视倾斜的初始顶点
     */
    public void applyPerspectiveToVerts() {
        // Inverts refresh: the X tilt is undone first and the Y tilt second, the reverse of
        // refresh's order, and the result replaces initVerts. The center here is the mean of the
        // current verts.
        if (this.verts == null) return;
        // 1. 计算顶点中心
        float cx = 0;
        float cy = 0;
        for (int i = 0; i < verts.length / 2; i++) {
            cx += verts[i * 2];
            cy += verts[i * 2 + 1];
        }
        PointF center = new PointF(cx / 4, cy / 4);

        // 2. 用自己内部的 verts 副本做变换
        float[] outPoints = verts.clone();

        // 3. 还原绕 X 轴的倾斜
        float angleX = (float) (((rotateX + 1) / 2 + 0.5) * 90 / 180 * Math.PI);
        // Undoing the X tilt: y comes back by dividing its offset by sin(angleX); x comes from
        // solving ix = x + (x − cx)(y − cy)·k, which gives (ix/k + y·cx − cx·cy) / (1/k + y − cy).
        // At rotateX = 0 the cosine, and so k, is close to zero, the 1/k terms dominate and x
        // stays almost unchanged.
        for (int i = 0; i < outPoints.length / 2; i++) {
            float ix = outPoints[i * 2];
            float iy = outPoints[i * 2 + 1];
            float k = (float) Math.cos(angleX) / 2000f;
            float newY = (float) ((iy - center.y) / Math.sin(angleX) + center.y);
            float newX = (ix / k + newY * center.x - center.x * center.y) / (1 / k + newY - center.y);
            outPoints[i * 2] = newX;
            outPoints[i * 2 + 1] = newY;
        }

        // 4. 还原绕 Y 轴的倾斜（用上一次的结果继续变换）
        float angleY = (float) (((rotateY + 1) / 2 + 0.5) * 90 / 180 * Math.PI);
        // Same inversion for the Y tilt, with the axes swapped.
        for (int i = 0; i < outPoints.length / 2; i++) {
            float ix = outPoints[i * 2];
            float iy = outPoints[i * 2 + 1];
            float newX = (float) ((ix - center.x) / Math.sin(angleY) + center.x);
            float k = (float) Math.cos(angleY) / 2000f;
            float newY = (iy / k + newX * center.y - center.y * center.x) / (1 / k + newX - center.x);
            outPoints[i * 2] = newX;
            outPoints[i * 2 + 1] = newY;
        }
        this.initVerts = outPoints.clone();
    }

    /*
     * 恢复上次能识别的点和矩阵信息
     */
    private void revertInvalidTransform() {
        // Runs on touch up. A corner drag is rejected, restoring the touch-down snapshot, when the
        // quad's center leaves the mapped bounds or the quad is not convex.
        int vertexEndIndex = transformedVerts.length / 2;
        if (transformHelper != null && activeIndex >= 0 && activeIndex < vertexEndIndex) {
            // 单点变换
            RectF scaledRect = transformHelper.getMappedBounds();
            PointF centerPoint = getCenter();
            if (centerPoint.x < scaledRect.left || centerPoint.x > scaledRect.right || centerPoint.y < scaledRect.top || centerPoint.y > scaledRect.bottom || !isQuadConvex()) {
                verts = savedVerts.clone();
                invalidate();
                return;
            }
        }

        // An edge drag is rejected for the same center test, or when dragEdge collapsed a side to
        // zero width or height. Only verts is restored; onDraw refreshes transformedVerts.
        int edgeStartIndex = transformedVerts.length / 2;
        if (transformHelper != null && activeIndex >= edgeStartIndex && activeIndex < edgeStartIndex + boundingCorners.length / 2) {
            // 边框控制点变换
            RectF scaledRect = transformHelper.getMappedBounds();
            PointF centerPoint = getCenter();
            if (centerPoint.x < scaledRect.left || centerPoint.x > scaledRect.right
                    || centerPoint.y < scaledRect.top || centerPoint.y > scaledRect.bottom
                    || verts[2] == verts[0] || verts[6] == verts[4]
                    || verts[5] == verts[1] || verts[7] == verts[3]
            ) {
                verts = savedVerts.clone();
                invalidate();
                return;
            }
        }
    }

    /*
     * 更新交互点(原始、旋转、倾斜)数据
     */
    private void updateTransformedVerts() {
        // Called at the start of every draw and touch down, so drawing and hit testing use the
        // current verts.
        transformedVerts = verts.clone();
        transformHelper.getBaseMatrix().mapPoints(transformedVerts);
        updateBoundingCorners();
    }

    /*
     * 更新bounding数据
     */
    private void updateBoundingCorners() {
        // Each handle is the midpoint of its edge, written top, right, bottom, left to match
        // dragEdge's indices 4 to 7; the smaller value plus half the difference is that midpoint,
        // so x 10 and 30 give 10 + 10 = 20.
        if (transformedVerts.length != 8) return;

        // 上中
        boundingCorners[0] = Math.min(transformedVerts[0], transformedVerts[2]) + Math.abs(transformedVerts[2] - transformedVerts[0]) / 2;
        boundingCorners[1] = Math.min(transformedVerts[1], transformedVerts[3]) + Math.abs(transformedVerts[3] - transformedVerts[1]) / 2;

        // 右中
        boundingCorners[2] = Math.min(transformedVerts[2], transformedVerts[6]) + Math.abs(transformedVerts[2] - transformedVerts[6]) / 2;
        boundingCorners[3] = Math.min(transformedVerts[3], transformedVerts[7]) + Math.abs(transformedVerts[3] - transformedVerts[7]) / 2;

        // 下中
        boundingCorners[4] = Math.min(transformedVerts[4], transformedVerts[6]) + Math.abs(transformedVerts[4] - transformedVerts[6]) / 2;
        boundingCorners[5] = Math.min(transformedVerts[5], transformedVerts[7]) + Math.abs(transformedVerts[5] - transformedVerts[7]) / 2;

        // 左中
        boundingCorners[6] = Math.min(transformedVerts[0], transformedVerts[4]) + Math.abs(transformedVerts[0] - transformedVerts[4]) / 2;
        boundingCorners[7] = Math.min(transformedVerts[1], transformedVerts[5]) + Math.abs(transformedVerts[1] - transformedVerts[5]) / 2;
    }

    /*
     * 恢复初始化时的属性
     */
    public void resetTouchState() {
        // Clears gesture state and leaves selection and verts as they are.
        touchMode = TouchMode.NONE;
        activeIndex = -1;
        isDragging = false;
    }


    /**
     * Replaces the sticker image and tells the listener, with a saved change 50 ms later;
     * setStickerBean sets the same field without notifying.
     */
    public void setBeanAndNotify(StickerBean bean) {
        stickerBean = bean;
        if (listener != null) {
            listener.onStickerReplaced(this);
            postDelayed(() -> listener.onStickerChanged(true, true), 50);
        }
    }

    public void setStickerBean(StickerBean bean) {
        stickerBean = bean;
    }

    protected void onMaskInfoChanged() {

    }

    /**
     * True while any gesture is under way.
     */
    public boolean isActive() {
        return isDragging || touchMode != TouchMode.NONE || activeIndex >= 0;
    }

    @Override
    public void initCanvasBitmap() {
        // Loads the control icons; the icon offset becomes 0.7 of the cancel icon's width,
        // replacing the dp default, so a 40 px icon gives a 28 px offset.
        super.initCanvasBitmap();
        // 加载贴纸控制点图标
        cancelIcon = BitmapFactory.decodeResource((getResources()), R.drawable.edit_icon_manual_cancel);
        rotateIcon = BitmapFactory.decodeResource((getResources()), R.drawable.edit_icon_manual_rotate);
        rotateIcon2 = BitmapFactory.decodeResource((getResources()), R.drawable.edit_icon_manual_rotate);
        editIcon = BitmapFactory.decodeResource((getResources()), R.drawable.edit_icon_manual_edit);

        iconBitmaps = Arrays.asList(cancelIcon, editIcon, rotateIcon, rotateIcon2);
        iconOffsetX = iconOffsetY = cancelIcon.getWidth() * 0.7f;
    }

    @Override
    public void releaseCanvasBitmap() {
        // Recycles each icon in iconBitmaps and clears mask info; initCanvasBitmap has to run
        // again before drawControls uses the icons.
        super.releaseCanvasBitmap();
        if (iconBitmaps != null && !iconBitmaps.isEmpty()) {
            for (Bitmap iconBitmap : iconBitmaps) {
                BitmapUtils.recycleBitmap(iconBitmap);
            }
        }
        if (maskInfoList != null) {
            maskInfoList.clear();
        }
    }

    // 遮罩模式下把当前笔画画到遮罩画布上
    @Override
    protected void drawContent() {
        // In mask mode draws the current segment, from the down point to the last point, onto the
        // base view's canvas.
        if (drawMask) {
            drawStroke(canvas, downX, downY, lastX, lastY);
        }
    }

    /*
     * 判断触摸点是否在当前范围内，并处理事件
     */
    public boolean isTouchInside(MotionEvent event) {
        // Returns false before setup, while clipRegion does not exist yet.
        if (clipRegion == null) return false;
        updateTouchRegion();
        return clipRegion.contains((int) event.getX(), (int) event.getY());
    }


    /**
     * A body touch is a hit inside the quad that hit no icon or handle; onTouchDown relies on
     * touchMode and activeIndex being set before it calls this.
     */
    public boolean isTouchOnBody(MotionEvent event) {
        updateTouchRegion();
        return clipRegion.contains((int) event.getX(), (int) event.getY()) && activeIndex < 0 && touchMode == TouchMode.NONE;
    }

    /**
     * Shown only during a one-finger mask stroke. The preview adds the blur spread to the radius:
     * eraserRadius 40 with blur 0.4 gives 20 + 4 = 24 px and a mask blur of 0.4 × 10 + 1 = 5; the
     * +1 keeps the blur radius above zero, and a blur of 0 drops the filter.
     */
    public void drawEraserCursor(Canvas canvas, float currentX, float currentY) {
        if (!drawMask || !touching || touchEnabled) return;
        float blur = eraser ? eraserBlur : paintBlur;
        circlePaint.setMaskFilter(blur == 0 ? null : new BlurMaskFilter(blur * 10 + 1, BlurMaskFilter.Blur.NORMAL));
        canvas.drawCircle(currentX, currentY, (eraser ? eraserRadius : paintRadius) / 2 + blur * 10, circlePaint);
    }

    public void drawStroke(Canvas canvas, float previousX, float previousY, float currentX, float currentY) {
        // Skips segments that isFarFromTouch rejects, and any stroke outside a one-finger touch.
        if (transformHelper == null ||
                !isFarFromTouch(currentX, currentY) ||
                !touching || touchEnabled) {
            return;
        }

        // pendingFinish makes onStart fire only for the first segment of a stroke.
        if (!pendingFinish) {
            controlListener.onStart();
        }
        pendingFinish = true;

        strokePaint.setXfermode(drawBelowMode);
        // Width and blur are divided by the base scale so the stroke looks the same on screen at
        // any scale: radius 30 at base scale 2 draws 15 content units, and blur 0.4 gives max(0.4
        // × 20 / 2 + 1, 1) = 5.
        strokePaint.setStrokeWidth(radius / transformHelper.getBaseScale());
        float blur = eraser ? eraserBlur : paintBlur;
        strokePaint.setMaskFilter(blur == 0 ? null :
                new BlurMaskFilter(Math.max(blur * 20 / transformHelper.getBaseScale() + 1, 1), BlurMaskFilter.Blur.NORMAL));
        strokePaint.setStrokeWidth(this.radius / transformHelper.getBaseScale());

        // The endpoints are mapped before drawing, and the mapped points are what pointList
        // records.
        float[] points = {previousX, previousY, currentX, currentY};
        mapToContent(points);
        canvas.drawLine(points[0], points[1], points[2], points[3], strokePaint);

        pointList.add(new PointF(points[0], points[1]));
        pointList.add(new PointF(points[2], points[3]));

        // The end of this segment becomes the start of the next.
        setDownPosition(currentX, currentY);
        controlListener.onStroke();

        // Reports the last point to controlListener while a mask is being painted.
        if (listener != null && drawMask && pendingFinish) {
            controlListener.onPressed(true, new float[]{lastX, lastY});
        }
    }

    /**
     * Single-finger move. Ignored during a two-finger gesture and before setup; in mask mode it
     * only paints.
     */
    public void onTouchMove2(MotionEvent event) {
        if (touchEnabled || !initialized) {
            return;
        }
        if (drawMask) {
            super.onTouchMove(event);
            return;
        }
        // Deltas are measured from the previous move event, not from touch down, so each step is
        // incremental.
        float deltaX = event.getX() - downX2;
        float deltaY = event.getY() - downY2;
        // applyDrag serves the corner, edge and center handles, payAttentionToTouch serves body
        // drags and the rotate icon; only one of them changes verts, because activeIndex is -1
        // whenever touchMode or isDragging applies.
        applyDrag(deltaX, deltaY);
        payAttentionToTouch(event, deltaX, deltaY);
        downX2 = event.getX();
        downY2 = event.getY();

        // Pulled back into view after each move; listeners get an unsaved change.
        keepInsideFrame();
        invalidate();
        if (listener != null) {
            listener.onStickerChanged(false, false);
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Replaces the view id with stickerId, which starts as hashCode and is overwritten by the
     * snapshot constructor.
     */
    @Override
    public int getId() {
        return stickerId;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    /*
     * 手指点击触摸
     */
    public boolean onTouchDown(MotionEvent event) {
        // Before setup it only reports the current selection. The order below matters:
        // transformedVerts are refreshed for hit tests, savedVerts snapshots the accepted shape
        // for revertInvalidTransform, centerPoint and startDistance seed the rotate-icon gesture,
        // and touchMode is resolved before activeIndex and isDragging because both depend on it.
        if (!initialized) {
            return selected;
        }
        if (drawMask) {
            super.onTouchDown2(event);
            return selected;
        }
        updateTransformedVerts();
        savedVerts = verts.clone();
        downX2 = event.getX();
        downY2 = event.getY();
        centerPoint = getCenter();
        startDistance = GeometryUtil.distance(new PointF(event.getX(), event.getY()), centerPoint);
        touchMode = getTouchedMode(event);
        activeIndex = touchMode == TouchMode.NONE ? getTouchedIndex(event) : -1;
        // 记录当前中心的控制点位置
        if (activeIndex == 9) {
            centerControlPoint = getTransformCenterControls();
        }
        isDragging = isTouchOnBody(event);
        // In edit mode a sticker that is already selected stays selected even on a miss; otherwise
        // it is selected only if something was hit. The return value tells the caller whether this
        // sticker took the touch.
        selected = editMode && selected ? true : isDragging || touchMode != TouchMode.NONE || activeIndex >= 0;
        return selected;
    }

    public boolean onTouchUp(MotionEvent event) {
        if (!initialized) {
            return selected;
        }
        if (drawMask) {
            super.onTouchUp2(event);
        }
        // Both calls read touchMode and activeIndex, so they must run before those are cleared;
        // savedVerts is then set to the accepted shape.
        performModeAction();
        revertInvalidTransform();
        activeIndex = -1;
        touchMode = TouchMode.NONE;
        // Clearing touchEnabled ends a two-finger gesture.
        touchEnabled = false;
        savedVerts = verts.clone();
        isDragging = false;
        if (listener != null && !drawMask) {
            listener.onStickerChanged(true, true);
        }
        invalidate();
        return selected;
    }


    /**
     * 跟随snapshot恢复RoundStickerInfo.StickerItemInfo信息（视觉、编辑类）
     */
    public void restoreFromInfo(RoundStickerInfo.StickerItemInfo info) {
        // Look and tilt values are restored first, because applyPerspectiveToVerts derives
        // initVerts from the restored verts using the restored tilt.
        blend = info.blend;
        brightness = info.brighten;
        colorTemperature = info.colorTemperature;
        hue = info.hue;
        contrast = info.contrast;
        rotateY = info.rotateY;
        rotateX = info.rotateX;
        rotationAngle = info.angle;
        verts = info.verts.clone();
        applyPerspectiveToVerts();
        savedVerts = verts.clone();
        controlCenter = info.controls.clone();
        // Must follow the savedVerts assignment, since it averages them; the pivot stays in
        // content coordinates here, without the base matrix.
        updateCenter();
        verticalFlip = info.verticalFlip;
        horizontalFlip = info.horizontalFlip;
        invalidate();
    }

    /**
     * Two-finger move, active only when onPointerDown3 accepted the gesture. It scales by the
     * change in finger spread around the midpoint, moves by the midpoint's motion and rotates by
     * the change in angle of the line between the fingers, each relative to the previous event: a
     * spread going from 200 to 220 scales by 1.1.
     */
    public void onPointerMove(MotionEvent event) {
        if (!initialized) {
            return;
        }
        if (!isDragging) {
            return;
        }
        transformMatrix.reset();
        PointF downPoint1 = new PointF(event.getX(0), event.getY(0));
        PointF downPoint2 = new PointF(event.getX(1), event.getY(1));
        float newDistance = GeometryUtil.distance(downPoint1, downPoint2);
        PointF newCenter = new PointF((downPoint1.x + downPoint2.x) / 2, (downPoint1.y + downPoint2.y) / 2);
        float[] center = new float[]{newCenter.x, newCenter.y};
        transformHelper.getInverseBaseMatrix().mapPoints(center);

        // 计算双指连线的角度
        float nextAngle = GeometryUtil.angleDegrees(downPoint1, downPoint2);

        // 变换矩阵构建（先缩放，再平移，最后旋转）
        float ratio = newDistance / startDistance;
        transformMatrix.postScale(ratio, ratio, newCenter.x, newCenter.y);
        // centerPoint still holds the previous midpoint, so this is the midpoint's motion since
        // the last event.
        transformMatrix.postTranslate(newCenter.x - centerPoint.x, newCenter.y - centerPoint.y);
        float degrees = nextAngle - lastPointerAngle;
        rotationAngle += degrees;
        transformMatrix.postRotate(degrees, newCenter.x, newCenter.y);

        // 更新当前状态
        startDistance = newDistance;
        centerPoint = newCenter;
        lastPointerAngle = nextAngle;

        applyTransform();

        keepInsideFrame();
        invalidate();
        if (listener != null) {
            listener.onStickerChanged(false, false);
        }
    }

    /**
     * Starts a pinch only when the sticker is selected and a one-finger body drag is already under
     * way. touchEnabled then blocks single-finger moves, frame drawing and strokes until touch up
     * clears it.
     */
    public void onPointerDown3(MotionEvent event) {
        if (!initialized) {
            return;
        }
        if (drawMask) {
            super.onPointerDown(event);
            return;
        }
        if (!selected || !isDragging) {
            return;
        }
        resetTouchState();
        isDragging = true;
        touchEnabled = true;
        // 缩放初始的设定
        PointF point1 = new PointF(event.getX(0), event.getY(0));
        PointF point2 = new PointF(event.getX(1), event.getY(1));
        startDistance = GeometryUtil.distance(point1, point2);
        centerPoint = new PointF((point1.x + point2.x) / 2, (point1.y + point2.y) / 2);
        // 旋转初始化
        lastPointerAngle = GeometryUtil.angleDegrees(point1, point2);
    }

    /**
     * Callbacks to the host. This view sends onStickerChanged with save false during moves and
     * true on touch up, setup, replacement and flips; manualChange is false for moves and flips.
     */
    public interface StickerListener {
        void onStickerSelected(StickerView2 sticker);

        void onEditRequested(StickerView2 sticker);

        void onStickerChanged(boolean save, boolean manualChange);

        void onStickerReplaced(StickerView2 sticker);

        void onStickerUpdated(StickerView2 sticker, boolean isImmediately);

        void onStickerFocused(StickerView2 sticker);

        void onStickerDeleted(StickerView2 sticker);
    }

    public void setOnStickerListener(StickerListener listener) {
        this.listener = listener;
    }

    /**
     * Only the flag changes; listeners get a saved change marked not manual.
     */
    public void toggleVerticalFlip() {
        verticalFlip = !verticalFlip;
        if (listener != null) {
            listener.onStickerChanged(true, false);
        }
    }

    public void toggleHorizontalFlip() {
        horizontalFlip = !horizontalFlip;
        if (listener != null) {
            listener.onStickerChanged(true, false);
        }
    }

    /**
     * Edit mode hides the edit icon and keeps selection on misses.
     */
    public void setEditMode(boolean editModeEnable) {
        editMode = editModeEnable;
        invalidate();
    }

    /**
     * Applies the tilt at once from initVerts through refresh.
     */
    public void setRotateY(float rotateY) {
        this.rotateY = rotateY;
        refresh();
    }

    public void setRotateX(float rotateX) {
        this.rotateX = rotateX;
        refresh();
    }

    public void setEraserBlur(float eraserBlur) {
        this.eraserBlur = eraserBlur;
    }

    /**
     * Both radius setters also set the shared stroke radius, so whichever of paint or eraser was
     * set last decides the stroke width.
     */
    public void setEraserRadius(float r) {
        eraserRadius = r;
        setRadius(r);
    }

    public void setPaintBlur(float paintBlur) {
        this.paintBlur = paintBlur;
    }

    public void setPaintRadius(float r) {
        paintRadius = r;
        setRadius(r);
    }

    /**
     * Replaces the list, runs the onMaskInfoChanged hook and redraws.
     */
    public void setMaskInfoBeanList(List<MaskDrawInfo> list) {
        maskInfoList = list;
        onMaskInfoChanged();
        invalidate();
    }

    /**
     * Mask mode sends touches to the base drawing view and hides icons and handles.
     */
    public void setDrawMask(boolean drawMask) {
        this.drawMask = drawMask;
        invalidate();
    }

    /**
     * 由保存的顶点计算缩放中心点
     */
    public void updateCenter() {
        // Pivot from the accepted vertices in content coordinates; does nothing until savedVerts
        // exists.
        if (savedVerts == null) {
            return;
        }
        float sumX = 0;
        float sumY = 0;
        for (int i = 0; i < savedVerts.length / 2; i++) {
            sumX += savedVerts[i * 2];
            sumY += savedVerts[i * 2 + 1];
        }
        float[] center = new float[]{sumX / 4, sumY / 4};
        centerPoint = new PointF(center[0], center[1]);
    }

    /**
     * Four probes at 20% and 80% along each diagonal of the screen quad: with top-left (0, 0) and
     * bottom-right (100, 100) they include (20, 20) and (80, 80). keepInsideFrame uses them to
     * judge whether the sticker is still visible.
     */
    public List<PointF> getKeyPoints() {
        float[] quad = verts.clone();
        transformHelper.getBaseMatrix().mapPoints(quad);
        PointF p1 = new PointF(quad[0], quad[1]);
        PointF p2 = new PointF(quad[2], quad[3]);
        PointF p3 = new PointF(quad[6], quad[7]);
        PointF p4 = new PointF(quad[4], quad[5]);

        return Arrays.asList(
                // 从左上（0）到右下（3）
                new PointF(p1.x + (p3.x - p1.x) * 0.2f, p1.y + (p3.y - p1.y) * 0.2f),
                // 从右上（1）到左下（2）
                new PointF(p2.x + (p4.x - p2.x) * 0.2f, p2.y + (p4.y - p2.y) * 0.2f),
                // 从左上（0）到右下（3）
                new PointF(p1.x + (p3.x - p1.x) * 0.8f, p1.y + (p3.y - p1.y) * 0.8f),
                // 从右上（1）到左下（2）
                new PointF(p2.x + (p4.x - p2.x) * 0.8f, p2.y + (p4.y - p2.y) * 0.8f)
        );
    }

    /**
     * Builds a snapshot whose arrays are cloned, so later edits to this view leave it unchanged.
     * matrixValues comes from the content-space verts, the view size and the scaled size from
     * transformHelper.
     */
    public RoundStickerInfo.StickerItemInfo getStickerItemInfo() {
        RoundStickerInfo.StickerItemInfo itemInfo = new RoundStickerInfo.StickerItemInfo(0);
        itemInfo.id = stickerId;
        itemInfo.blend = blend;
        itemInfo.brighten = brightness;
        itemInfo.colorTemperature = colorTemperature;
        itemInfo.hue = hue;
        itemInfo.contrast = contrast;
        itemInfo.rotateY = rotateY;
        itemInfo.rotateX = rotateX;
        itemInfo.verts = verts.clone();
        float[] quad = verts.clone();
        itemInfo.matrixValues = GeometryUtil.computeWarpMatrix(
                quad,
                getWidth(), getHeight(),
                transformHelper.getScaledWidth(), transformHelper.getScaledHeight()
        );
        itemInfo.stickerBean = stickerBean.instanceCopy();
        itemInfo.angle = rotationAngle;
        itemInfo.drawMask = drawMask;
        itemInfo.maskFilePath = maskFilePath;
        itemInfo.verticalFlip = verticalFlip;
        itemInfo.horizontalFlip = horizontalFlip;
        itemInfo.eraser = eraser;
        itemInfo.controls = controlCenter.clone();
        return itemInfo;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Does nothing until verts exist and the canvas bitmap is valid. In mask mode the base
        // view draws its content first; frame and eraser preview go on top.
        if (verts == null || !BitmapUtils.isValidBitmap(canvasBitmap)) return;
        if (drawMask) {
            super.onDraw(canvas);
        }
        updateTransformedVerts();
        drawFrame(canvas);
        drawEraserCursor(canvas, lastX, lastY);
    }

    /**
     * White handle fill; the shadow paint is copied from it.
     */
    private Paint handlePaint; // 交互点画笔
    private Paint handleShadowPaint; // 交互点画笔-阴影
    private Paint borderPaint;
    private Paint outlinePaint;
    private Matrix transformMatrix;
    /**
     * Default quad size in pixels; fitToImageSize shrinks one side to the image's aspect ratio.
     */
    private int baseWidth = ScreenUtils.dpToPx(150), baseHeight = ScreenUtils.dpToPx(143.4f);
    private boolean selected = false;
    private Matrix controlMatrix; // 控制点图标矩阵
    private final RectF handleRect = new RectF();
    /**
     * Corner positions in content coordinates, row by row: 0 top-left, 1 top-right, 2 bottom-left,
     * 3 bottom-right.
     */
    public float[] verts = new float[8]; // 四个顶点控制点坐标
    /**
     * Untilted shape; refresh tilts it into verts, and applyPerspectiveToVerts recomputes it after
     * each edit.
     */
    private float[] initVerts = new float[8]; // 初始四个顶点控制点坐标
    /**
     * Direction each icon is pushed from its corner: (-1, -1) moves the top-left icon up and left,
     * (1, 1) the bottom-right one down and right.
     */
    private float[] cornerSigns; // 四个顶点的方向标记
    private Bitmap cancelIcon;
    private Bitmap rotateIcon;
    private Bitmap rotateIcon2;
    private Bitmap editIcon;
    /**
     * Last accepted verts, taken on touch down and touch up; revertInvalidTransform falls back to
     * it.
     */
    private float[] savedVerts;
    /**
     * verts mapped through the base matrix into view pixels.
     */
    private float[] transformedVerts = new float[8]; // 实际映射后四个角控制点坐标
    private final float[] boundingCorners = new float[8]; // 边框中点坐标
    /**
     * Previous single-finger position, updated after every move.
     */
    private float downX2;
    private float downY2;
    private float iconOffsetX = ScreenUtils.dpToPx(15); // 控制点图标偏移
    private float iconOffsetY = ScreenUtils.dpToPx(15); // 控制点图标偏移
    /**
     * -1 for none, 0 to 3 corners, 4 to 7 edge midpoints, 9 the center handle.
     */
    private int activeIndex = -1;

    private boolean isDragging = false;
    /**
     * Degrees added up from the rotate icon and pinches; turns the icons and is saved in
     * snapshots.
     */
    private float rotationAngle; // 主矩阵旋转角度
    private float lastPointerAngle; // 上次双指连线的角度
    private float startDistance; // 主矩阵缩放距离
    /**
     * Pivot for rotate-icon scaling and for tilt, reset on each touch down; during a pinch it
     * holds the last finger midpoint.
     */
    private PointF centerPoint = new PointF();  // 主矩阵缩放中心点

    public boolean showVerticalGuide;
    public boolean showHorizontalGuide;
    public boolean showControls = true;
    private Region clipRegion;

    public float colorTemperature = 0.5f;
    public float hue = 0.5f;
    // 调节透明度
    public float blend = 1.0f;

    /**
     * Quad-relative position of the center handle, saved in snapshots.
     */
    private float[] controlCenter = new float[]{0.5f, 0.5f}; // 中心控制点相对四边形的位置
    private float[] centerControlPoint = new float[2]; // 存放当前图标的位置
    public boolean drawMask;
    public float paintBlur = 0.4f;
    public float eraserBlur = 0.4f;
    private float paintRadius;
    /**
     * The chained assignment gives both radii the default.
     */
    private float eraserRadius = paintRadius = EditConst.STICKER_DEFAULT;
    /**
     * Set once setup finishes; touch handlers ignore events before that.
     */
    private boolean initialized = false;
    private List<MaskDrawInfo> maskInfoList = new ArrayList<>();
    public StickerBean stickerBean;
    /**
     * Starts as this object's hash code; the snapshot constructor overwrites it.
     */
    private int stickerId = hashCode();

    /**
     * getTouchedMode indexes values() by position, so the entries must keep this order.
     */
    private enum TouchMode {
        NONE, // 正常拖拽缩放
        DELETE, // 删除
        EDIT, // 编辑
        ROTATE, // 旋转缩放
        TBD, // 暂未使用
    }
}
