/*
 * Draws a full-screen tinted layer over an image, with one framed, selectable box for each
 * rectangle given in fractions, and lets the user pick a box by tapping it. setRects scales each
 * fraction-based rect by frameRect into frame-local pixels, fits a top and a bottom cap bitmap to
 * its width, and stores the resulting boxes in hitRects. onDraw and the tap test both shift those
 * boxes by the frame origin and then map them through transformMatrix, so both work from the same
 * frame and matrix. A tap on a box reports its index and dismisses the overlay; other touches,
 * when enabled, go to a TouchHandler as copies mapped by the view's own matrix. The eight cap
 * bitmaps are decoded in the constructor and recycled on detach, after which no boxes are computed
 * or drawn.
 */
package com.calvinia.muscle.editor.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 高亮框后面的遮罩
 */
@SuppressLint("ViewConstructor")
public class FrameOverlayView extends HighlightOverlay {
    /**
     * Reusable cap rectangles shared by computeRects and onDraw, so neither allocates per box;
     * their contents only mean something during one call.
     */
    private final RectF upperRect = new RectF();
    private final RectF lowerRect = new RectF();
    /**
     * Scratch rectangle for hit testing and shadow drawing, overwritten on each use.
     */
    private final RectF scratchRect = new RectF();
    /**
     * Boxes in frame-local pixels, one per entry of rects and in the same order, so a list index
     * is also the index passed to onSelect and compared with selectedIndex.
     */
    private final List<RectF> hitRects = new ArrayList<>(5);
    /**
     * Starts with zero width, so until setFrameRect is called every computed box collapses to
     * width zero.
     */
    private final RectF frameRect = new RectF(0, 1, 0, 1);
    /**
     * Maps frame-origin-relative coordinates into the coordinates used for drawing; identity until
     * setTransformMatrix is given a matrix.
     */
    private final Matrix transformMatrix = new Matrix();
    private Bitmap faceUpSelected;
    private Bitmap faceDownSelected;
    private Bitmap faceUp;
    private Bitmap faceDown;
    private Bitmap bodyUpSelected;
    private Bitmap bodyDownSelected;
    private Bitmap bodyUp;
    private Bitmap bodyDown;
    /**
     * Box edges as fractions of frameRect's width and height; for example, left 0.1 means 10%
     * across the frame.
     */
    private RectF[] rects;
    /**
     * Optional clip region for drawing and for raw touch points; null means no limit.
     */
    private RectF validRect;
    /**
     * Index of the box drawn with the selected caps; -1 selects none.
     */
    private int selectedIndex = -1;
    private boolean faceType = false;
    private boolean detached;
    /**
     * Set after a tap selects a box; nothing in this class clears it, so later events are no
     * longer forwarded to touchHandler.
     */
    private boolean touchLocked;
    private RectSelectListener rectSelectListener;
    private TouchHandler touchHandler;
    /**
     * Gates forwarding of non-selecting touches to touchHandler; false by default.
     */
    private boolean touchEnabled2;

    public FrameOverlayView(Activity activity) {
        super(activity);
        loadBitmaps();
    }

    /**
     * Makes a frame-local rect relative to the frame origin; transformMatrix is applied after this
     * step.
     */
    private void offsetByFrame(RectF r) {
        r.offset(frameRect.left, frameRect.top);
    }

    /**
     * Each bitmap is recycled at most once and then nulled; the null checks in computeRects and
     * onDraw rely on this to stop using them.
     */
    private void recycleBitmaps() {
        if (faceUpSelected != null && !faceUpSelected.isRecycled()) {
            faceUpSelected.recycle();
            faceUpSelected = null;
        }
        if (faceDownSelected != null && !faceDownSelected.isRecycled()) {
            faceDownSelected.recycle();
            faceDownSelected = null;
        }
        if (faceDown != null && !faceDown.isRecycled()) {
            faceDown.recycle();
            faceDown = null;
        }
        if (faceUp != null && !faceUp.isRecycled()) {
            faceUp.recycle();
            faceUp = null;
        }
        if (bodyUpSelected != null && !bodyUpSelected.isRecycled()) {
            bodyUpSelected.recycle();
            bodyUpSelected = null;
        }
        if (bodyDownSelected != null && !bodyDownSelected.isRecycled()) {
            bodyDownSelected.recycle();
            bodyDownSelected = null;
        }
        if (bodyUp != null && !bodyUp.isRecycled()) {
            bodyUp.recycle();
            bodyUp = null;
        }
        if (bodyDown != null && !bodyDown.isRecycled()) {
            bodyDown.recycle();
            bodyDown = null;
        }
    }

