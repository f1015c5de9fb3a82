/*
 * A sticker overlay view that keeps a four-corner quad in content coordinates and maps it to the
 * screen through the inherited base matrix. The user can move, pinch, rotate, warp edges, drag
 * face key points or paint a mask over it. Touch-down handlers first hit-test the corner handles,
 * then the edge and key-point handles, then the quad body. They record the result in touchMode,
 * activeIndex and transforming, which later move and up events read. Gesture deltas are built into
 * touchMatrix and applied to view-space copies of the vertices. Tilt is applied from
 * initialVertices, which updatePerspective rebuilds after each move, and changes are reported
 * through StickerListener.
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

import com.calvinia.muscle.editor.agreement.FaceLandmarks;
import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.geometry.GeometryUtil;
import com.calvinia.muscle.editor.model.EditConst;
import com.calvinia.muscle.editor.model.image.MaskDrawInfo;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.draw.BaseDrawView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StickerView extends BaseDrawView {
    //选择状态
    private boolean selected = false;

    private int boxWidth = ScreenUtils.dpToPx(150.0F);  // 辨识框的宽
    private int boxHeight = ScreenUtils.dpToPx(143.4F);  // 辨识框的高
    private final RectF handleRect=new RectF();

    /**
     * Stored in content coordinates; mappedVertices holds the same points after the base matrix
     * maps them into the view.
     */
    public float[] vertices = new float[8];//平面顶点：左上角，右上角，左下角，右下角
    /**
     * Tilt-free vertices that applyRotations always starts from, so repeated slider changes do not
     * compound; updatePerspective rebuilds them after every move.
     */
    private float[] initialVertices =new float[8];//初始顶点
    /**
     * Copy taken at touch down and touch up; revertIfOutOfBounds falls back to it and updateCenter
     * averages it.
     */
    private float[] savedVertices;//触摸开始时的顶点
    public String maskPath;//mask文件名
    public StickerBean sticker; // 贴纸对象
    public long timestamp;

    public boolean drawMask; // 是否绘制mask

    public boolean drawKeyPoint;//是否绘制关键点
    public boolean horizontalFlip; // 水平翻转
    public boolean verticalFlip; // 垂直翻转

    private Path linePath;//矩形边框
    private Paint outlinePaint;//边框黑色
    private Paint strokePaint2;//边框白色
    private Paint dashedPaint;//虚线
    private Paint fillPaint; // 画笔
    private Paint shadowPaint;  // 阴影画笔（关键点）


    private Paint controlPaint;  // 控制点画笔
    private Region hitRegion;//贴纸区域，用于点击检测
    private Path clipPath;//贴纸轮廓路径，用于点击检测
    private float[] textureCoordinates;//源坐标文件的基础坐标
    private float[] offsetLandmark;// 源坐标文件的基础偏移量
    private Bitmap cancelIcon;//删除
    private List<Bitmap> handleBitmaps = new ArrayList<>(); // 按钮列表

    /**
     * Visits top-left, top-right, bottom-right, bottom-left so the outline and hit path go around
     * the quad instead of crossing it; hitTestMode also uses it to turn a corner into a TouchMode
     * ordinal.
     */
    private final int[] vertexOrder = {0, 1, 3, 2}; // 绘制顺序
    private float[] mappedVertices=new float[8];//映射顶点
    /**
     * Edge midpoints in view coordinates, in top, right, bottom, left order, refreshed together
     * with mappedVertices.
     */
    private float[] controlPoints=new float[8];

    private boolean editMode =false;//编辑模式
    private float handleOffsetX = ScreenUtils.dpToPx(15.0F); // 按钮相对顶点的偏移量
    private float handleOffsetY = ScreenUtils.dpToPx(15.0F); // 按钮相对顶点的偏移量
    private float offsetX; // 初始框在画布的偏移量
    private float offsetY; // 初始框在画布的偏移量
    /**
     * Encodes the drag target: 0 to n-1 is a face key point, n to n+3 an edge control (top, right,
     * bottom, left), where n is the number of region indices for the sticker type; -1 means none.
     */
    private int activeIndex = -1; // 拖动的关键点或控制点索引
    private boolean transforming = false; // 是否在移动/缩放贴纸
    private Matrix rotateMatrix; // 旋转矩阵
    /**
     * Reset on every move event, so it holds only the change since the previous event, never a
     * running total.
     */
    private Matrix touchMatrix; // 调整大小和位置的矩阵
    private PointF pivot = new PointF(); // 旋转中心
    /**
     * Running total in degrees of every pinch and rotate-handle turn; it turns the corner handles
     * with the sticker and is saved as the angle.
     */
    private float rotation; // 旋转角度
    private float startDistance; // 调整大小和位置的基准距离
    private float startAngle; // 调整大小和位置的基准角度
    private float lastTouchX; // 调整大小和位置的基准点
    private float lastTouchY; // 调整大小和位置的基准点
    private TouchMode touchMode;

    private List<MaskDrawInfo> maskInfos = new ArrayList<>(); // 绘制mask的笔刷信息

    public float blend = 0.5f; // 融合度
    public float brighten; // 亮度
    public float contrast; // 对比度

    private float rotateX; // x旋转角度
    private float rotateY; // y旋转角度

    public boolean guideVertical; // 垂直引导线
    public boolean guideHorizontal; // 水平引导线


    private float[] controls = {0.5f,0.5f};
    /**
     * View-space finger position during a key-point drag: seeded with the key point's position at
     * touch down, then each move adds dx and dy.
     */
    private float[] dragOffset = new float[2];
    public boolean showControls=true;

    public float paintBlur = 0.4f;
    public float eraserBlur = 0.4f;
    private float paintRadius = EditConst.STICKER_DEFAULT;
    private float eraserRadius = EditConst.STICKER_DEFAULT;
    private boolean initialized =false;
    /**
     * Replaced by the saved id when restored from info, and returned by getId.
     */
    private int stickerId = hashCode();


    /**
     * Per-corner signs that push each handle outward from its corner; set in initPaints.
     */
    private float[] cornerSigns;//标记框顶点基准



    private StickerListener listener; // 监听器（回调）


    /**
     * In this class onChanged is passed (false, false) during drags, (true, true) after a touch up
     * or setup, and (true, false) after a flip; onInitialized gets attach true for a new sticker
     * and false for one restored from saved info.
     */
    public interface StickerListener {
        void onChanged(boolean save, boolean touchUp);

        void onReplaced(StickerView view);

        void onDelete(StickerView view);

        void onEdit(StickerView view);

        void onInitialized(StickerView view, boolean attach);

        void onReloaded(StickerView view);

        void onFocus(StickerView view);

        void onDismiss(StickerView view);
    }


    /**
     * Restores a saved sticker; reload is posted so it runs after layout, once getWidth is known.
     */
    public StickerView(Context context, RoundStickerInfo.StickerItemInfo info) {
        super(context);
        this.sticker = info.stickerBean;
        this.offsetLandmark = info.offsetLandmark;
        this.textureCoordinates = info.textureCoordinates;
        this.vertices = info.verts;
        this.stickerId = info.id;
        post(this::reload);
    }

    /**
     * New sticker sized to rect with its top-left at offsetX, offsetY in view coordinates; setup
     * is posted so it runs after layout.
     */
    public StickerView(Context context, StickerBean sticker, float[] offsetLandmark, float[] textureCoordinates,
                       RectF rect, float offsetX, float offsetY) {
        super(context);
        this.sticker = sticker;
        this.offsetX=offsetX;
        this.offsetY=offsetY;
        this.offsetLandmark = offsetLandmark;
        this.textureCoordinates = textureCoordinates;
        this.boxWidth=(int) rect.width();
        this.boxHeight=(int) rect.height();
        post(this::attachTransformView);
    }

    /**
     * Also creates hitRegion, clipPath and the handle bitmaps through initCanvasBitmap, so
     * containsPoint returns false and onDraw draws nothing until this has run.
     */
    private void initPaints() {
        radius = EditConst.STICKER_DEFAULT;
        fillPaint = new Paint();
        fillPaint.setStrokeWidth(ScreenUtils.dpToPx(8));
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);


        strokePaint2 = new Paint(fillPaint);
        strokePaint2.setStrokeWidth(ScreenUtils.dpToPx(3));
        strokePaint2.setStyle(Paint.Style.STROKE);
        strokePaint2.setAntiAlias(true);

        dashedPaint = new Paint(strokePaint2);
        dashedPaint.setStrokeWidth(ScreenUtils.dpToPx(2));
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{24, 15}, 0));
        linePath = new Path();

        outlinePaint = new Paint(strokePaint2);
        outlinePaint.setAntiAlias(true);

        shadowPaint = new Paint(fillPaint);
        outlinePaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        outlinePaint.setColor(Color.parseColor("#80000000"));

        shadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
        shadowPaint.setColor(Color.parseColor("#80000000"));

        hitRegion = new Region();
        clipPath = new Path();

        initCanvasBitmap();
        cornerSigns=new float[]{-1,-1,1,-1,-1,1,1,1};
        controlPaint=new Paint();
        controlPaint.setColor(Color.parseColor("#5272FD"));
        controlPaint.setStyle(Paint.Style.FILL);

        controlPaint.setAntiAlias(true);
    }

    private void initMatrices() {
        rotateMatrix = new Matrix();
        touchMatrix = new Matrix();

    }

    /**
     * Does nothing while the view has no width, in which case initialized stays false and every
     * touch handler returns early. The restored vertices are cloned into initialVertices and
     * savedVertices before mapping, and the saving onChanged is posted 50 ms after onInitialized.
     */
    private void reload(){
        if (getWidth() == 0) return;
        initPaints();
        initMatrices();
        initialVertices = vertices.clone();
        savedVertices = vertices.clone();
        updateMappedVertices();
        invalidate();
        System.currentTimeMillis();
        if (listener != null) {
            listener.onInitialized(this, false);
            postDelayed(() -> listener.onChanged(true, true), 50L);
        }
        initialized = true;
    }

    /**
     * Same setup as reload, but the vertices are built from the box, and onInitialized gets attach
     * true.
     */
    private void attachTransformView() {
        if (getWidth() == 0) return;
        initPaints();
        initMatrices();
        initVertices();
        System.currentTimeMillis();
        if (listener != null) {
            listener.onInitialized(this, true);
            postDelayed(() -> listener.onChanged(true, true), 50L);
        }
        initialized = true;
    }


    /**
     * Example: offset (100, 200) and a 150 by 143 box give view points (100,200), (250,200),
     * (100,343), (250,343), that is top-left, top-right, bottom-left, bottom-right, which the
     * inverse base matrix then turns into content coordinates.
     */
    private void initVertices() {
        int index = 0;
        for (int i = 0; i < 2; i++) {
            float yOffset = i * (boxHeight / 1f);
            for (int j = 0; j < 2; j++) {
                float xOffset = j * (boxWidth / 1f);
                vertices[index++] = xOffset+offsetX;
                vertices[index++] = yOffset+offsetY;
            }
        }
        transformHelper.getInverseBaseMatrix().mapPoints(vertices);
        initialVertices=vertices.clone();
        savedVertices = vertices.clone();
        updateMappedVertices();
        invalidate();
    }


    /**
     * Works on mappedVertices. area1 and area2 are cross products about the diagonal from point 0
     * to point 3, and their product is positive only when points 1 and 2 lie on opposite sides of
     * it. area3 and area4 test points 3 and 0 against the diagonal from point 1 to point 2. Both
     * diagonals must split the other pair, as in a convex, uncrossed quad; collinear points give
     * zero and fail.
     */
    private boolean isValidQuad() {
        // 检查四边形是否为凸四边形（对角线两侧的叉积同号）
        double area1 = (mappedVertices[2] - mappedVertices[0]) * (mappedVertices[7] - mappedVertices[1]) -
                (mappedVertices[6] - mappedVertices[0]) * (mappedVertices[3] - mappedVertices[1]);

        double area2 = (mappedVertices[6] - mappedVertices[0]) * (mappedVertices[5] - mappedVertices[1]) -
                (mappedVertices[4] - mappedVertices[0]) * (mappedVertices[7] - mappedVertices[1]);

        double area3 = (mappedVertices[6] - mappedVertices[2]) * (mappedVertices[5] - mappedVertices[3]) -
                (mappedVertices[4] - mappedVertices[2]) * (mappedVertices[7] - mappedVertices[3]);
        double area4 = (mappedVertices[4] - mappedVertices[2]) * (mappedVertices[1] - mappedVertices[3]) -
                (mappedVertices[0] - mappedVertices[2]) * (mappedVertices[5] - mappedVertices[3]);
        return area1 *area2>0 &&area3*area4>0 ;
    }

    /**
     * Pivot becomes the plain average of the four saved points in content coordinates; the
     * division by 4 relies on eight floats.
     */
    public void updateCenter(){
        if(savedVertices==null) return;
        float centerX = 0;
        float centerY = 0;
        for (int i = 0; i < savedVertices.length / 2; i++) {
            centerX += savedVertices[i * 2];
            centerY += savedVertices[i * 2 + 1];
        }
        float[] center = {centerX / 4f, centerY / 4f};
        pivot=new PointF(center[0],center[1]);
    }


    /**
     * Nothing is drawn until initCanvasBitmap has produced a valid bitmap. The inherited drawing
     * shows only in mask mode, and mapped vertices are refreshed each frame before the overlay and
     * brush preview.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (vertices == null || !BitmapUtils.isValidBitmap(canvasBitmap)) return;
        if(drawMask){
            super.onDraw(canvas);
        }
        updateMappedVertices();
        drawOverlay(canvas);
        drawBrushPreview(canvas, lastX, lastY);
    }

    /**
     * Only while painting the mask with one finger. Example: paintRadius 40 and blur 0.4 give a
     * blur filter of 5 and a circle radius of 40/2 + 4 = 24; a blur of 0 drops the filter.
     */
    public void drawBrushPreview(Canvas canvas, float x, float y) {
        if (drawMask && touching && !touchEnabled) {
            float blur = eraser ? eraserBlur : paintBlur;
            circlePaint.setMaskFilter(blur == 0 ? null : new BlurMaskFilter(blur * 10 + 1, BlurMaskFilter.Blur.NORMAL));
            canvas.drawCircle(x, y, (eraser ? eraserRadius : paintRadius) / 2f + blur * 10, circlePaint);
        }
    }

    /**
     * Width and blur are divided by the base scale so the mark keeps its on-screen size once
     * mapped into content: radius 40 at scale 2 draws a 20-wide line. pendingFinish makes onStart
     * fire only on the first segment of a stroke. Both ends go into pointList and the down
     * position moves to the end point, so the next segment starts where this one stopped.
     */
    public void drawStroke(Canvas canvas, float lx1, float ly1, float lx2, float ly2) {
        if (transformHelper == null || !isFarFromTouch(lx2, ly2)) return;
        if(touching&&!touchEnabled){
            if(!pendingFinish){
                controlListener.onStart();
            }
            pendingFinish=true;
            strokePaint.setXfermode(drawBelowMode);
            strokePaint.setStrokeWidth(radius /transformHelper.getBaseScale());
            float blur = eraser ? eraserBlur : paintBlur;
            strokePaint.setMaskFilter(blur == 0 ? null : new BlurMaskFilter(Math.max(blur * 20 / transformHelper.getBaseScale() + 1,1), BlurMaskFilter.Blur.NORMAL));
            float[] data = new float[]{lx1, ly1, lx2, ly2};
            strokePaint.setStrokeWidth(radius /transformHelper.getBaseScale());
            mapToContent(data);
            canvas.drawLine(data[0], data[1], data[2], data[3], strokePaint);
            pointList.add(new PointF(data[0], data[1]));
            pointList.add(new PointF(data[2], data[3]));
            setDownPosition(lx2, ly2);
            controlListener.onStroke();
            if(listener!=null&&(drawMask||drawKeyPoint)&&pendingFinish){
                controlListener.onPressed(true,new float[]{lastX, lastY});
            }
        }
    }

    /**
     * Replaces the references only, without redrawing or notifying the listener.
     */
    public void updateStickerData(StickerBean stickerBean,float[] offsetLandmark,float[] textureCoordinates){
        this.sticker=stickerBean;
        this.textureCoordinates=textureCoordinates;
        this.offsetLandmark=offsetLandmark;
    }


    /**
     * Maps a clone so the stored content-space vertices are untouched, and keeps the edge
     * midpoints in step.
     */
    private void updateMappedVertices() {
        mappedVertices = vertices.clone();
        transformHelper.getBaseMatrix().mapPoints(mappedVertices);
        updateControlPoints();
    }

    /**
     * Each value is |a-b|/2 + min(a,b), the midpoint of a and b: for 10 and 30 that is 10 + 10 =
     * 20. In the vertex layout, the right edge pairs points 1 and 3 and the left edge points 0 and
     * 2.
     */
    private void updateControlPoints(){
        if(mappedVertices.length!=8)return;
        // top edge
        controlPoints[0]=Math.abs(mappedVertices[2]-mappedVertices[0])/2+Math.min(mappedVertices[0],mappedVertices[2]);
        controlPoints[1]=Math.abs(mappedVertices[3]-mappedVertices[1])/2+Math.min(mappedVertices[1],mappedVertices[3]);
        // right edge
        controlPoints[2]=Math.abs(mappedVertices[2]-mappedVertices[6])/2+Math.min(mappedVertices[2],mappedVertices[6]);
        controlPoints[3]=Math.abs(mappedVertices[3]-mappedVertices[7])/2+Math.min(mappedVertices[3],mappedVertices[7]);
        // bottom edge
        controlPoints[4]=Math.abs(mappedVertices[4]-mappedVertices[6])/2+Math.min(mappedVertices[4],mappedVertices[6]);
        controlPoints[5]=Math.abs(mappedVertices[5]-mappedVertices[7])/2+Math.min(mappedVertices[5],mappedVertices[7]);
        // left edge
        controlPoints[6]=Math.abs(mappedVertices[0]-mappedVertices[4])/2+Math.min(mappedVertices[0],mappedVertices[4]);
        controlPoints[7]=Math.abs(mappedVertices[1]-mappedVertices[5])/2+Math.min(mappedVertices[1],mappedVertices[5]);
    }

    /**
     * Strokes run from the down point to the latest point, and only when painting a mask or key
     * points.
     */
    @Override
    protected void drawContent() {
        if (drawMask || drawKeyPoint) {
            drawStroke(canvas, downX, downY, lastX, lastY);
        }
    }

    /**
     * Skipped while a mask stroke is under way, when unselected, or during a pinch. Clipped to the
     * mapped content bounds so handles stay inside the image. In key-point mode only key points
     * are drawn, and drawKeyPoints itself draws only when drawKeyPoint and editMode are both set.
     */
    private void drawOverlay(Canvas canvas) {
        if (drawMask && touching || !selected ||touchEnabled) return;
        RectF bounds = transformHelper.getMappedBounds();
        canvas.save();
        canvas.clipRect(bounds);
        if (!drawMask) {
            if(!drawKeyPoint){
                drawGuides(canvas);
                drawHandles(canvas);
            }
            drawKeyPoints(canvas);
        }
        canvas.restore();
    }

    /**
     * Guide lines span the quad's bounding box through its view center. The outline is drawn
     * twice: a blurred, translucent black line under a white stroke.
     */
    private void drawGuides(Canvas canvas) {
        if (guideVertical) {
            PointF c = getCenter();
            linePath.reset();
            linePath.moveTo(c.x, getMinY());
            linePath.lineTo(c.x, getMaxY());
            canvas.drawPath(linePath, dashedPaint);
        }
        if (guideHorizontal) {
            PointF c = getCenter();
            linePath.reset();
            linePath.moveTo(getMinX(), c.y);
            linePath.lineTo(getMaxX(), c.y);
            canvas.drawPath(linePath, dashedPaint);
        }
        // Draw the sticker outline
        linePath.reset();
        linePath.moveTo(mappedVertices[0], mappedVertices[1]);
        for (int i = 0; i < mappedVertices.length / 2; i++) {
            linePath.lineTo(mappedVertices[vertexOrder[i] * 2], mappedVertices[vertexOrder[i] * 2 + 1]);
        }
        linePath.close();
        canvas.drawPath(linePath, outlinePaint);
        canvas.drawPath(linePath, strokePaint2);
    }

    /**
     * The conversion x/2+0.5, 0.5-y/2 flips y and turns a landmark such as (0, 0) into (0.5, 0.5)
     * and (1, 1) into (1, 0). That unit-square point and the four mapped corners give the dot's
     * view position through GeometryUtil.intersectLines. Only the indices for the sticker's
     * customType are drawn, each as a blurred shadow under a white dot.
     */
    private void drawKeyPoints(Canvas canvas) {
        if (drawKeyPoint && editMode) {
            for (int i : FaceLandmarks.getRegionIndices(sticker.customType)) {
                float x1 = offsetLandmark[2 * i];
                float y1 = offsetLandmark[2 * i + 1];
                PointF p0=new PointF(mappedVertices[0],mappedVertices[1]);
                PointF p1=new PointF(mappedVertices[2],mappedVertices[3]);
                PointF p2=new PointF(mappedVertices[4],mappedVertices[5]);
                PointF p3=new PointF(mappedVertices[6],mappedVertices[7]);
                PointF p=GeometryUtil.intersectLines(new PointF(x1 / 2 + 0.5f, 0.5f - y1 / 2),p0 ,p1 ,p2 ,p3);

                canvas.drawCircle(p.x, p.y, ScreenUtils.dpToPx(5), shadowPaint);
                canvas.drawCircle(p.x, p.y, ScreenUtils.dpToPx(5), fillPaint);
            }
        }
    }

    /**
     * Each control is a 10 dp square centred on an edge midpoint; none are drawn when showControls
     * is false.
     */
    private void drawControlRects(Canvas canvas){
        if(!showControls)return;
        for (int i = 0; i < controlPoints.length / 2; i++) {
            handleRect.set(controlPoints[2*i]-ScreenUtils.dpToPx(5),controlPoints[2*i+1]-ScreenUtils.dpToPx(5),
                    controlPoints[2*i]+ScreenUtils.dpToPx(5),controlPoints[2*i+1]+ScreenUtils.dpToPx(5));
            canvas.drawRect(handleRect,controlPaint);
        }
    }

    /**
     * Same mapping as drawKeyPoints for a single entry; index is a position in the region index
     * array, not a landmark number.
     */
    private float[] getKeyPointAt(int index){
        int i= FaceLandmarks.getRegionIndices(sticker.customType)[index];
        float x1 = offsetLandmark[2 * i];
        float y1 = offsetLandmark[2 * i + 1];
        PointF p0=new PointF(mappedVertices[0],mappedVertices[1]);
        PointF p1=new PointF(mappedVertices[2],mappedVertices[3]);
        PointF p2=new PointF(mappedVertices[4],mappedVertices[5]);
        PointF p3=new PointF(mappedVertices[6],mappedVertices[7]);
        PointF p=GeometryUtil.intersectLines(new PointF(x1 / 2 + 0.5f, 0.5f - y1 / 2),p0 ,p1 ,p2 ,p3);
        return new float[]{p.x,p.y};
    }

    /**
     * Because && binds before ||, corner 2 is always skipped and corner 1 only in edit mode.
     * Bitmaps are picked by corner index from handleBitmaps (cancel, edit, rotate, rotate), and
     * the edge controls are drawn afterwards.
     */
    private void drawHandles(Canvas canvas) {
        for (int i = 0; i < mappedVertices.length / 2; i++) {
            if(editMode&&i==1||i==2){
                continue;
            }
            Bitmap bitmap = handleBitmaps.get(i);
            canvas.save();
            float[] handlePosition = getHandlePosition(i);
            // Draw the button
            if (!drawMask) {
                canvas.drawBitmap(bitmap, handlePosition[0] - bitmap.getWidth() / 2f, handlePosition[1] - bitmap.getHeight() / 2f, fillPaint);
            }
            canvas.restore();
        }
            drawControlRects(canvas);
    }

    /**
     * Every corner is tested, drawn or not, within half the cancel icon's width of its handle. The
     * ordinal vertexOrder[i]+1 gives DELETE for corner 0, EDIT for corner 1, TBD for corner 2 and
     * ROTATE for corner 3, so the enum's order must not change.
     */
    private TouchMode hitTestMode(MotionEvent event) {
        for (int i = 0; i < vertices.length / 2; i++) {
           float[] pos=getHandlePosition(i);
            if (GeometryUtil.distance(new PointF(event.getX(), event.getY()), new PointF(pos[0], pos[1])) < cancelIcon.getWidth() / 2f) {
                return TouchMode.values()[vertexOrder[i] + 1];
            }
        }
        return TouchMode.NONE;
    }


    /**
     * Edge controls are tested only in normal mode, within 12 dp, and return n plus the edge
     * number, where n is the region index count. Key points are tested only in key-point edit mode
     * and return their position 0 to n-1. -1 means nothing was hit.
     */
    private int hitTestHandle(MotionEvent event) {
        if(!drawMask&&!drawKeyPoint&&showControls){
            for (int i = 0; i < controlPoints.length / 2; i++) {
                if (GeometryUtil.distance(new PointF(event.getX(), event.getY()), new PointF(controlPoints[i * 2], controlPoints[i * 2+1])) < ScreenUtils.dpToPx(12)) {
                    return i + FaceLandmarks.getRegionIndices(sticker.customType).length;
                }
            }
        }

        if(drawKeyPoint&&editMode){
            int[] indices= FaceLandmarks.getRegionIndices(sticker.customType);
            for(int i=0;i<indices.length;i++){
                int index=indices[i];
                float x1 = offsetLandmark[2 * index];
                float y1 = offsetLandmark[2 * index + 1];
                PointF p0=new PointF(mappedVertices[0],mappedVertices[1]);
                PointF p1=new PointF(mappedVertices[2],mappedVertices[3]);
                PointF p2=new PointF(mappedVertices[4],mappedVertices[5]);
                PointF p3=new PointF(mappedVertices[6],mappedVertices[7]);
                PointF p=GeometryUtil.intersectLines(new PointF(x1 / 2 + 0.5f, 0.5f - y1 / 2),p0 ,p1 ,p2 ,p3);
                if (GeometryUtil.distance(new PointF(event.getX(), event.getY()), p) < ScreenUtils.dpToPx(12)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Starts at the mapped corner, pushes out by the handle offset along cornerSigns, then turns
     * that point around the corner by the running rotation. Example: top-left corner (100,100),
     * offset 42 and rotation 0 give (58,58).
     */
    private float[] getHandlePosition(int index) {
        rotateMatrix.reset();
        float x = mappedVertices[index * 2] + handleOffsetX * cornerSigns[2*index];
        float y = mappedVertices[index * 2 + 1] + handleOffsetY * cornerSigns[2*index+1];
        rotateMatrix.postRotate(rotation, mappedVertices[index * 2], mappedVertices[index * 2 + 1]);
        float[] pos = new float[]{x, y};
        rotateMatrix.mapPoints(pos);
        return pos;
    }

    /**
     * The seed of 10000 caps the result; the max getters seed with 0, so they never return a
     * negative value.
     */
    private float getMinX() {

        float minX = 10000;
        for (int i = 0; i < mappedVertices.length / 2; i++) {
            minX = Math.min(mappedVertices[i * 2], minX);
        }
        return minX;
    }

    private float getMaxX() {

        float maxX = 0;
        for (int i = 0; i < mappedVertices.length / 2; i++) {
            maxX = Math.max(mappedVertices[i * 2], maxX);
        }
        return maxX;
    }

    private float getMinY() {

        float minY = 10000;

        for (int i = 0; i < mappedVertices.length / 2; i++) {
            minY = Math.min(mappedVertices[i * 2 + 1], minY);
        }
        return minY;
    }

    private float getMaxY() {

        float maxY = 0;
        for (int i = 0; i < mappedVertices.length / 2; i++) {
            maxY = Math.max(mappedVertices[i * 2 + 1], maxY);
        }
        return maxY;
    }


    /**
     * Angle of the finger around the pivot now, minus its angle at the last event, converted from
     * radians to degrees. lastTouchX and lastTouchY advance after each move, so this is one step,
     * not a total.
     */
    private float computeRotation(PointF point) {
        float currentAngle = com.calvinia.muscle.editor.view.manualadjust.GeometryUtil.angle(point.x - pivot.x, point.y - pivot.y);
        float startPointAngle = com.calvinia.muscle.editor.view.manualadjust.GeometryUtil.angle(lastTouchX - pivot.x, lastTouchY - pivot.y);
        return (currentAngle- startPointAngle) * 180f / (float) Math.PI;
    }

    /**
     * Runs only during a body drag or pinch. If none of the four side points from getKeyPoints
     * lies inside the content bounds and the quad does not cover them, the quad is shifted so the
     * nearest point lands on the bounds. Example with left 0 and right 100: a point at x -20 gives
     * min(max(0,20),120) = 20, a move right by 20; one at 130 gives min(0,-30) = -30.
     */
    private void clampToBounds() {
        if (transformHelper == null || !transforming) return;
        Log.e("checkZoomCenterInside", "aaaaa");
        RectF bounds = transformHelper.getMappedBounds();
        List<PointF> fs = getKeyPoints();
        boolean isInside=false;
        PointF leftTop=new PointF(bounds.left,bounds.top);
        PointF rightTop=new PointF(bounds.right,bounds.top);
        PointF rightBottom=new PointF(bounds.right,bounds.bottom);
        PointF leftBottom=new PointF(bounds.left,bounds.bottom);
       for(PointF point:fs){
           if(GeometryUtil.isInsideQuad(point,leftTop,rightTop,rightBottom,leftBottom)){
               isInside=true;
               break;
           }
       }
        if (!isInside&&!coversBounds()) {
            PointF minPoint=new PointF();
            float minDistance=Integer.MAX_VALUE;
            for(PointF point:fs){
                float distance=GeometryUtil.distanceToRect(point,bounds);
                if(distance<minDistance){
                    minPoint=point;
                    minDistance=distance;
                }
            }
            float offsetX = Math.min(Math.max(0,bounds.left - minPoint.x),bounds.right-minPoint.x);
            float offsetY = Math.min(Math.max(0,bounds.top - minPoint.y),bounds.bottom-minPoint.y);

            touchMatrix.reset();
            touchMatrix.postTranslate(offsetX, offsetY);
            applyTransform();

        }
    }

    /**
     * True only when all eight comparisons hold at once, each point lying beyond the bounds on
     * both axes.
     */
    private boolean coversBounds(){
        RectF rect = transformHelper.getMappedBounds();
        float[] fs = vertices.clone();
        transformHelper.getBaseMatrix().mapPoints(fs);
       PointF lt=new PointF(fs[0],fs[1]);
       PointF rt=new PointF(fs[2],fs[3]);
       PointF lb=new PointF(fs[6],fs[7]);
       PointF rb=new PointF(fs[4],fs[5]);
        if(lt.x<rect.left&&lt.y<rect.top&&rt.x>rect.right&&rt.y<rect.top&&
                lb.x>rect.right&&lb.y>rect.bottom&&rb.x<rect.left&&rb.y>rect.bottom){
            return true;

        }
        return false;
    }

    /**
     * For a key point, the accumulated finger position goes back to unit-square coordinates
     * through mapToQuad, then to landmark range with 2x-1 and 1-2y, the inverse of the display
     * conversion; (0.5, 0.5) becomes (0, 0). Edge indices go to moveEdge, and other values do
     * nothing.
     */
    private void moveSelected(float dx, float dy) {
        int[] indices = FaceLandmarks.getRegionIndices(sticker.customType);
        if (activeIndex >= 0 && activeIndex < indices.length) {
            int index = indices[activeIndex];
            dragOffset[0] += dx;
            dragOffset[1] += dy;
            float[] result = mapToQuad(dragOffset);
            offsetLandmark[2 * index] = 2 * result[0] - 1;
            offsetLandmark[2 * index + 1] = 1 - 2 * result[1];
        } else if(activeIndex>=indices.length&&activeIndex<indices.length+controlPoints.length){
            moveEdge(indices.length,dx,dy);
        }

    }

    /**
     * Moves the two vertices of one edge along one axis: top and bottom edges in y, right and left
     * in x. View deltas are divided by the base scale to become content deltas, so a 10 px drag at
     * scale 2 moves the edge 5 units.
     */
    private void moveEdge(int index, float dx, float dy) {
        if(activeIndex == index) {
            vertices[1] += dy / transformHelper.getBaseScale();
            vertices[3] += dy / transformHelper.getBaseScale();
        }
        if(activeIndex == index+1) {
            vertices[2] += dx / transformHelper.getBaseScale();
            vertices[6] += dx / transformHelper.getBaseScale();
        }
        if(activeIndex ==index+2) {
            vertices[5] += dy / transformHelper.getBaseScale();
            vertices[7] += dy / transformHelper.getBaseScale();
        }
        if(activeIndex ==index+3) {
            vertices[0] += dx / transformHelper.getBaseScale();
            vertices[4] += dx / transformHelper.getBaseScale();
        }
    }

    /**
     * Passes the view point and the four mapped corners to GeometryUtil.intersectQuads;
     * moveSelected treats the result as unit-square coordinates.
     */
    private float[] mapToQuad(float[] original) {
        PointF leftTop=new PointF(mappedVertices[0],mappedVertices[1]);
        PointF rightTop=new PointF(mappedVertices[2],mappedVertices[3]);
        PointF leftBottom=new PointF(mappedVertices[4],mappedVertices[5]);
        PointF rightBottom=new PointF(mappedVertices[6],mappedVertices[7]);
        PointF p=GeometryUtil.intersectQuads(new PointF(original[0],original[1]),leftTop
                ,leftBottom,rightTop ,rightBottom);
        return new float[]{p.x,p.y};
    }


    /**
     * The angle is ((rotateY+1)/2 + 0.5) x 90 degrees. rotateY 0 gives 90 degrees, where sin is 1
     * and cos is near 0, so points stay almost unchanged. rotateY -1 gives 45 degrees, pulling x
     * toward the pivot by sin 45 = 0.71 and shifting y by dx*dy*cos/2000, which grows with
     * distance from the pivot.
     */
    private void applyRotationY(float[] v) {
        float angleRad = (float) (((rotateY + 1f) / 2f + 0.5) * 90.0 / 180.0 * Math.PI);

        // 绕 Y 轴旋转（处理一次）
        for (int i = 0; i < v.length / 2; i++) {
            int idx = i * 2;
            float x = v[idx];
            float y = v[idx + 1];

            float dx = x - pivot.x;
            float dy = y - pivot.y;

            v[idx] = (float) (pivot.x + dx * Math.sin(angleRad));
            v[idx + 1] = (float) (y + dx * dy * Math.cos(angleRad) / 2000.0);
        }
    }

    /**
     * Same as the Y tilt with the axes swapped: y is pulled toward the pivot by sin and x gets the
     * dx*dy term.
     */
    private void applyRotationX(float[] v) {
        float angleRad = (float) (((rotateX + 1f) / 2f + 0.5) * 90.0 / 180.0 * Math.PI);
        for (int i = 0; i < v.length / 2; i++) {
            int idx = i * 2;
            float x = v[idx];
            float y = v[idx + 1];
            float dx = x - pivot.x;
            float dy = y - pivot.y;
            v[idx] = (float) (x + dx * dy * Math.cos(angleRad) / 2000.0);
            v[idx + 1] = (float) (pivot.y + dy * Math.sin(angleRad));
        }
    }

    /**
     * The stored value sizes the brush preview; drawStroke uses the inherited radius instead.
     */
    public void setPaintRadius(float radius){
        this.paintRadius=radius;
        setRadius(radius);
    }

    public void setEraserRadius(float radius){
        this.eraserRadius=radius;
        setRadius(radius);
    }

    public void setPaintBlur(float blur){
        this.paintBlur=blur;
    }

    public void setEraserBlur(float blur){
        this.eraserBlur=blur;
    }

    /**
     * Starts from initialVertices each time and applies the Y tilt, then the X tilt;
     * updatePerspective undoes them in the reverse order.
     */
    public void applyRotations() {
        if(vertices==null||pivot==null)return;
               float[] rotated =initialVertices .clone();
              applyRotationY(rotated);
              applyRotationX(rotated);
              vertices = rotated.clone();
              updateMappedVertices();
    }



    /**
     * Rebuilds a flat quad from the new rect after 50 ms; the rotation and tilt values are kept.
     */
    public void resetWithBounds(float[] offsetLandmark, float[] textureCoordinates, RectF rect, float offsetX, float offsetY) {
        this.offsetLandmark = offsetLandmark;
        this.textureCoordinates=textureCoordinates;
        this.offsetX=offsetX;
        this.offsetY=offsetY;
        this.boxWidth=(int) rect.width();
        this.boxHeight=(int) rect.height();
        postDelayed(() -> {
            initMatrices();
            initVertices();
            listener.onReloaded(this);
        },50);
    }

    /**
     * onReplaced fires at once and a saving onChanged 50 ms later.
     */
    public void replaceSticker(StickerBean stickerBean) {
        this.sticker=stickerBean;
        if (listener != null) {
            listener.onReplaced(this);
            postDelayed(() -> listener.onChanged(true, true), 50L);
        }
    }

    /**
     * Order matters: updatePerspective must run after the vertices are set, so it rebuilds
     * initialVertices for the stored tilt, and updateCenter reads savedVertices, so it comes after
     * that copy. Landmark and texture arrays are copied only when present.
     */
    public void restoreState(RoundStickerInfo.StickerItemInfo info){
        this.blend=info.blend;
        this.brighten=info.brighten;
        this.contrast=info.contrast;
        this.rotateY=info.rotateY;
        this.rotateX=info.rotateX;
        this.rotation=info.angle;
        this.vertices=info.verts.clone();
        updatePerspective();
        this.savedVertices=vertices.clone();
        this.controls=info.controls.clone();
        updateCenter();
        this.verticalFlip=info.verticalFlip;
        this.horizontalFlip=info.horizontalFlip;
        if (info.textureCoordinates != null) {
            this.textureCoordinates=Arrays.copyOf(info.textureCoordinates, info.textureCoordinates.length);
        }
        if (info.offsetLandmark != null) {
            this.offsetLandmark=Arrays.copyOf(info.offsetLandmark, info.offsetLandmark.length);
        }
        invalidate();
    }

    /**
     * Snapshot for saving: the constructor's 0 is replaced by stickerId, and arrays are cloned so
     * later edits leave it alone. matrixValues is computed from the vertices, the view size and
     * the scaled content size.
     */
    public RoundStickerInfo.StickerItemInfo getStickerItemInfo() {
        RoundStickerInfo.StickerItemInfo info = new RoundStickerInfo.StickerItemInfo(0);
        info.id=this.stickerId;
        info.blend = this.blend;
        info.brighten = this.brighten;
        info.contrast = this.contrast;
        info.rotateY = this.rotateY;
        info.rotateX = this.rotateX;
        info.verts = this.vertices.clone();
        info.matrixValues = GeometryUtil.computeWarpMatrix(this.vertices.clone(),getWidth(),getHeight(), transformHelper.getScaledWidth(),transformHelper.getScaledHeight());
        info.stickerBean = this.sticker.instanceCopy();
        info.angle = this.rotation;
        info.drawMask = this.drawMask;
        info.maskFilePath = this.maskPath;
        info.verticalFlip = this.verticalFlip;
        info.horizontalFlip = this.horizontalFlip;
        info.eraser = this.eraser;
        info.controls=controls.clone();
        if (this.textureCoordinates != null) {
            info.textureCoordinates = Arrays.copyOf(this.textureCoordinates, this.textureCoordinates.length);
        }
        if (this.offsetLandmark != null) {
            info.offsetLandmark = Arrays.copyOf(this.offsetLandmark, this.offsetLandmark.length);
        }
        return info;
    }

    /**
     * Returns false before initPaints has created the region. Otherwise the region is rebuilt
     * first so the test uses the latest vertices; touch coordinates are truncated to int.
     */
    public boolean containsPoint(MotionEvent event) {
        if (hitRegion == null) return false;
        updateHitRegion();
        return hitRegion.contains((int) event.getX(), (int) event.getY());
    }


    public boolean isEditing() {
        return transforming ||touchMode!=TouchMode.NONE||activeIndex>=0;
    }

    /**
     * A body drag starts only inside the quad, and only when no corner or handle was hit on this
     * touch.
     */
    public boolean canStartDrag(MotionEvent event){
        updateHitRegion();
        return hitRegion.contains((int) event.getX(), (int) event.getY())&& activeIndex<0&&touchMode==TouchMode.NONE;
    }

    /**
     * The path follows vertexOrder; passing the full-view region as the clip limits the result to
     * the view's area.
     */
    private void updateHitRegion() {
        updateMappedVertices();
        hitRegion.setEmpty();
        clipPath.reset();
        clipPath.moveTo(mappedVertices[0], mappedVertices[1]);
        for (int i = 0; i < mappedVertices.length / 2; i++) {
            clipPath.lineTo(mappedVertices[vertexOrder[i] * 2], mappedVertices[vertexOrder[i] * 2 + 1]);
        }
        clipPath.close();
        hitRegion.set(0, 0, getWidth(), getHeight());
        hitRegion.setPath(clipPath, hitRegion);
    }

    /**
     * Only turns an ongoing body drag into a pinch. resetTouchState clears transforming, so it is
     * set again afterwards. touchEnabled makes onTouchMove ignore single-finger moves and hides
     * the overlay until the fingers lift. In mask or key-point mode the second pointer goes to the
     * inherited handler instead.
     */
    public void onSecondPointerDown(MotionEvent e) {
        if(!initialized)return;
        if (drawMask||drawKeyPoint) {
             super.onPointerDown(e);
        }else{
            if(selected &&transforming){
                resetTouchState();
                transforming = true; // 重新开始后启用缩放/移动
                touchEnabled=true;
                PointF center1=new PointF(e.getX(0), e.getY(0));
                PointF center2=new PointF(e.getX(1), e.getY(1));
                startDistance = GeometryUtil.distance(center1,center2);
                pivot = new PointF((center1.x + center2.x) / 2f,(center1.y + center2.y) / 2f);
                startAngle = GeometryUtil.angleDegrees(center1,center2);
            }
        }
    }

    private void resetTouchState() {
        touchMode = TouchMode.NONE;
        activeIndex = -1;
        transforming=false;
    }

    /**
     * Corners are tested first, then edge and key-point handles only if no corner was hit, then
     * the body. The return value tells the caller whether this sticker took the touch. In edit
     * mode a selected sticker keeps it even when nothing is hit; otherwise selected is recomputed
     * from what was hit. In mask mode only the inherited handler runs.
     */
    public boolean onTouchDown(MotionEvent event) {
        if(!initialized)return selected;
        if (drawMask) {
            super.onTouchDown2(event);
            return selected;
        }
        if (drawKeyPoint) {
            super.onTouchDown2(event);
        }
        updateMappedVertices();
        savedVertices = vertices.clone();
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        pivot = getCenter();
        startDistance = GeometryUtil.distance(new PointF(event.getX(), event.getY()),pivot);
        touchMode = hitTestMode(event);
        if(touchMode==TouchMode.NONE) {
            int size=FaceLandmarks.getRegionIndices(sticker.customType).length;
            activeIndex = hitTestHandle(event);
            // dragOffset is seeded only for key points, not for edge controls.
            if(activeIndex>=0&&activeIndex<size)dragOffset=getKeyPointAt(activeIndex);
        }
        transforming=canStartDrag(event);
        if(drawKeyPoint){
            transforming=false;
        }
        if(editMode&&selected){
            return true;
        }
        selected=transforming||touchMode!=TouchMode.NONE||activeIndex>=0;
        return selected;

    }

    /**
     * Each event is compared with the previous one. With the fingers 100 px apart and now 120,
     * scale is 1.2 about the new midpoint; the quad then moves by the midpoint's shift and turns
     * by the change in finger angle. The baselines are updated afterwards so the next event is
     * relative again.
     */
    public void onPinchMove(MotionEvent e) {
        if(!initialized)return;
        if(transforming){
            touchMatrix.reset();
            PointF p1=new PointF(e.getX(0), e.getY(0));
            PointF p2=new PointF(e.getX(1), e.getY(1));
            float newDist = GeometryUtil.distance(p1,p2);
            PointF newPivot = new PointF((p1.x + p2.x) / 2f,(p1.y + p2.y) / 2f);
            float[] ps=new float[]{newPivot.x,newPivot.y};
            transformHelper.getInverseBaseMatrix().mapPoints(ps);
            float scale = newDist / startDistance;// 获取缩放
            touchMatrix.postScale(scale, scale, newPivot.x, newPivot.y);
            float dx = newPivot.x - pivot.x;
            float dy = newPivot.y - pivot.y;
            touchMatrix.postTranslate(dx, dy);
            float newAngle = GeometryUtil.angleDegrees(p1,p2);
            float deltaAngle = newAngle - startAngle;
            rotation+= deltaAngle;
            touchMatrix.postRotate(deltaAngle, newPivot.x, newPivot.y);
            startDistance = newDist;
            pivot = newPivot;
            startAngle = newAngle;
            applyTransform();
            clampToBounds();
            invalidate();
            if(listener != null) listener.onChanged(false, false);
        }

    }

    /**
     * Vertices live in content space but touchMatrix works in view space, so the points go to the
     * view, through touchMatrix, and back. initialVertices are then rebuilt so later tilt changes
     * start from the moved quad.
     */
    private void applyTransform() {
        float[] ps = vertices.clone();
        transformHelper.getBaseMatrix().mapPoints(ps);
        touchMatrix.mapPoints(ps);
        transformHelper.getInverseBaseMatrix().mapPoints(ps);
        vertices= ps.clone();
        updatePerspective();
    }

    // 由当前顶点反算出未做透视旋转的初始顶点
    public void updatePerspective(){
        if (vertices == null) return;
        float centerX = 0;
        float centerY = 0;
        for (int i = 0; i < vertices.length / 2; i++) {
            centerX += vertices[i * 2];
            centerY += vertices[i * 2 + 1];
        }
        PointF center = new PointF(centerX / 4f, centerY / 4f);

        float[] rotated = vertices.clone();
         // 反算绕 X 轴的旋转
            float angleRad = (float) (((rotateX + 1f) / 2f + 0.5) * 90.0 / 180.0 * Math.PI);
            // Undoes the X tilt first, since applyRotations applied it last. y is recovered by
            // dividing its distance from the center by sin. x then solves x' = x + (x-cx)(y-cy)k
            // for x, written with both sides divided by k; at 90 degrees k is near zero and x
            // comes back almost unchanged.
            for (int i = 0; i < rotated.length / 2; i++) {
                int idx = i * 2;
                float x = rotated[idx];
                float y = rotated[idx + 1];
                float k = (float) Math.cos(angleRad) / 2000f;
                float newY = (float) ((y - center.y) / Math.sin(angleRad) + center.y);
                rotated[idx + 1] = newY;
                rotated[idx] = (x / k + newY * center.x - center.x * center.y) / (1f / k + newY - center.y);
            }

        // 反算绕 Y 轴的旋转
        float angleRad2 = (float) (((rotateY + 1f) / 2f + 0.5) * 90.0 / 180.0 * Math.PI);
        // Then undoes the Y tilt the same way, with the axes swapped.
        for (int i = 0; i < rotated.length / 2; i++) {
            int idx = i * 2;
            float x = rotated[idx];
            float y = rotated[idx + 1];
            float newX = (float) ((x - center.x) / Math.sin(angleRad2) + center.x);
            rotated[idx] = newX;
            float k = (float) Math.cos(angleRad2) / 2000f;
            rotated[idx + 1] = (y / k + newX * center.y - center.y * center.x) / (1f / k + newX - center.x);
        }
        initialVertices =rotated.clone();
    }

    /**
     * touchMode is acted on before resetTouchState clears it. The bounds check runs before
     * savedVertices is overwritten, because it restores from the copy taken at touch down. A
     * saving onChanged follows, except in mask mode.
     */
    public boolean onPointerUp2(MotionEvent event) {
        if(!initialized)return selected;
        if (drawMask||drawKeyPoint) {
            super.onTouchUp2(event);
        }
        dispatchTouchMode();
        revertIfOutOfBounds();
        resetTouchState();
        touchEnabled=false;
        savedVertices = vertices.clone();
        transforming = false; // 结束位移和缩放状态
        if(listener!=null&&!drawMask) listener.onChanged(true, true);
         invalidate();
         return selected;
    }

    /**
     * Runs only after edge or key-point drags. If the quad's view center left the content bounds,
     * or the quad folded or became concave, the vertices return to their touch-down state.
     */
    private void revertIfOutOfBounds() {
        if (transformHelper == null || activeIndex < 0) return;
        RectF bounds = transformHelper.getMappedBounds();
        PointF center = getCenter();
        if (center.x < bounds.left || center.x > bounds.right || center.y < bounds.top || center.y > bounds.bottom|| !isValidQuad()) {
            vertices = (float[]) savedVertices.clone();
            invalidate();
        }
    }

    /**
     * DELETE and EDIT act on release; ROTATE and TBD do nothing here.
     */
    private void dispatchTouchMode() {
        if (touchMode == null) return;
        switch (touchMode) {
            case DELETE: notifyDelete(); break;
            case EDIT: performEdit(); break;
            default: break;
        }
    }

    /**
     * Average of the four vertices, mapped into view coordinates.
     */
    private PointF getCenter() {
        float centerX = 0;
        float centerY = 0;
        for (int i = 0; i < vertices.length / 2; i++) {
            centerX += vertices[i * 2];
            centerY += vertices[i * 2 + 1];
        }
        float [] center= new float[]{centerX / 4, centerY / 4};
        transformHelper.getBaseMatrix().mapPoints(center);
        return new PointF(center[0], center[1]);
    }


    /**
     * While a pinch is active touchEnabled is set and single-finger moves are ignored. lastTouchX
     * and lastTouchY are updated only after applyGesture, because computeRotation measures from
     * them.
     */
    public void onTouchMove(MotionEvent event) {
        if (touchEnabled || !initialized) return;
        if (drawMask) {
            super.onTouchMove(event);
            return;
        }
        if (drawKeyPoint) {
            super.onTouchMove(event);
        }
        float dx = event.getX() - lastTouchX;
        float dy = event.getY() - lastTouchY;
        moveSelected(dx, dy);
        applyGesture(event, dx, dy);
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        clampToBounds();
        invalidate();
        if(listener != null) listener.onChanged(false, false);
    }

    /**
     * A body drag translates by the finger delta. The rotate handle both scales and turns about
     * the pivot: a distance growing from 100 to 110 scales by 1.1, and startDistance is then
     * updated so the next step is relative. rotation accumulates each turn.
     */
    private void applyGesture(MotionEvent event, float dx, float dy) {
        if (transforming) {
            touchMatrix.reset();
            touchMatrix.postTranslate(dx, dy);
        }
        if (touchMode == TouchMode.ROTATE) {
            touchMatrix.reset();
            float[] p=new float[]{pivot.x,pivot.y};
            transformHelper.getInverseBaseMatrix().mapPoints(p);
            float newDistance = GeometryUtil.distance(new PointF(event.getX(), event.getY()),pivot);
            float value=newDistance / startDistance;
            startDistance = newDistance;
            touchMatrix.postScale(value, value, pivot.x, pivot.y);
            float newRotation = computeRotation(new PointF(event.getX(), event.getY()));
            rotation += newRotation;
            touchMatrix.postRotate(newRotation, pivot.x, pivot.y);
            rotateMatrix.postRotate(newRotation, pivot.x, pivot.y);
        }
        if (transforming||touchMode == TouchMode.ROTATE) {
            applyTransform();
        }
    }

    public void performEdit() {
        if (listener != null) {
            listener.onEdit(this);
        }
    }

    private void notifyDelete() {
        if (listener != null) {
            listener.onDelete(this);
        }
    }

    /**
     * XOR with true toggles the flag; onChanged reports a save without a touch up.
     */
    public void flipHorizontal() {
        horizontalFlip ^= true;
        if (listener != null) {
            listener.onChanged(true, false);
        }
    }

    public void flipVertical() {
        verticalFlip ^= true;
        if (listener != null) {
            listener.onChanged(true, false);
        }
    }

    @Override
    public int getId() {
        return stickerId;
    }

    /**
     * Four view-space points at 20% and 80% along two opposite sides, from point 0 to point 3 and
     * from point 1 to point 2. Example: a side from (0,0) to (0,100) yields (0,20) and (0,80).
     */
    public List<PointF> getKeyPoints() {
        float[] fs = vertices.clone();
        transformHelper.getBaseMatrix().mapPoints(fs);
        PointF lt = new PointF(fs[0], fs[1]);
        PointF rt=new PointF(fs[2], fs[3]);
        PointF lb=new PointF(fs[6], fs[7]);
        PointF rb=new PointF(fs[4], fs[5]);
        PointF a1=new PointF((lb.x - lt.x) * 0.2f + lt.x, (lb.y - lt.y) * 0.2f + lt.y);
        PointF a2 = new PointF((rb.x - rt.x) * 0.2f + rt.x, (rb.y - rt.y) * 0.2f + rt.y);
        PointF a3 = new PointF((lb.x - lt.x) * 0.8f + lt.x, (lb.y - lt.y) * 0.8f + lt.y);
        PointF a4 = new PointF((rb.x - rt.x) * 0.8f + rt.x, (rb.y - rt.y) * 0.8f + rt.y);
        return Arrays.asList(a1,a2,a3,a4);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
         invalidate();
    }

    public void setDrawMask(boolean drawMask) {
        this.drawMask = drawMask;
         invalidate();
    }


    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
         invalidate();
    }

    public void setDrawKeyPoint(boolean drawKeyPoint) {
        this.drawKeyPoint = drawKeyPoint;
         invalidate();
    }

    /**
     * Four handle bitmaps indexed by corner: cancel, edit, rotate, rotate. The handle offset
     * becomes 0.7 of the cancel icon's width, for example 42 px for a 60 px icon, replacing the 15
     * dp default.
     */
    @Override
    public void initCanvasBitmap() {
        super.initCanvasBitmap();
        cancelIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.edit_icon_manual_cancel);
        Bitmap bitmap3 = BitmapFactory.decodeResource(this.getResources(), R.drawable.edit_icon_manual_rotate);
        Bitmap bitmap4 = BitmapFactory.decodeResource(this.getResources(), R.drawable.edit_icon_manual_rotate);
        Bitmap bitmap5 = BitmapFactory.decodeResource(this.getResources(), R.drawable.edit_icon_manual_edit);
        handleBitmaps = Arrays.asList(cancelIcon,bitmap5,bitmap3,bitmap4);
       handleOffsetX = handleOffsetY=1*cancelIcon.getWidth()*0.7f;
    }

    /**
     * The cancel icon is one of handleBitmaps, so it is recycled here too; initCanvasBitmap has to
     * run again before hitTestMode or drawHandles use it.
     */
    @Override
    public void releaseCanvasBitmap() {
        super.releaseCanvasBitmap();
        if (handleBitmaps != null && !handleBitmaps.isEmpty()) {
            for (Bitmap bitmap : handleBitmaps) {
                BitmapUtils.recycleBitmap(bitmap);
            }
        }

        if (maskInfos != null) {
            maskInfos.clear();
        }
    }


    /**
     * Re-applies both tilts from initialVertices at once.
     */
    public void setRotateX(float rotateX) {
        this.rotateX = rotateX;
        applyRotations();

    }

    public void setRotateY(float rotateY) {
        this.rotateY = rotateY;
        applyRotations();

    }

    /**
     * onMaskChanged is an empty hook for subclasses to react to the new list.
     */
    public void setMaskInfoBeanList(List<MaskDrawInfo> list) {
        this.maskInfos = list;
        onMaskChanged();
         invalidate();
    }

    protected void onMaskChanged(){

    }

    public void setOnStickerListener(StickerListener listener) {
        this.listener = listener;
    }


    /**
     * The order is relied on: hitTestMode picks values by ordinal, with NONE at 0.
     */
    private enum TouchMode {
        NONE,
        DELETE,
        EDIT,
        ROTATE,
        TBD

    }
}
