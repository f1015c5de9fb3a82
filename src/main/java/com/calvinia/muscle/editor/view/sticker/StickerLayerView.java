/*
 * Manages a stack of StickerView children over a shared touch-transform layer and routes each
 * touch either to the selected sticker or to the inherited transform handling. Stickers are kept
 * in add order, and selectSticker flags at most one; getSelectedSticker recovers it by scanning. A
 * down is offered to the selected sticker, moves go to it while it is editing or drawing a mask,
 * and an up becomes a tap or a drag end by time and distance. Blur and radius setters fan out to
 * every sticker and raise flags that dispatchDraw shows as a centered preview. Listeners are
 * copied into stickers when added.
 */
package com.calvinia.muscle.editor.view.sticker;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.geometry.GeometryUtil;
import com.calvinia.muscle.editor.model.EditConst;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.TouchTransformLayout;
import com.calvinia.muscle.editor.view.draw.BaseDrawView;

import java.util.ArrayList;
import java.util.List;

public class StickerLayerView extends TouchTransformLayout {

    /**
     * Add order is kept here; selection lookups, indices and brush fan-out read this list, not the
     * child views.
     */
    private List<StickerView> stickers = new ArrayList<>();

    /**
     * Null disables onFocus and onDismiss, and handleTouchDown then keeps an unconsuming sticker
     * selected.
     */
    private StickerView.StickerListener stickerListener;
    private BaseDrawView.DrawControlListener drawControlListener;

    public float paintBlur = 0.4f;
    /**
     * Tracks whichever blur was set last and feeds the blur dot in dispatchDraw.
     */
    public float currentBlur = 0.4f;
    public float eraserBlur = 0.4f;

    /**
     * Defaults restored by resetDefaults; dispatchDraw uses one of them depending on eraseMode.
     */
    public float paintRadius = EditConst.STICKER_DEFAULT;
    public float eraserRadius = EditConst.STICKER_DEFAULT;

    private Paint brushPaint;
    private Paint whitePaint = new Paint();
    private Paint blurPaint = new Paint();
    /**
     * Reused each draw to avoid allocating a rectangle per frame.
     */
    private RectF bounds = new RectF();

    private int barWidth = ScreenUtils.dpToPx(120.0f);
    private int barHeight = ScreenUtils.dpToPx(120.0f);
    private int cornerRadius = ScreenUtils.dpToPx(17.0f);

    /**
     * Recorded on down and compared on up to classify a tap.
     */
    private float downX;
    private float downY;
    private long lastTouchTime;

    /**
     * True after an eraser setter, false after a paint setter; selects which radius the circle
     * shows.
     */
    private boolean eraseMode;
    /**
     * Public preview switches, read only in dispatchDraw.
     */
    public boolean showBrush;
    public boolean showRadiusCircle;


    public StickerLayerView(Context context) {
        super(context);
        attachTransformView();
    }

    /**
     * Scans children topmost first and selects, with notification, the first whose containsPoint
     * accepts the event. Each child is cast to StickerView, so no other view type may be a child.
     * With no hit, selection is unchanged.
     */
    private void selectStickerAt(MotionEvent event) {
        for (int i = getChildCount() - 1; i >= 0; --i) {
            StickerView child = (StickerView) getChildAt(i);
            if (child.containsPoint(event)) {
                selectSticker(child, true);
                break;
            }
        }
    }

    /**
     * Reached from onMultiTouchMove only while the sticker is editing and not drawing a mask.
     */
    private void dispatchMoveToSelected(MotionEvent event) {
        StickerView sel = getSelectedSticker();
        if (sel == null) return;
        sel.onPinchMove(event);
    }

    private void handleTouchDown(MotionEvent event) {
        lastTouchTime = System.currentTimeMillis();
        downX = event.getX();
        downY = event.getY();
        // Taken before the down is offered so the sticker asked is the one deselected if it
        // declines.
        StickerView sel = getSelectedSticker();
        clearPendingState();
        // No selection means not consumed, yet the branch below still needs a sticker.
        boolean consumed = sel != null && sel.onTouchDown(event);
        // 무소비 시 selection 만 해제(스티커 destroy 안 함).
        if (!consumed && sel != null && stickerListener != null) {
            sel.setSelected(false);
            // onFocus(null) fires after 350 ms only if no sticker has been selected since, so a
            // quick tap that reselects through handleTap cancels it.
            postDelayed(() -> {
                if (getSelectedSticker() == null) {
                    stickerListener.onFocus(null);
                }
            }, 350);
        }
    }