    /**
     * Rebuilds hitRects from rects, frameRect, faceType and selectedIndex, so setFrameRect and
     * setFaceType must come before setRects to take effect. Each cap keeps its bitmap's aspect
     * ratio at the box width. Example: a 1000x2000 frame, rect (0.1,0.2,0.5,0.6) and 200x50 caps
     * give width 400, a top cap over y 400..500, a bottom cap over y 1100..1200, and the box
     * (100,400,500,1200).
     */
    private void computeRects() {
        hitRects.clear();
        if (rects == null || detached || faceUpSelected == null) {
            return;
        }
        for (int i = 0; i < rects.length; i++) {
            float rectWidth = frameRect.width() * rects[i].width();
            float rectLeft = frameRect.width() * rects[i].left;
            float rectTop = frameRect.height() * rects[i].top;
            float rectBottom = frameRect.height() * rects[i].bottom;
            Bitmap upBitmap = selectedIndex == i ? (faceType ? faceUpSelected : bodyUpSelected) : (faceType ? faceUp : bodyUp);
            // Height is the width divided by the width/height ratio, clamped so the cap does not
            // run past the frame height.
            float upHeight = rectWidth / ((float) upBitmap.getWidth() / upBitmap.getHeight());
            upperRect.left = rectLeft;
            upperRect.top = rectTop;
            upperRect.right = rectLeft + rectWidth;
            upperRect.bottom = Math.min(frameRect.height(), upperRect.top + upHeight);

            Bitmap downBitmap = selectedIndex == i ? (faceType ? faceDownSelected : bodyDownSelected) : (faceType ? faceDown : bodyDown);
            float bottomHeight = rectWidth / ((float) downBitmap.getWidth() / downBitmap.getHeight());
            lowerRect.left = rectLeft;
            // The bottom cap hangs up from the box bottom, but its top may not rise above the top
            // cap's top, and the top cap may not end below the bottom cap's bottom, so short boxes
            // get overlapping caps rather than inverted ones.
            lowerRect.bottom = Math.min(frameRect.height(), rectBottom);
            lowerRect.right = upperRect.right;
            lowerRect.top = lowerRect.bottom - bottomHeight;
            lowerRect.top = Math.max(upperRect.top, lowerRect.top);

            upperRect.bottom = Math.min(lowerRect.bottom, upperRect.bottom);

            float midYBottomTop = ScreenUtils.dpToPx(faceType ? 5.0f : 15.0f);
            // Only body boxes enter this branch. When the caps leave less than 15dp between them,
            // they are pushed apart around the midpoint of their centers to a 15dp gap, and both
            // are narrowed to keep the top cap's aspect ratio. Example, with bottom 520 and 15dp
            // as 45px: midY is 460, the top cap spans 400..437.5, its width is 37.5*4 = 150
            // centered at x 300, and the box becomes (225,400,375,520).
            if (lowerRect.top - upperRect.bottom < midYBottomTop && !faceType) {
                float midY = (upperRect.centerY() + lowerRect.centerY()) / 2;
                float centerX = (upperRect.centerX() + lowerRect.centerX()) / 2;
                upperRect.bottom = midY - midYBottomTop / 2;
                lowerRect.top = midY + midYBottomTop / 2;
                float resizeWidth = upperRect.height() * ((float) upBitmap.getWidth() / upBitmap.getHeight());
                upperRect.left = centerX - resizeWidth / 2;
                upperRect.right = centerX + resizeWidth / 2;
                lowerRect.left = upperRect.left;
                lowerRect.right = upperRect.right;
            }
            // The stored box spans from the top cap's top-left to the bottom cap's bottom-right.
            hitRects.add(new RectF(upperRect.left, upperRect.top, lowerRect.right, lowerRect.bottom));
        }
    }

    /**
     * Compares raw screen coordinates with boxes placed the same way onDraw places them; the first
     * box containing the point wins, so among overlapping boxes the lowest index is chosen.
     */
    private boolean hitTestSelect(float x, float y) {
        if (hitRects == null) {
            return false;
        }
        for (int i = 0; i < hitRects.size(); i++) {
            // A point outside validRect matches no box, because this check does not depend on i.
            if (validRect != null && !validRect.contains(x, y)) {
                continue;
            }
            RectF r = hitRects.get(i);
            scratchRect.set(r);
            offsetByFrame(scratchRect);
            transformMatrix.mapRect(scratchRect);
            if (scratchRect.contains(x, y)) {
                if (rectSelectListener != null) {
                    rectSelectListener.onSelect(i);
                }
                // The overlay closes right after the listener runs.
                dismiss();
                return true;
            }
        }
        return false;
    }

