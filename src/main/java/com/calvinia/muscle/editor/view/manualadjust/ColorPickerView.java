/*
 * Hosts one ColorCircleView, centred by constraints, that the user drags within the bounds that
 * transformHelper maps for the content. A down event inside the circle's rectangle starts a drag:
 * it reports onPress, then onDrag for each move that changes the centre, and onMove on release.
 * Touches that miss the circle are forwarded to transformView instead. A quick tap that lands away
 * from the circle also reports onClose. The dragging flag set on down decides how every later
 * event of the gesture is routed.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.util.GeometryUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.TouchTransformLayout;

public class ColorPickerView extends TouchTransformLayout {
    /**
     * Fixed circle size. The getters below return these values, not the measured size.
     */
    private int viewWidth = ScreenUtils.dpToPx(134f);
    private int viewHeight = ScreenUtils.dpToPx(134f);
    private ColorCircleView circleView;

    /**
     * Time of the last down that missed the circle, used to detect a tap on release.
     */
    private long pressTime;
    private PointF center = new PointF();
    /**
     * Last finger position applied to a drag, so each move is applied as a delta from it.
     */
    private PointF lastTouch = new PointF();
    private RectF bounds = new RectF();
    /**
     * Centre reported most recently, so onDrag fires only when the centre actually moved.
     */
    private PointF lastCenter = new PointF();

    private boolean dragging;

    private ColorPickerListener listener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initCircle(context);
    }

    private void initCircle(Context context) {
        circleView = new ColorCircleView(context);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(viewWidth, viewHeight);
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        circleView.setLayoutParams(layoutParams);
        addView(circleView);
    }

    /**
     * Tests the circle view's rectangular bounds, so the corners outside the drawn circle also
     * count as a hit.
     */
    private boolean hitCircle(float x, float y) {
        return x >= circleView.getX() && x <= circleView.getX() + circleView.getWidth()
                && y >= circleView.getY() && y <= circleView.getY() + circleView.getHeight();
    }

    private void updateCenter() {
        // Centre in this layout's coordinates, which are the coordinates passed to every listener
        // callback.
        center.set(circleView.getX() + circleView.getWidth() / 2f, circleView.getY() + circleView.getHeight() / 2f);
    }

    @Override
    public void onTouchUp2(MotionEvent event) {
        // A tap means the finger moved less than 5px from the down point and was released within
        // 200ms. Both limits are checked against values recorded on the down event.
        if (!dragging) {
            // a short tap outside the circle closes the picker
            if (GeometryUtils.distance(lastTouch.x, lastTouch.y, event.getX(), event.getY()) < 5
                    && System.currentTimeMillis() - pressTime < 200) {
                if (listener != null) {
                    listener.onClose();
                }
            }
            if (transformView != null) {
                transformView.onTouchEvent(event);
            }
        } else if (listener != null) {
            // Reports the centre where the drag ended.
            updateCenter();
            listener.onMove(center.x, center.y);
        }
    }

    /**
     * Uses the current measured sizes, so it only centres correctly after layout.
     */
    public void centerCircle() {
        circleView.setX((getWidth() - circleView.getWidth()) / 2f);
        circleView.setY((getHeight() - circleView.getHeight()) / 2f);
    }

    public int getColorPickerViewHeight() {
        return viewHeight;
    }

    public int getColorPickerViewWidth() {
        return viewWidth;
    }

    public void setColor(int color) {
        // Setting a colour also turns on the colour display.
        circleView.setShowColor(true);
        circleView.setColor(color);
    }

    public void setColorPickerListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    public void setShowColor(boolean show) {
        circleView.setShowColor(show);
    }

    @Override
    public boolean onTouchDown2(MotionEvent event) {
        lastTouch.set(event.getX(), event.getY());
        // This decision holds for the whole gesture, including extra pointers.
        dragging = hitCircle(event.getX(), event.getY());

        if (dragging) {
            if (listener != null) {
                updateCenter();
                listener.onPress(center.x, center.y);
                // lastCenter is only updated when a listener is set, just as onDrag is only
                // reported to one.
                lastCenter.set(center);
            }
        } else {
            pressTime = System.currentTimeMillis();
            if (transformView != null) {
                transformView.onTouchEvent(event);
            }
        }
        // Returns true for every down so that the rest of the gesture is delivered here.
        return true;
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        if (!dragging) {
            if (transformView != null) {
                transformView.onTouchEvent(event);
            }
            return;
        }

        float touchX = event.getX();
        float touchY = event.getY();
        float dx = touchX - lastTouch.x;
        float dy = touchY - lastTouch.y;

        float newX = circleView.getX() + dx;
        float newY = circleView.getY() + dy;

        int selfWidth = circleView.getWidth();
        int selfHeight = circleView.getHeight();

        // If no mapped bounds are available, the move is dropped. lastTouch keeps its old value,
        // so the next move applies the combined delta.
        if (!transformHelper.fillMappedBounds(bounds)) {
            return;
        }

        // The allowed area is the mapped content bounds cut down to this view's own rectangle.
        float parentLeft = Math.max(0, bounds.left);
        float parentRight = Math.min(getWidth(), bounds.right);
        float parentTop = Math.max(0, bounds.top);
        float parentBottom = Math.min(getHeight(), bounds.bottom);

        // keep the circle's center inside the allowed area
        if (newX + selfWidth / 2f < parentLeft) {
            // Clamps the centre, not the edge, so up to half the circle can extend past the area.
            // For example, with parentLeft 0 and a width of 100, newX -80 puts the centre at -30,
            // so newX is set to -50.
            newX = parentLeft - selfWidth / 2f;
        } else if (newX + selfWidth / 2f > parentRight) {
            newX = parentRight - selfWidth / 2f;
        }

        if (newY + selfHeight / 2f < parentTop) {
            newY = parentTop - selfHeight / 2f;
        } else if (newY + selfHeight / 2f > parentBottom) {
            newY = parentBottom - selfHeight / 2f;
        }

        circleView.setX(newX);
        circleView.setY(newY);

        // Stores the raw finger position even when the circle was clamped. The circle follows
        // finger deltas, not the absolute finger position.
        lastTouch.set(touchX, touchY);

        if (listener != null) {
            updateCenter();
            if (!center.equals(lastCenter)) {
                listener.onDrag(center.x, center.y);
            }
            lastCenter.set(center);
        }
    }

    @Override
    public void onPointerDown(MotionEvent event) {
        // Extra pointers are only forwarded when the gesture did not start on the circle. The same
        // rule holds for the two handlers below.
        super.onPointerDown(event);
        if (!dragging) {
            if (transformView != null) {
                transformView.onTouchEvent(event);
            }
        }
    }

    @Override
    public void onMultiTouchMove(MotionEvent event) {
        super.onMultiTouchMove(event);
        if (!dragging) {
            if (transformView != null) {
                transformView.onTouchEvent(event);
            }
        }
    }

    @Override
    public void onPointerUp(MotionEvent event) {
        super.onPointerUp(event);
        if (!dragging) {
            if (transformView != null) {
                transformView.onTouchEvent(event);
            }
        }
    }

    /**
     * Every coordinate is the circle's centre in the picker layout's coordinates.
     */
    public interface ColorPickerListener {
        void onPress(float viewX, float viewY);

        void onDrag(float viewX, float viewY);

        void onMove(float viewX, float viewY);

        void onClose();
    }
}