    /**
     * One-finger drag path taken while the sticker is editing or drawing a mask.
     */
    private void dispatchDragToSelected(MotionEvent event) {
        StickerView sel = getSelectedSticker();
        if (sel == null) return;
        sel.onTouchMove(event);
    }

    /**
     * Runs from onPointerDown on every second pointer, after any base handling.
     */
    private void dispatchUpToSelected(MotionEvent event) {
        StickerView sel = getSelectedSticker();
        if (sel == null) return;
        sel.onSecondPointerDown(event);
    }

    private void handleTouchUp(MotionEvent event) {
        // Both limits must hold: 300 ms or less and under 10 px. An up 400 ms later counts as a
        // drag end even without movement.
        boolean isClick = System.currentTimeMillis() - lastTouchTime <= 300
                && GeometryUtil.distanceValues(downX, downY, event.getX(), event.getY()) < 10;
        if (isClick) {
            handleTap(event);
            return;
        }
        StickerView sel = getSelectedSticker();
        // onPointerUp2 is skipped entirely when no listener is set; onDismiss fires only when it
        // returns true.
        if (sel != null && stickerListener != null && sel.onPointerUp2(event)) {
            stickerListener.onDismiss(sel);
        }
    }

    private void handleTap(MotionEvent event) {
        StickerView sel = getSelectedSticker();
        // Unlike the move handlers, this ignores drawMask; only isEditing blocks reselection.
        boolean wasEditing = sel != null && sel.isEditing();
        // Its result is ignored, so a tap never triggers onDismiss.
        if (sel != null) sel.onPointerUp2(event);
        // While editing, a tap does not change the selection.
        if (!wasEditing && (sel == null || getStickerViewList().contains(sel))) {
            selectStickerAt(event);
        }
    }

    private void clearPendingState() {
        for (StickerView s : stickers) {
        }
    }


    @Override
    public void onTouchUp2(MotionEvent ev) {
        // The base class handles the up before classification.
        super.onTouchUp2(ev);
        handleTouchUp(ev);
    }

