/*
 * Manages a stack of StickerView2 children over a shared touch-transform layer and decides, per
 * touch, whether the selected sticker or the inherited transform handling receives it. The
 * stickers list keeps add order with at most one entry flagged selected, and getSelectedSticker
 * finds it by scanning. Downs go to the selected sticker first, moves go to it while it is active
 * or drawing a mask, and ups are split into tap or drag by time and distance. Brush setters fan
 * blur and radius out to every sticker and raise flags that dispatchDraw renders as a centered
 * preview. Listeners are copied into stickers when they are added, so set them first.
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

public class StickerItemLayerView extends TouchTransformLayout {

    /**
     * Add order is kept here; selection, indices and the brush fan-out all read this list rather
     * than the child views.
     */
    private List<StickerView2> stickers = new ArrayList<>();

    /**
     * May be null; then no selection or focus callbacks fire, and handleTouchDown leaves an
     * unconsuming sticker selected.
     */
    private StickerView2.StickerListener stickerListener;
    private BaseDrawView.DrawControlListener drawControlListener;

    public float paintBlur = 0.4f;
    /**
     * Follows whichever of paint or eraser blur was set last and drives the blur dot in
     * dispatchDraw.
     */
    public float currentBlur = 0.4f;
    public float eraserBlur = 0.4f;

    /**
     * Restored by resetDefaults; the radius setters overwrite these and dispatchDraw picks one by
     * eraseMode.
     */
    public float paintRadius = EditConst.STICKER_DEFAULT;
    public float eraserRadius = EditConst.STICKER_DEFAULT;

    private Paint brushPaint;
    private Paint whitePaint = new Paint();
    private Paint blurPaint = new Paint();
    /**
     * Reused on every draw so dispatchDraw does not allocate a rectangle per frame.
     */
    private RectF bounds = new RectF();

    private int barWidth = ScreenUtils.dpToPx(120.0f);
    private int barHeight = ScreenUtils.dpToPx(120.0f);
    private int cornerRadius = ScreenUtils.dpToPx(17.0f);

    /**
     * Down position and time, compared in handleTouchUp to tell a tap from a drag.
     */
    private float downX;
    private float downY;
    private long lastTouchTime;

    /**
     * Set by the eraser setters and cleared by the paint setters; chooses eraserRadius or
     * paintRadius for the preview circle.
     */
    private boolean eraseMode;
    /**
     * Public so callers can toggle the previews directly; both are read only in dispatchDraw.
     */
    public boolean showBrush;
    public boolean showRadiusCircle;


    public StickerItemLayerView(Context context) {
        super(context);
        attachTransformView();
    }

    /**
     * Walks children from last to first, so the topmost sticker under the touch wins; it is
     * selected with notification and the loop stops. Every child is cast, so only StickerView2
     * instances may be added as children. If none contains the point, selection stays as it is.
     */
    private void selectStickerAt(MotionEvent event) {
        for (int i = getChildCount() - 1; i >= 0; --i) {
            StickerView2 child = (StickerView2) getChildAt(i);
            if (child.isTouchInside(event)) {
                selectSticker(child, true);
                break;
            }
        }
    }

    /**
     * Used by onMultiTouchMove when the selected sticker is active and not drawing a mask.
     */
    private void dispatchMoveToSelected(MotionEvent event) {
        StickerView2 sel = getSelectedSticker();
        if (sel == null) return;
        sel.onPointerMove(event);
    }

    private void handleTouchDown(MotionEvent event) {
        lastTouchTime = System.currentTimeMillis();
        downX = event.getX();
        downY = event.getY();
        // Read before the down is offered, so the same sticker decides consumption and is
        // deselected if it declines.
        StickerView2 sel = getSelectedSticker();
        clearPendingState();
        // With no selection nothing is consumed, but the branch below is skipped too.
        boolean consumed = sel != null && sel.onTouchDown(event);
        // 무소비 시 selection 만 해제(스티커 destroy 안 함).
        if (!consumed && sel != null && stickerListener != null) {
            sel.setSelected(false);
            // The null notification waits 350 ms and fires only if nothing is selected by then, so
            // a tap that reselects a sticker through handleTap in that window suppresses it.
            postDelayed(() -> {
                if (getSelectedSticker() == null) {
                    stickerListener.onStickerSelected(null);
                }
            }, 350);
        }
    }

    /**
     * Single-finger path used by onTouchMove while the sticker is active or drawing a mask.
     */
    private void dispatchDragToSelected(MotionEvent event) {
        StickerView2 sel = getSelectedSticker();
        if (sel == null) return;
        sel.onTouchMove2(event);
    }

    /**
     * Called from onPointerDown for every second pointer, whether or not the base class also
     * handled it.
     */
    private void dispatchUpToSelected(MotionEvent event) {
        StickerView2 sel = getSelectedSticker();
        if (sel == null) return;
        sel.onPointerDown3(event);
    }

    private void handleTouchUp(MotionEvent event) {
        // A tap needs both limits: an up 350 ms after the down is a drag end however close it is.
        boolean isClick = System.currentTimeMillis() - lastTouchTime <= 300
                && GeometryUtil.distanceValues(downX, downY, event.getX(), event.getY()) < 10;
        if (isClick) {
            handleTap(event);
            return;
        }
        StickerView2 sel = getSelectedSticker();
        // Short-circuiting means onTouchUp is not called at all when no listener is set;
        // onStickerFocused fires only when it returns true.
        if (sel != null && stickerListener != null && sel.onTouchUp(event)) {
            stickerListener.onStickerFocused(sel);
        }
    }

    private void handleTap(MotionEvent event) {
        StickerView2 sel = getSelectedSticker();
        // Read before onTouchUp so the decision reflects the sticker's state at the moment of the
        // tap.
        boolean wasEditing = sel != null && (sel.isActive() || sel.drawMask);
        // The result is ignored here, so a tap never triggers onStickerFocused.
        if (sel != null) sel.onTouchUp(event);
        // While editing, a tap does not change the selection.
        if (!wasEditing && (sel == null || getStickerViewList().contains(sel))) {
            selectStickerAt(event);
        }
    }

    private void clearPendingState() {
        for (StickerView2 s : stickers) {
        }
    }


    @Override
    public void onTouchUp2(MotionEvent ev) {
        // The base class sees the up before tap or drag handling runs.
        super.onTouchUp2(ev);
        handleTouchUp(ev);
    }

    /**
     * Called from the constructor; a second call replaces brushPaint and restores brush defaults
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
        // Only a starting value; dispatchDraw replaces this filter on every draw with one built
        // from currentBlur.
        blurPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        resetDefaults();
    }

    /**
     * The new sticker is sized to this layer's current width and height, so adding before layout
     * gives it 0 by 0. It ends as the only selected sticker, without notifying the listener.
     */
    public void addSticker(StickerBean stickerBean) {
        StickerView2 stickerView = new StickerView2(getContext(), stickerBean);
        stickers.add(stickerView);
        stickerView.setOnStickerListener(stickerListener);
        stickerView.setOnDrawControlListener(drawControlListener);
        addView(stickerView);
        // Every sticker gets the same inherited transformHelper object.
        stickerView.setTransformHelper(transformHelper);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) stickerView.getLayoutParams();
        lp.width = getWidth();
        lp.height = getHeight();
        stickerView.setLayoutParams(lp);
        selectSticker(stickerView, false);
    }

    /**
     * Same steps as addSticker, but the sticker is built from a RoundStickerInfo item.
     */
    public void addStickerFromInfo(RoundStickerInfo.StickerItemInfo item) {
        StickerView2 stickerView = new StickerView2(getContext(), item);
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
     * Keeps the first-added view and swaps its bean in place, then selects it silently; ignored
     * when the list is empty or the bean is null.
     */
    public void replaceFirstSticker(StickerBean stickerBean) {
        if (stickers.size() == 0 || stickerBean == null) {
            return;
        }
        StickerView2 stickerView = stickers.get(0);
        stickerView.setBeanAndNotify(stickerBean);
        selectSticker(stickerView, false);
    }

    public void removeSticker(StickerView2 view) {
        // Deselected first so getSelectedSticker cannot return a detached view; no listener is
        // told.
        view.setSelected(false);
        stickers.remove(view);
        removeView(view);
        view.releaseCanvasBitmap();
    }

    /**
     * Position in add order, or -1 when the view is not in the list.
     */
    public int indexOfSticker(StickerView2 view) {
        return stickers.indexOf(view);
    }

    /**
     * View.NO_ID is also -1, so a sticker without an id looks the same as null.
     */
    public int getStickerId(StickerView2 view) {
        if (view == null) {
            return -1;
        }
        return view.getId();
    }

    /**
     * Resets fields only; stickers keep their last brush values and brushPaint is not rebuilt
     * until a setter runs.
     */
    public void resetDefaults() {
        paintBlur = 0.4f;
        currentBlur = 0.4f;
        eraserBlur = 0.4f;
        paintRadius = EditConst.STICKER_DEFAULT;
        eraserRadius = EditConst.STICKER_DEFAULT;
    }

    /**
     * Bitmaps are released before the references are dropped; removeAllViews also removes any
     * non-sticker children.
     */
    public void clearStickers() {
        for (StickerView2 s : stickers) s.releaseCanvasBitmap();
        stickers.clear();
        removeAllViews();
    }

    /**
     * Picks the greatest lastUpdateTime and notifies the listener. With times 5, 9, 9 the first 9
     * wins because of the strict greater-than; if every time is 0 or below nothing is selected and
     * the current selection stays.
     */
    public void selectLatestSticker() {
        StickerView2 latest = null;
        long latestTime = 0;
        for (StickerView2 s : stickers) {
            if (s.lastUpdateTime > latestTime) {
                latestTime = s.lastUpdateTime;
                latest = s;
            }
        }
        if (latest != null) {
            selectSticker(latest, true);
        }
    }

    /**
     * At most one sticker ends selected; null or a view not in the list deselects all. The
     * listener hears only when notify is true.
     */
    public void selectSticker(StickerView2 view, boolean notify) {
        for (StickerView2 s : stickers) {
            s.setSelected(view == s);
        }
        if (stickerListener != null && notify) {
            stickerListener.onStickerSelected(view);
        }
    }

    /**
     * Enters eraser mode and shows the eraser blur in the swatch. The mask radius is blur times 10
     * plus 1, so 0.4 gives 5 and 0 gives 1; BlurMaskFilter needs a positive radius.
     */
    public void setEraserBlur(boolean visible, float blur) {
        eraseMode = true;
        eraserBlur = blur;
        currentBlur = blur;
        showBrush = visible;
        for (StickerView2 s : stickers) s.setEraserBlur(blur);
        brushPaint.setStyle(Paint.Style.FILL);
        brushPaint.setMaskFilter(new BlurMaskFilter(blur * 10 + 1, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    /**
     * Each call with hideLater posts its own 500 ms hide and none are removed, so the circle hides
     * 500 ms after the earliest pending one.
     */
    public void setEraserRadius(boolean hideLater, float radius) {
        eraserRadius = radius;
        eraseMode = true;
        showRadiusCircle = true;
        for (StickerView2 s : stickers) s.setEraserRadius(radius);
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
     * Same as setEraserBlur but clears eraseMode, so the circle preview switches to paintRadius.
     */
    public void setPaintBlur(boolean visible, float blur) {
        eraseMode = false;
        paintBlur = blur;
        currentBlur = blur;
        showBrush = visible;
        for (StickerView2 s : stickers) {
            s.setPaintBlur(blur);
        }
        brushPaint.setStyle(Paint.Style.FILL);
        brushPaint.setMaskFilter(new BlurMaskFilter(blur * 10 + 1, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    /**
     * Same as setEraserRadius but for the paint brush, clearing eraseMode.
     */
    public void setPaintRadius(boolean hideLater, float radius) {
        paintRadius = radius;
        eraseMode = false;
        showRadiusCircle = true;
        for (StickerView2 s : stickers) s.setPaintRadius(radius);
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
     * Not stored here, so stickers added later do not receive the current edit mode.
     */
    public void setEditMode(boolean editMode) {
        for (StickerView2 s : stickers) s.setEditMode(editMode);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children draw first so the previews sit on top of the stickers.
        super.dispatchDraw(canvas);

        if (showRadiusCircle) {
            // Reset here because the blur setters leave a blur mask and fill style on brushPaint.
            brushPaint.setMaskFilter(null);
            brushPaint.setStyle(Paint.Style.STROKE);
            float radius = eraseMode ? eraserRadius : paintRadius;
            // Drawn at 0.6 times the radius value: radius 100 gives a 60 px circle centered on the
            // layer.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius / 2f * 1.2f, brushPaint);
        }

        if (showBrush) {
            // With a 1080 px wide layer and a 360 px bar, left is (1080 - 360) / 2 = 360.
            float left = (getWidth() - barWidth) / 2f;
            float top = (getHeight() - barHeight) / 2f;
            bounds.set(left, top, left + barWidth, top + barHeight);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, whitePaint);
            // A new filter is built every draw; currentBlur 0.4 gives radius 5.
            blurPaint.setMaskFilter(new BlurMaskFilter(currentBlur * 10 + 1, BlurMaskFilter.Blur.NORMAL));
            canvas.drawCircle(left + barWidth / 2f, top + barHeight / 2f, ScreenUtils.dpToPx(22.0f), blurPaint);
        }
    }

    /**
     * Returns the first selected sticker in add order, or null.
     */
    public StickerView2 getSelectedSticker() {
        for (StickerView2 stickerView : stickers) {
            if (stickerView.isSelected()) {
                return stickerView;
            }
        }
        return null;
    }

    public int getSelectedStickerId() {
        StickerView2 selectedView = getSelectedSticker();
        return selectedView == null ? -1 : selectedView.getId();
    }

    public int getSelectedStickerIndex() {
        StickerView2 selectedView = getSelectedSticker();
        return selectedView == null ? -1 : stickers.indexOf(selectedView);
    }

    /**
     * Returns the live list; changing it bypasses addView and removeView.
     */
    public List<StickerView2> getStickerViewList() {
        return stickers;
    }

    /**
     * Only stickers added after this call receive the new listener.
     */
    public void setOnDrawControlListener(BaseDrawView.DrawControlListener listener) {
        this.drawControlListener = listener;
    }

    public void setOnStickerListener(StickerView2.StickerListener listener) {
        this.stickerListener = listener;
    }

    /**
     * Every event is intercepted, so children never get touches directly and all routing runs
     * through the handlers below.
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
        StickerView2 stickerView = getSelectedSticker();
        // Otherwise the base class handles the move and the sticker is invalidated so it redraws
        // afterwards.
        if (stickerView != null && (stickerView.isActive() || stickerView.drawMask)) {
            dispatchDragToSelected(ev);
        } else {
            super.onTouchMove(ev);
            if (stickerView != null) stickerView.invalidate();
        }
    }

    @Override
    public void onPointerDown(MotionEvent ev) {
        StickerView2 stickerView = getSelectedSticker();
        // Unlike single-finger moves, a mask-drawing sticker leaves multi-touch to the base class;
        // only an active, non-drawing sticker suppresses it.
        if (stickerView == null || !stickerView.isActive() || stickerView.drawMask) {
            super.onPointerDown(ev);
        }
        dispatchUpToSelected(ev);
    }

    @Override
    public void onMultiTouchMove(MotionEvent ev) {
        StickerView2 stickerView = getSelectedSticker();
        // Same test as onPointerDown, so a pinch that started on the base class keeps going there.
        if (stickerView == null || !stickerView.isActive() || stickerView.drawMask) {
            super.onMultiTouchMove(ev);
            if (stickerView != null) stickerView.invalidate();
        } else {
            dispatchMoveToSelected(ev);
        }
    }
}
