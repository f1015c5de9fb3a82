/*
 * Draws a detection window over an image area as two nine-patch frame pieces, one at its top and
 * one at its bottom, and lets the user drag it with one finger or resize it with two. setBounds
 * must come first: it stores the area, centers the window and calls updateRects. Every later drag
 * and pinch calls updateRects too, which sizes the window from the area, the zoom and a fixed
 * width-to-height ratio, clamps it inside the area and lays out both pieces. onTouchEvent sends a
 * touch to the detect button, to the superclass when it lands on one of the inherited targets, or
 * to the window's own gesture handling. getDetectRect and getFormatIdentifyRect read the window
 * back relative to the area, in pixels and as fractions.
 */
package com.calvinia.muscle.editor.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.TextView;

import com.calvinia.muscle.editor.cn.R;

/**
 * 人脸、身体检测模式下显示的上下矩形
 */
public class DetectFrameView extends HighlightOverlay {

    private final PointF center = new PointF(0f, 0f); // 两个矩形中心的坐标
    private final RectF upperRect = new RectF(); // 上方矩形
    private final RectF lowerRect = new RectF(); // 下方矩形
    /**
     * Width-to-height ratio of the whole window, set by loadFrames: 1 for faces, 0.7 for bodies.
     */
    private float baseScale = 1f;
    /**
     * Multiplier on the base window size; onZoom keeps it at 0.1 or more, and updateRects lowers
     * it when the window would outgrow the bounds.
     */
    private float zoom = 1f; // 原尺寸

    /**
     * Width over height of the upper frame bitmap, used to give each frame piece its height from
     * the window width; it is 0.5 until loadFrames replaces it.
     */
    private float frameRatio = 0.5f;
    private NinePatch upperFrame;
    private NinePatch lowerFrame;

    /**
     * Image area that the window is kept inside; null until setBounds, and updateRects and both
     * getters dereference it.
     */
    private RectF bounds;

    private TextView detectButton;
    private TextView tipView;

    /**
     * Set only when ACTION_DOWN lands inside the window; moves of any other gesture are ignored.
     */
    private boolean touchingDetect;
    /**
     * A second finger switches the gesture to pinching, because POINTER_DOWN clears dragging and
     * sets pinching. After that, a single remaining finger no longer drags until the next
     * ACTION_DOWN clears both flags.
     */
    private boolean dragging;
    private boolean pinching;

    /**
     * Pointer position at the previous drag step, so each move shifts the window by the delta
     * only.
     */
    private float lastX;
    private float lastY;

    public DetectFrameView(Activity activity, boolean face) {
        super(activity, R.layout.view_image_detect_control);
        init(face);
    }

    private boolean isInDetectButton(float x, float y) {
        return detectButton.getLeft() <= x &&
                detectButton.getRight() >= x &&
                detectButton.getTop() <= y &&
                detectButton.getBottom() >= y;
    }

    /**
     * Hit test over the full window: horizontally the upper rectangle's span, vertically from the
     * upper rectangle's top down to the lower rectangle's bottom, so the gap between the two
     * pieces also counts.
     */
    private boolean isInUpperRect(float x, float y) {
        return upperRect.left <= x && upperRect.right >= x &&
                upperRect.top <= y && lowerRect.bottom >= y;
    }

    /**
     * True when the point hits any of the superclass's targets; onTouchEvent then leaves the down
     * to the superclass.
     */
    private boolean isInAnyHandle(float x, float y) {
        for (HighlightTarget target : targets) {
            if (hitTarget(target, x, y)) {
                return true;
            }
        }
        return false;
    }

    // 用户拖动，移动中点坐标
    private void onDrag(MotionEvent event) {
        float dx = event.getX() - lastX;
        float dy = event.getY() - lastY;
        // The raw shift can push the center past an edge. Without resyncing it to the clamped
        // window below, the window would stay pinned until the finger came back just as far.
        center.set(center.x + dx, center.y + dy);
        // 更新上下矩形窗口的位置和缩放
        updateRects();
        // 中点同步为限制在边界内后的窗口中心
        center.set(upperRect.centerX(), (upperRect.top + lowerRect.bottom) * 0.5f);

        lastX = event.getX();
        lastY = event.getY();
    }

    /**
     * Recycles each frame bitmap that is still live and drops its NinePatch; onDraw checks for
     * null or recycled bitmaps, so nothing is drawn afterwards.
     */
    private void recycleFrames() {
        if (upperFrame != null && upperFrame.getBitmap() != null && !upperFrame.getBitmap().isRecycled()) {
            upperFrame.getBitmap().recycle();
            upperFrame = null;
        }

        if (lowerFrame != null && lowerFrame.getBitmap() != null && !lowerFrame.getBitmap().isRecycled()) {
            lowerFrame.getBitmap().recycle();
            lowerFrame = null;
        }
    }