    /**
     * Invoked by the constructor; calling again rebuilds brushPaint and restores brush defaults
     * without touching stickers.
     */
    public void attachTransformView() {
        brushPaint = new Paint();
        brushPaint.setStyle(Paint.Style.FILL);
        brushPaint.setStrokeWidth(5);
        brushPaint.setAntiAlias(true);
        brushPaint.setColor(Color.parseColor("#ffffff"));
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.WHITE);
        blurPaint.setAntiAlias(true);
        blurPaint.setColor(Color.GRAY);
        // Replaced on every draw by a filter built from currentBlur.
        blurPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        resetDefaults();
    }

    /**
     * Face geometry is passed straight to the StickerView constructor. The sticker is sized to
     * this layer's current dimensions, so adding before layout gives 0 by 0, and it becomes the
     * only selected sticker with no notification.
     */
    public void addSticker(StickerBean stickerBean, float[] topData, float[] bottomData, RectF faceBounds, float faceScale, float faceRadius, boolean createBitmap) {
        StickerView stickerView = new StickerView(getContext(), stickerBean, topData, bottomData, faceBounds, faceScale, faceRadius);
        stickers.add(stickerView);
        stickerView.setOnStickerListener(stickerListener);
        stickerView.setOnDrawControlListener(drawControlListener);
        addView(stickerView);
        // All stickers share this one inherited transformHelper.
        stickerView.setTransformHelper(transformHelper);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) stickerView.getLayoutParams();
        lp.width = getWidth();
        lp.height = getHeight();
        stickerView.setLayoutParams(lp);
        selectSticker(stickerView, false);
    }

    /**
     * Same sequence as addSticker, building the view from a RoundStickerInfo item.
     */
    public void addStickerItem(RoundStickerInfo.StickerItemInfo item) {
        StickerView stickerView = new StickerView(getContext(), item);
        stickers.add(stickerView);
        stickerView.setOnStickerListener(stickerListener);
        stickerView.setOnDrawControlListener(drawControlListener);
        addView(stickerView);
        stickerView.setTransformHelper(transformHelper);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) stickerView.getLayoutParams();
        lp.width = getWidth();
        lp.height = getHeight();
        stickerView.setLayoutParams(lp);
        selectSticker(stickerView, false);
    }

    /**
     * Reuses the first-added view via replaceSticker and selects it silently; does nothing on an
     * empty list or null bean.
     */
    public void replaceFirstSticker(StickerBean stickerBean) {
        if (stickers.size() == 0 || stickerBean == null) {
            return;
        }
        StickerView stickerView = stickers.get(0);
        stickerView.replaceSticker(stickerBean);
        selectSticker(stickerView, false);
    }

    public void removeSticker(StickerView view) {
        // Cleared before detaching so selection lookups never return a removed view; listeners are
        // not told.
        view.setSelected(false);
        stickers.remove(view);
        removeView(view);
        view.releaseCanvasBitmap();
    }

    /**
     * -1 also equals View.NO_ID, so a sticker without an id cannot be told from null.
     */
    public int getStickerId(StickerView view) {
        if (view == null) {
            return -1;
        }
        return view.getId();
    }

    /**
     * Fields only; stickers and brushPaint keep their state until the next setter call.
     */
    public void resetDefaults() {
        paintBlur = 0.4f;
        currentBlur = 0.4f;
        eraserBlur = 0.4f;
        paintRadius = EditConst.STICKER_DEFAULT;
        eraserRadius = EditConst.STICKER_DEFAULT;
    }

    /**
     * Releases bitmaps first; removeAllViews also drops any children not in the list.
     */
    public void clearStickers() {
        for (StickerView s : stickers) s.releaseCanvasBitmap();
        stickers.clear();
        removeAllViews();
    }

    /**
     * Leaves at most one sticker selected; a null or unknown view clears all. onFocus fires only
     * with notify true.
     */
    public void selectSticker(StickerView view, boolean notify) {
        for (StickerView s : stickers) {
            s.setSelected(view == s);
        }
        if (stickerListener != null && notify) {
            stickerListener.onFocus(view);
        }
    }

    /**
     * Switches to eraser mode. Mask radius is blur times 10 plus 1, so 0.4 gives 5 and 0 still
     * gives 1, since BlurMaskFilter rejects a radius of 0 or less.
     */
    public void setEraserBlur(boolean visible, float blur) {
        eraseMode = true;
        eraserBlur = blur;
        currentBlur = blur;
        showBrush = visible;
        for (StickerView s : stickers) s.setEraserBlur(blur);
        brushPaint.setStyle(Paint.Style.FILL);
        brushPaint.setMaskFilter(new BlurMaskFilter(blur * 10 + 1, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    /**
     * Hide callbacks are never removed, so repeated calls with hideLater hide the circle 500 ms
     * after the earliest one.
     */
    public void setEraserRadius(boolean hideLater, float radius) {
        eraserRadius = radius;
        eraseMode = true;
        showRadiusCircle = true;
        for (StickerView s : stickers) s.setEraserRadius(radius);
        brushPaint.setMaskFilter(null);
        brushPaint.setStyle(Paint.Style.STROKE);
        if (hideLater) {
            postDelayed(() -> {
                showRadiusCircle = false;
                invalidate();
            }, 500);
        }
        invalidate();
    }

    /**
     * Mirrors setEraserBlur for painting and clears eraseMode.
     */
    public void setPaintBlur(boolean visible, float blur) {
        eraseMode = false;
        paintBlur = blur;
        currentBlur = blur;
        showBrush = visible;
        for (StickerView s : stickers) {
            s.setPaintBlur(blur);
        }
        brushPaint.setStyle(Paint.Style.FILL);
        brushPaint.setMaskFilter(new BlurMaskFilter(blur * 10 + 1, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    /**
     * Mirrors setEraserRadius for painting and clears eraseMode.
     */
    public void setPaintRadius(boolean hideLater, float radius) {
        paintRadius = radius;
        eraseMode = false;
        showRadiusCircle = true;
        for (StickerView s : stickers) s.setPaintRadius(radius);
        brushPaint.setMaskFilter(null);
        brushPaint.setStyle(Paint.Style.STROKE);
        if (hideLater) {
            postDelayed(() -> {
                showRadiusCircle = false;
                invalidate();
            }, 500);
        }
        invalidate();
    }

    /**
     * Not remembered here, so later stickers start without this edit mode.
     */
    public void setEditMode(boolean editMode) {
        for (StickerView s : stickers) s.setEditMode(editMode);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Stickers draw first; the previews go on top.
        super.dispatchDraw(canvas);

        if (showRadiusCircle) {
            // Needed because the blur setters leave brushPaint filled and blurred.
            brushPaint.setMaskFilter(null);
            brushPaint.setStyle(Paint.Style.STROKE);
            float radius = eraseMode ? eraserRadius : paintRadius;
            // Radius value 80 yields a 48 px circle, since 80 / 2 * 1.2 = 48.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius / 2f * 1.2f, brushPaint);
        }

        if (showBrush) {
            // For a 720 px wide layer and a 240 px bar, left = (720 - 240) / 2 = 240.
            float left = (getWidth() - barWidth) / 2f;
            float top = (getHeight() - barHeight) / 2f;
            bounds.set(left, top, left + barWidth, top + barHeight);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, whitePaint);
            // Rebuilt each frame; currentBlur 1.0 gives radius 11.
            blurPaint.setMaskFilter(new BlurMaskFilter(currentBlur * 10 + 1, BlurMaskFilter.Blur.NORMAL));
            canvas.drawCircle(left + barWidth / 2f, top + barHeight / 2f, ScreenUtils.dpToPx(22.0f), blurPaint);
        }
    }

    /**
     * First selected sticker in add order, or null when none is selected.
     */
    public StickerView getSelectedSticker() {
        for (StickerView stickerView : stickers) {
            if (stickerView.isSelected()) {
                return stickerView;
            }
        }
        return null;
    }

    public int getSelectedStickerId() {
        StickerView selectedView = getSelectedSticker();
        return selectedView == null ? -1 : selectedView.getId();
    }

    public int getSelectedStickerIndex() {
        StickerView selectedView = getSelectedSticker();
        return selectedView == null ? -1 : stickers.indexOf(selectedView);
    }

    /**
     * The live backing list, not a copy; edits here skip addView and removeView.
     */
    public List<StickerView> getStickerViewList() {
        return stickers;
    }

    /**
     * Affects only stickers added after this call.
     */
    public void setOnDrawControlListener(BaseDrawView.DrawControlListener listener) {
        this.drawControlListener = listener;
    }

    public void setOnStickerListener(StickerView.StickerListener listener) {
        this.stickerListener = listener;
    }

    /**
     * Claims all events so children get no direct touches; routing happens in the handlers below.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchDown2(MotionEvent ev) {
        super.onTouchDown2(ev);
        handleTouchDown(ev);
        return true;
    }

    @Override
    public void onTouchMove(MotionEvent ev) {
        StickerView stickerView = getSelectedSticker();
        // Otherwise the base class moves the layer and the sticker is invalidated to redraw
        // afterwards.
        if (stickerView != null && (stickerView.isEditing() || stickerView.drawMask)) {
            dispatchDragToSelected(ev);
        } else {
            super.onTouchMove(ev);
            if (stickerView != null) stickerView.invalidate();
        }
    }

    @Override
    public void onPointerDown(MotionEvent ev) {
        StickerView stickerView = getSelectedSticker();
        // A sticker drawing a mask still lets the base class take the second pointer; only an
        // editing, non-drawing sticker blocks it.
        if (stickerView == null || !stickerView.isEditing() || stickerView.drawMask) {
            super.onPointerDown(ev);
        }
        dispatchUpToSelected(ev);
    }

    @Override
    public void onMultiTouchMove(MotionEvent ev) {
        StickerView stickerView = getSelectedSticker();
        // Matches onPointerDown so a multi-touch gesture stays with whichever side took its second
        // pointer.
        if (stickerView == null || !stickerView.isEditing() || stickerView.drawMask) {
            super.onMultiTouchMove(ev);
            if (stickerView != null) stickerView.invalidate();
        } else {
            dispatchMoveToSelected(ev);
        }
    }
}
