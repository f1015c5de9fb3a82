/*
 * Draws a pair of bitmap pieces, a top piece and a bottom piece, around each rectangle in a list
 * and highlights the selected one. It also reports taps inside a rectangle to a listener. setRects
 * stores rectangles given as fractions of the view size and calls layoutRects, which converts them
 * to pixel frames in formatRects using viewWidth, viewHeight and the bitmap aspect ratios; onDraw
 * paints only from formatRects. setViewSize has to be called before setRects, because the size is
 * read only during layout. Bitmaps are decoded in the constructor and recycled on detach, after
 * which layout and drawing do nothing.
 */
package com.calvinia.muscle.editor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class FaceFrameView extends View {
    /**
     * Scratch rectangles reused by layoutRects and onDraw, so neither allocates per frame; they
     * only hold the pieces computed last.
     */
    private final RectF upRect = new RectF();
    private final RectF downRect = new RectF();

    /**
     * Rectangles in fractions of view width and height, as selectRectAt compares them against
     * touch coordinates divided by the view size.
     */
    private RectF[] rects;
    /**
     * One pixel frame per entry of rects, in the same order, rebuilt on each layoutRects call.
     */
    private final List<RectF> formatRects = new ArrayList<>(5);
    private OnRectSelectListener rectSelectListener;

    /**
     * -1 means no rectangle is drawn with the selected bitmaps.
     */
    private int selectedIndex = -1;

    /**
     * Starting at 1 keeps the divisions in selectRectAt finite before setViewSize is called.
     */
    private int viewWidth = 1;
    private int viewHeight = 1;

    private boolean detached;
    private boolean faceMode;

    private Bitmap faceUpSelected;
    private Bitmap faceDownSelected;
    private Bitmap faceUp;
    private Bitmap faceDown;
    private Bitmap bodyUpSelected;
    private Bitmap bodyDownSelected;
    private Bitmap bodyUp;
    private Bitmap bodyDown;

    /**
     * When true, the touch listener returns whether a DOWN hit a rectangle, so a miss is not
     * consumed; when false, every event reaching the listener is consumed.
     */
    private boolean dispatchDown = false;

    public FaceFrameView(Context context) {
        super(context);
        loadBitmaps();
    }

    private void layoutRects() {
        formatRects.clear();
        // A null faceUpSelected means recycleBitmaps has run, so there is nothing left to measure.
        if (rects == null || detached || faceUpSelected == null) {
            return;
        }
        final int vw = viewWidth;
        final int vh = viewHeight;
        for (int i = 0; i < rects.length; i++) {
            // Example: left 0.2 and width 0.5 in a 1000 px wide view give rectL 200 and rectW 500.
            float rectW = rects[i].width() * vw;
            float rectL = rects[i].left * vw;
            float rectT = rects[i].top * vh;
            float rectB = rects[i].bottom * vh;

            //bitmap
            Bitmap tu;
            if (selectedIndex == i) {
                tu = faceMode ? faceUpSelected : bodyUpSelected;
            } else {
                tu = faceMode ? faceUp : bodyUp;
            }
            // The top piece keeps its bitmap aspect at the frame width: a 200x100 bitmap with
            // rectW 500 gives hu 250, with the bottom clamped to the view height.
            float ru = tu.getWidth() * 1f / tu.getHeight();
            float hu = rectW / ru;
            upRect.left = rectL;
            upRect.top = rectT;
            upRect.right = rectL + rectW;
            upRect.bottom = Math.min(vh, rectT + hu);

            Bitmap td;
            if (selectedIndex == i) {
                td = faceMode ? faceDownSelected : bodyDownSelected;
            } else {
                td = faceMode ? faceDown : bodyDown;
            }
            // The bottom piece is anchored at the rectangle's bottom edge and rises by its own
            // scaled height.
            float rd = td.getWidth() * 1f / td.getHeight();
            float hd = rectW / rd;
            downRect.left = rectL;
            downRect.bottom = Math.min(vh, rectB);
            downRect.right = rectL + rectW;
            downRect.top = downRect.bottom - hd;

            // Keeps each piece from extending past the other piece's outer edge when the rectangle
            // is shorter than both pieces together.
            downRect.top = Math.max(upRect.top, downRect.top);
            upRect.bottom = Math.min(downRect.bottom, upRect.bottom);
            // The minimum gap is 5dp in face mode and 15dp in body mode, but the check below only
            // acts in body mode.
            float min = ScreenUtils.dpToPx(faceMode ? 5 : 15);
            // When the gap is too small, both pieces are re-centred on their common midpoint with
            // exactly min between them. The width then shrinks to match the top piece's new height
            // at the top bitmap's aspect, so the frame gets narrower instead of overlapping.
            if (downRect.top - upRect.bottom < min && !faceMode) {
                float cy = (upRect.centerY() + downRect.centerY()) / 2f;
                float cx = (upRect.centerX() + downRect.centerX()) / 2f;
                upRect.bottom = cy - min / 2f;
                downRect.top = cy + min / 2f;

                float width = upRect.height() * (tu.getWidth() / (float) tu.getHeight());
                upRect.left = cx - width / 2f;
                upRect.right = cx + width / 2f;

                downRect.left = upRect.left;
                downRect.right = upRect.right;
            }
            // The frame spans from the top of the top piece to the bottom of the bottom piece;
            // onDraw derives both pieces again from it.
            formatRects.add(new RectF(upRect.left, upRect.top, downRect.right, downRect.bottom));
        }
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

        // The touch listener is installed here as well, so it is active from construction.
        setOnTouchListener(touchListener);
    }

    private void recycleBitmaps() {
        // Each bitmap is nulled after recycling, so the null checks in layoutRects and onDraw see
        // that they are gone.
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

    public boolean containsScreenPoint(float screenX, float screenY) {
        int[] pt = new int[]{0, 0};
        // Converts screen coordinates to view-local ones by subtracting the view's position on
        // screen before hit-testing.
        getLocationOnScreen(pt);
        return selectRectAt(screenX - pt[0], screenY - pt[1]);
    }

    /**
     * Hit-tests a view-local point against the normalized rectangles with inclusive edges; the
     * first match in array order wins. It reports the index to the listener but does not change
     * selectedIndex. It returns true on a hit even when no listener is set.
     */
    public boolean selectRectAt(float x, float y) {
        if (rects == null) {
            return false;
        }
        x /= viewWidth;
        y /= viewHeight;
        int index = -1;
        for (int i = 0; i < rects.length; i++) {
            if (rects[i].left <= x && rects[i].right >= x
                    && rects[i].top <= y && rects[i].bottom >= y) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return false;
        }
        if (rectSelectListener != null) {
            rectSelectListener.onSelect(index);
        }
        return true;
    }

    public void setViewSize(int width, int height) {
        viewHeight = height;
        viewWidth = width;
    }

    /**
     * Returns new rectangles in screen coordinates, inset from each frame. The horizontal inset is
     * 8.8% of the width times 0.8 in face mode (4.8% times 0.8 in body mode), and the vertical
     * inset is 5.6% (body: 4.8%). Example: a 500 px wide face frame gives ml 35.2 and mt 28. It
     * returns an empty list before any layout.
     */
    public List<RectF> getFormatRects() {
        if (formatRects == null || formatRects.isEmpty()) {
            return new ArrayList<>(0);
        }
        int[] pt = new int[2];
        getLocationOnScreen(pt);
        List<RectF> rects = new ArrayList<>(formatRects.size());
        for (RectF rect : formatRects) {
            float ml = rect.width() * (faceMode ? 0.088f : .048f);
            float mt = rect.width() * (faceMode ? 0.056f : .048f);
            ml *= 0.8f;
            RectF r = new RectF(rect);
            float w = r.width(), h = r.height();
            // Shifts the frame by the view's screen position while keeping its size.
            r.left += pt[0];
            r.top += pt[1];
            r.right = r.left + w;
            r.bottom = r.top + h;

            r.left += ml;
            r.top += mt;
            r.right -= ml;
            r.bottom -= mt;
            rects.add(r);
        }
        return rects;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public Size getViewSize() {
        return new Size(viewWidth, viewHeight);
    }

    public int getViewWidth() {
        return viewWidth;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set before recycling, so any later layoutRects call returns early instead of reading
        // recycled bitmaps.
        detached = true;
        super.onDetachedFromWindow();
        recycleBitmaps();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A null or recycled bodyUpSelected means recycleBitmaps has run, so drawing stops.
        if (formatRects == null || bodyUpSelected == null || bodyUpSelected.isRecycled()) {
            return;
        }
        for (int index = 0; index < formatRects.size(); index++) {
            RectF rect = formatRects.get(index);

            Bitmap tu;
            if (selectedIndex == index) {
                if (faceMode) {
                    tu = faceUpSelected;
                } else {
                    tu = bodyUpSelected;
                }
            } else {
                if (faceMode) {
                    tu = faceUp;
                } else {
                    tu = bodyUp;
                }
            }
            Bitmap td;
            if (selectedIndex == index) {
                if (faceMode) {
                    td = faceDownSelected;
                } else {
                    td = bodyDownSelected;
                }
            } else {
                if (faceMode) {
                    td = faceDown;
                } else {
                    td = bodyDown;
                }
            }

            // Both pieces are recomputed from the frame at its width and their bitmap aspect, top
            // piece at the top and bottom piece at the bottom. drawBitmap then stretches each
            // bitmap into its rectangle.
            float ru = tu.getWidth() * 1f / tu.getHeight();
            float hu = rect.width() / ru;
            upRect.set(rect.left, rect.top, rect.right, rect.top + hu);
            float rd = td.getWidth() * 1f / td.getHeight();
            float hd = rect.width() / rd;
            downRect.set(rect.left, rect.bottom - hd, rect.right, rect.bottom);
            canvas.drawBitmap(tu, null, upRect, null);
            canvas.drawBitmap(td, null, downRect, null);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private final OnTouchListener touchListener = (v, event) -> {
        // Returning false lets the touch reach the view's own handling when there is nothing to
        // select.
        if (rects == null || rectSelectListener == null) {
            return false;
        }
        // Only a DOWN is hit-tested; any other action falls through and is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean contains = selectRectAt(event.getX(), event.getY());
            if (dispatchDown) {
                return contains;
            }
        }
        return true;
    };

    public void setDispatchDown(boolean dispatchDown) {
        this.dispatchDown = dispatchDown;
    }

    public void setFace(boolean face) {
        this.faceMode = face;
    }

    public void setRectSelectListener(OnRectSelectListener rectSelectListener) {
        this.rectSelectListener = rectSelectListener;
    }

    /**
     * Layout runs immediately with the current size, mode and selection, so set those first.
     */
    public void setRects(RectF[] rects) {
        this.rects = rects;
        layoutRects();
        invalidate();
    }

    /**
     * Skips the redraw when the index is unchanged. It only invalidates, so formatRects keeps the
     * layout from the last setRects.
     */
    public void setSelectRect(int selectedIndex) {
        if (this.selectedIndex == selectedIndex) {
            return;
        }
        this.selectedIndex = selectedIndex;
        invalidate();
    }

    /**
     * Receives the array index of the rectangle that contains the touch.
     */
    public interface OnRectSelectListener {
        void onSelect(int rectIndex);
    }
}