    private void loadBitmaps() {
        faceUpSelected = BitmapFactory.decodeResource(getResources(), R.drawable.face_frame_up_selected);
        faceDownSelected = BitmapFactory.decodeResource(getResources(), R.drawable.face_frame_down_selected);
        faceUp = BitmapFactory.decodeResource(getResources(), R.drawable.face_frame_up);
        faceDown = BitmapFactory.decodeResource(getResources(), R.drawable.face_frame_down);
        bodyUpSelected = BitmapFactory.decodeResource(getResources(), R.drawable.body_frame_up_selected);
        bodyDownSelected = BitmapFactory.decodeResource(getResources(), R.drawable.body_frame_down_selected);
        bodyUp = BitmapFactory.decodeResource(getResources(), R.drawable.body_frame_up);
        bodyDown = BitmapFactory.decodeResource(getResources(), R.drawable.body_frame_down);
    }

    /**
     * A move with two or more pointers goes to the multi-touch callback, and any other move goes
     * to the single-pointer one; cancel and all other actions are dropped.
     */
    private void dispatchTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dispatchActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    dispatchMultiMove(event);
                } else {
                    dispatchActionMove(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                dispatchActionUp(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                dispatchPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                dispatchPointerUp(event);
                break;
            default:
                break;
        }
    }

    public boolean dispatchActionDown(MotionEvent event) {
        if (touchHandler != null) {
            // A transformed copy leaves the original event's coordinates intact for
            // super.onTouchEvent; the copy is recycled once the handler returns, as in each
            // dispatch method here.
            MotionEvent copy = MotionEvent.obtain(event);
            copy.transform(getMatrix());
            touchHandler.onActionDown(copy);
            copy.recycle();
        }
        // Always reports the down as consumed, though dispatchTouch ignores the result.
        return true;
    }

    public void dispatchActionMove(MotionEvent event) {
        if (touchHandler != null) {
            MotionEvent copy = MotionEvent.obtain(event);
            copy.transform(getMatrix());
            touchHandler.onActionMove(copy);
            copy.recycle();
        }
    }

    public void dispatchPointerDown(MotionEvent event) {
        if (touchHandler != null) {
            MotionEvent copy = MotionEvent.obtain(event);
            copy.transform(getMatrix());
            touchHandler.onPointerDown(copy);
            copy.recycle();
        }
    }

    public void dispatchMultiMove(MotionEvent event) {
        if (touchHandler != null) {
            MotionEvent copy = MotionEvent.obtain(event);
            copy.transform(getMatrix());
            touchHandler.onMultiTouchMove(copy);
            copy.recycle();
        }
    }

    /**
     * 多指点击-抬起
     */
    public void dispatchPointerUp(MotionEvent event) {
        if (touchHandler != null) {
            MotionEvent copy = MotionEvent.obtain(event);
            copy.transform(getMatrix());
            touchHandler.onPointerUp(copy);
            copy.recycle();
        }
    }

    /**
     * 首指抬起
     */
    public void dispatchActionUp(MotionEvent event) {
        if (touchHandler != null) {
            MotionEvent copy = MotionEvent.obtain(event);
            copy.transform(getMatrix());
            touchHandler.onActionUp(copy);
            copy.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears only the flag; bitmaps recycled by an earlier detach stay null.
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set before recycling, so computeRects stops touching the bitmaps.
        detached = true;
        super.onDetachedFromWindow();
        recycleBitmaps();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hitRects == null) {
            return;
        }
        // Stops all drawing once the bitmaps are recycled.
        if (bodyUpSelected == null || bodyUpSelected.isRecycled()) {
            return;
        }
        // Draw full-screen overlay into offscreen layer
        int saveCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        //绘制全屏遮罩矩阵
        canvas.drawColor(overlayColor);
        //绘制阴影
        {
            canvas.save();
            if (validRect != null) {
                canvas.clipRect(validRect);
            }
            for (int i = 0; i < hitRects.size(); i++) {
                RectF r = hitRects.get(i);
                // Body shadows shrink the width to 92% and cut the height by 8% of the width, with
                // a corner radius of 5% of the shorter side; face shadows use 95% of each side and
                // a radius of 5% of the width. Example: a 400x800 body box gives 368x768 with
                // radius 20.
                float w = r.width() - r.width() * 0.08f;
                float h = r.height() - r.width() * 0.08f;
                float roundCorner = Math.min(r.width(), r.height()) * 0.05f;
                if (faceType) {
                    w = r.width() - r.width() * 0.05f;
                    h = r.height() - r.height() * 0.05f;
                    roundCorner = r.width() * 0.05f;
                }
                // The inset sits slightly off-center: 49% of w to the left of center and 50% of w
                // minus 1dp to the right.
                float scaleLeft = r.centerX() - w * 0.49f;
                float scaleRight = r.centerX() + w * 0.50f - dpToPx(1.0f);
                float scaleTop = r.centerY() - h * 0.50f;
                float scaleBottom = r.centerY() + h * 0.50f;
                scratchRect.set(scaleLeft, scaleTop, scaleRight, scaleBottom);
                offsetByFrame(scratchRect);
                transformMatrix.mapRect(scratchRect);
                canvas.drawRoundRect(scratchRect, roundCorner, roundCorner, paint);//阴影
            }
            canvas.restore();
        }
        //绘制框
        {
            canvas.save();
            if (validRect != null) {
                canvas.clipRect(validRect);
            }
            for (int i = 0; i < hitRects.size(); i++) {
                RectF rect = hitRects.get(i);

                // Caps are re-derived from the stored box using the current selection's bitmaps,
                // each at the box width. Their heights are not clamped as they are in
                // computeRects.
                Bitmap upBitmap = selectedIndex == i ? (faceType ? faceUpSelected : bodyUpSelected) : (faceType ? faceUp : bodyUp);
                float upHeight = rect.width() / ((float) upBitmap.getWidth() / upBitmap.getHeight());
                upperRect.left = rect.left;
                upperRect.top = rect.top;
                upperRect.right = rect.right;
                upperRect.bottom = upperRect.top + upHeight;
                offsetByFrame(upperRect);
                transformMatrix.mapRect(upperRect);
                canvas.drawBitmap(upBitmap, null, upperRect, null);

                Bitmap downBitmap = selectedIndex == i ? (faceType ? faceDownSelected : bodyDownSelected) : (faceType ? faceDown : bodyDown);
                float downHeight = rect.width() / ((float) downBitmap.getWidth() / downBitmap.getHeight());
                lowerRect.left = rect.left;
                lowerRect.top = rect.bottom - downHeight;
                lowerRect.right = rect.right;
                lowerRect.bottom = rect.bottom;
                offsetByFrame(lowerRect);
                transformMatrix.mapRect(lowerRect);
                canvas.drawBitmap(downBitmap, null, lowerRect, null);
            }
            canvas.restore();
        }
        //绘制目标框
        for (HighlightTarget ht : targets) {
            // Inherited targets are drawn into the same offscreen layer after the boxes.
            drawTarget(canvas, ht, null);
        }
        // Merge drawing
        canvas.restoreToCount(saveCount);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Selection uses getRawX/getRawY screen coordinates, while forwarded events use view
        // coordinates mapped by getMatrix.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getRawX();
            float y = event.getRawY();
            if (hitTestSelect(x, y)) {
                // A selecting tap is consumed and never forwarded.
                touchLocked = true;
                return true;
            }
        }
        if (!touchLocked && touchEnabled2) {
            dispatchTouch(event);
        }
        // Every event reaches the inherited handler except a tap that has just selected a box.
        return super.onTouchEvent(event);
    }

    public void setEnableTouchListen(boolean enable) {
        this.touchEnabled2 = enable;
    }

    public void setFaceType(boolean faceType) {
        this.faceType = faceType;
    }

    /**
     * Copies the values; boxes are not rebuilt until setRects runs.
     */
    public void setFrameRect(RectF rect) {
        this.frameRect.set(rect);
    }

    public void setHandleTouchListener(TouchHandler handler) {
        this.touchHandler = handler;
    }

    public void setRectSelectListener(RectSelectListener listener) {
        this.rectSelectListener = listener;
    }

    /**
     * Keeps the array reference, rebuilds the boxes and redraws; null clears all boxes.
     */
    public void setRects(RectF[] rectFS) {
        this.rects = rectFS;
        computeRects();
        invalidate();
    }

    /**
     * Redraws only on a change; boxes are not rebuilt, so hit-test cap heights keep the selection
     * that was current at setRects.
     */
    public void setSelectRectIndex(int selectIndex) {
        if (this.selectedIndex == selectIndex) {
            return;
        }
        this.selectedIndex = selectIndex;
        invalidate();
    }

    /**
     * Copies the matrix, with null meaning identity. It redraws without rebuilding boxes, because
     * the matrix is applied at draw and hit-test time.
     */
    public void setTransformMatrix(Matrix matrix) {
        if (matrix == null) {
            this.transformMatrix.reset();
        } else {
            this.transformMatrix.set(matrix);
        }
        invalidate();
    }

    /**
     * Stores the reference without redrawing.
     */
    public void setValidRect(RectF validRect) {
        this.validRect = validRect;
    }

    /**
     * Receives the index into the array last given to setRects.
     */
    public interface RectSelectListener {
        void onSelect(int idx);
    }

    /**
     * Each callback gets a copy already mapped by the view's matrix, and the copy is recycled
     * after the call returns.
     */
    public interface TouchHandler {
        void onPointerDown(MotionEvent event);

        void onPointerUp(MotionEvent event);

        void onActionUp(MotionEvent event);

        void onActionDown(MotionEvent event);

        void onActionMove(MotionEvent event);

        void onMultiTouchMove(MotionEvent event);
    }
}