    private final PointF firstPoint = new PointF();

    private final PointF secondPoint = new PointF();
    /**
     * Finger distance at the previous pinch step; ACTION_POINTER_DOWN sets it, and that must
     * happen before onZoom runs.
     */
    private float lastSpan;

    // 用户缩放，调整检测窗口的大小
    private void onZoom(MotionEvent event) {
        firstPoint.set(event.getX(), event.getY());
        secondPoint.set(event.getX(1), event.getY(1));
        float spread = distance(firstPoint, secondPoint);
        // Adds the relative change in finger distance: going from 200 px to 220 px apart raises
        // zoom by 0.1, e.g. from 1.0 to 1.1.
        zoom += spread / lastSpan - 1.0f;
        if (zoom < 0.1f) {
            zoom = 0.1f;
        }
        lastSpan = spread;
        // 更新窗口的位置和缩放
        updateRects();
    }

    private DetectFrameView loadFrames(boolean face) {
        if (face) {
            Bitmap up = BitmapFactory.decodeResource(getResources(), R.drawable.face_frame_up_np);
            Bitmap down = BitmapFactory.decodeResource(getResources(), R.drawable.face_frame_down_np);

            // The chunk read from the decoded bitmap supplies the stretch regions, so the piece
            // stretches only where its image marks it.
            upperFrame = new NinePatch(up, up.getNinePatchChunk(), null);
            lowerFrame = new NinePatch(down, down.getNinePatchChunk(), null);
            // The ratio comes from the upper bitmap only, and the lower piece is laid out with the
            // same ratio.
            frameRatio = up.getWidth() / (float) up.getHeight();

            baseScale = 1f;
        } else {
            Bitmap up = BitmapFactory.decodeResource(getResources(), R.drawable.body_frame_up_np);
            Bitmap down = BitmapFactory.decodeResource(getResources(), R.drawable.body_frame_down_np);

            upperFrame = new NinePatch(up, up.getNinePatchChunk(), null);
            lowerFrame = new NinePatch(down, down.getNinePatchChunk(), null);
            frameRatio = up.getWidth() / (float) up.getHeight();

            baseScale = 0.7f;
        }

        return this;
    }

    /**
     * Rebuilds both frame rectangles from bounds, zoom, baseScale and center, and may lower zoom;
     * bounds must already be set.
     */
    private void updateRects() {
        // 检测窗口的宽高
        float w0, h0;
        // 设置检测窗口大小、长宽比
        if ((bounds.width() * 1.0f / bounds.height()) > baseScale) {
            // 以高度为准
            h0 = bounds.height() * 0.40f;
            // E.g. a 1000×800 area is wider than baseScale 1, so the base window is 320×320; with
            // baseScale 0.7 it would be 224×320.
            w0 = h0 * baseScale;
        } else {
            // 以宽度为准
            w0 = bounds.width() * 0.40f;
            h0 = w0 / baseScale;
        }

        // 根据缩放取得变换后的宽高
        float w1 = w0 * zoom;
        float h1 = h0 * zoom;

        // 限定检测窗口的放大
        if (w1 > bounds.width()) {
            w1 = bounds.width();
            h1 = w1 / baseScale;
            // Writing zoom back means later pinches start from the limit rather than from a value
            // the window cannot show.
            zoom = w1 / w0;
        } else if (h1 > bounds.height()){
            h1 = bounds.height();
            w1 = h1 * baseScale;
            // E.g. a 320×320 base at zoom 3 would be 960 tall in an 800-tall area, so h1 becomes
            // 800, w1 800 and zoom 2.5.
            zoom = h1 / h0;
        }

        // 算得变换后的矩形范围
        float editorRectLeft = center.x - w1 * 0.5f;
        float editorRectRight = editorRectLeft + w1;
        float editorRectTop = center.y - h1 * 0.5f;
        float editorRectBottom = editorRectTop + h1;

        // 限制在边界内
        if (editorRectLeft < bounds.left) {
            // Shifts the window back inside while keeping its size.
            editorRectLeft = bounds.left;
            editorRectRight = editorRectLeft + w1;
        } else if (editorRectRight > bounds.right) {
            editorRectRight = bounds.right;
            editorRectLeft = editorRectRight - w1;
        }
        if (editorRectTop < bounds.top) {
            editorRectTop = bounds.top;
            editorRectBottom = editorRectTop + h1;
        } else if (editorRectBottom > bounds.bottom) {
            editorRectBottom = bounds.bottom;
            editorRectTop = editorRectBottom - h1;
        }

        // 算得上下矩形窗口坐标位置
        upperRect.set(
                editorRectLeft,
                editorRectTop,
                editorRectRight,
                editorRectTop + w1 / frameRatio);
        // The lower piece has the same size as the upper one, width w1 and height w1 / frameRatio,
        // but is anchored at the window bottom; e.g. w1 320 with frameRatio 2 gives two 160-tall
        // pieces.
        lowerRect.set(
                editorRectLeft,
                editorRectBottom - w1 / frameRatio,
                editorRectRight,
                editorRectBottom);
    }

    /**
     * A down inside the window starts a gesture, one-finger moves drag and two-finger moves pinch.
     * ACTION_UP is not handled; the next ACTION_DOWN resets the flags.
     */
    private void handleTouch2(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (!isInUpperRect(event.getX(), event.getY())) {
                    touchingDetect = false;
                    // Returns before invalidate, so a touch outside the window causes no redraw.
                    return;
                }
                firstPoint.set(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                pinching = false;
                dragging = false;
                touchingDetect = true;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                firstPoint.set(event.getX(), event.getY());
                secondPoint.set(event.getX(1), event.getY(1));
                // Seeds lastSpan so the first onZoom compares against the spread at the moment the
                // second finger landed.
                lastSpan = distance(firstPoint, secondPoint);
                dragging = false;
                pinching = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!touchingDetect) {
                    return;
                }
                // Three or more pointers match neither branch, so the window stays put.
                if (event.getPointerCount() == 1 && !pinching) {
                    dragging = true;
                    onDrag(event);
                } else if (event.getPointerCount() == 2 && !dragging) {
                    pinching = true;
                    onZoom(event);
                }
                break;
            }
        }
        invalidate();
    }

    private float distance(PointF p0, PointF p1) {
        float x = p0.x - p1.x;
        float y = p0.y - p1.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    private void init(boolean face) {
        detectButton = findViewById(R.id.tvBtnDetect);
        tipView = findViewById(R.id.tvDetectTip);
        loadFrames(face);

        // 消费滑动事件
        setClickable(true);
    }

    /**
     * Must run before the view draws or handles touch. It keeps the caller's RectF itself,
     * recenters the window in it and lays out the frames at the current zoom.
     */
    public DetectFrameView setBounds(RectF bounds) {
        this.bounds = bounds;
        this.center.set(bounds.left + bounds.width() * 0.5f, bounds.top + bounds.height() * 0.5f);
        updateRects();
        return this;
    }

    public DetectFrameView setTipText(String text) {
        tipView.setText(text);
        return this;
    }

    // 返回检测窗口矩形框在图片上的位置
    public Rect getDetectRect() {
        // 检测窗坐标矩形坐标
        int detectLeft = (int) Math.max(0, upperRect.left - bounds.left);
        int detectTop = (int) Math.max(0, upperRect.top - bounds.top);
        int detectRight = (int) Math.min(getWidth(), detectLeft + upperRect.width());
        // Height is the two pieces' heights added together, capped at the view height.
        int detectBottom = Math.min(getHeight(), (int) (detectTop + (upperRect.height() + lowerRect.height())));
        return new Rect(detectLeft,detectTop, detectRight,detectBottom);
    }

    // 返回检测窗口矩形框在图片上的位置所占比例坐标
    public RectF getFormatIdentifyRect() {
        Rect detectRect = getDetectRect();
        // 宽度、高度所占比例
        float wScale = detectRect.width() / bounds.width();
        float hScale = detectRect.height() / bounds.height();
        // 左上坐标所占比例
        float leftScale = detectRect.left / bounds.width();
        float topScale = detectRect.top / bounds.height();
        return new RectF(leftScale, topScale, leftScale + wScale, topScale + hScale);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frames are recycled when the view leaves the window and are not reloaded, so a
        // reattached view draws no frames.
        recycleFrames();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing until setBounds has run, and whenever the frame bitmaps are gone.
        if (bounds == null || upperFrame == null || upperFrame.getBitmap() == null || upperFrame.getBitmap().isRecycled()) {
            return;
        }
        // 绘制矩形框
        upperFrame.draw(canvas, upperRect);
        lowerFrame.draw(canvas, lowerRect);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                float y = event.getY();
                // A down on the detect button fires its click, then still falls through to
                // handleTouch2 below.
                if (isInDetectButton(x, y)) {
                    // 开始检测
                    detectButton.callOnClick();
                    break;
                } else if (isInAnyHandle(x, y)) {
                    // Only the down is routed here; later events of that gesture still reach
                    // handleTouch2.
                    return super.onTouchEvent(event);
                }
            }
        }

        handleTouch2(event);
        // Consumes every event not handed to the superclass, so the view keeps receiving the whole
        // gesture.
        return true;
    }
}
