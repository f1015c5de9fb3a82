/*
 * Overlay for cropping video. A crop frame is centered in the view at a given aspect ratio, and a
 * video rectangle sits beneath it; the user pans and zooms that rectangle through a Matrix.
 * setAspectRatio lays out the frame, sizes the video rect to cover it at the output aspect and
 * resets the matrix. A one-finger drag translates the matrix, clamped so the video keeps covering
 * the frame. A two-finger pinch scales around the fingers' midpoint, never below the base size,
 * then shifts the video back over the frame. Every change reports the frame and video, normalized
 * to the view size, to the listener. getRelativeCropRect expresses the frame in the video's own
 * 0-to-1 coordinates.
 */
package com.calvinia.muscle.editor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.math.MathUtils;

import com.calvinia.muscle.editor.render.util.FloatUtils;

public class VideoCropFrameView extends View {

    private final Paint cropPaint = new Paint();
    private final RectF cropRect = new RectF();
    private final RectF videoRect = new RectF();
    /**
     * The frame's width/height ratio, used by layoutCropRect.
     */
    private float aspectRatio = 1;
    /**
     * The first pointer's last position; onDrag updates it on each move so every delta is
     * incremental.
     */
    private final PointF firstPoint = new PointF();
    private final PointF secondPoint = new PointF();
    /**
     * Set when a second finger goes down and cleared only on ACTION_UP. This keeps a finger left
     * over after a pinch from dragging until all fingers lift.
     */
    private boolean dragging;
    private boolean pinching;
    private float lastDistance;
    /**
     * Maps videoRect from its base placement to where it is shown now. tempRect is scratch space
     * for the mapped result.
     */
    private final Matrix matrix = new Matrix();
    private final RectF tempRect = new RectF();

    public VideoCropFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        cropPaint.setAntiAlias(true);
        cropPaint.setColor(Color.parseColor("#5272FD"));
        cropPaint.setStyle(Paint.Style.STROKE);
    }

    private int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Grows rect to the given aspect around the same center, so the result covers rect. For
     * example, a 100x100 rect with aspect 2 keeps height 100, becomes 200 wide and moves its left
     * edge 50 to the left. The final else is reached only when neither comparison holds, as with
     * NaN.
     */
    private RectF fitAspect(float aspect, RectF rect) {
        float oriAspect = rect.width() / rect.height();
        float newWidth, newHeight;
        if (Math.abs(oriAspect - aspect) <= 0.00001f) {
            newWidth = rect.width();
            newHeight = rect.height();
        } else if (oriAspect < aspect) {
            newHeight = rect.height();
            newWidth = newHeight * aspect;
        } else if (oriAspect > aspect) {
            newWidth = rect.width();
            newHeight = newWidth / aspect;
        } else {
            newWidth = rect.width();
            newHeight = rect.height();
        }
        // Half of each growth goes on each side, which keeps the center fixed.
        float deltaWidth = (newWidth - rect.width()) * 0.5f;
        float deltaHeight = (newHeight - rect.height()) * 0.5f;
        float newLeft = rect.left - deltaWidth;
        float newTop = rect.top - deltaHeight;
        return new RectF(newLeft, newTop, newLeft + newWidth, newTop + newHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before setAspectRatio has run, the frame is empty, so nothing is drawn.
        if (cropRect.width() <= 0 || cropRect.height() <= 0) {
            return;
        }
        cropPaint.setStrokeWidth(dpToPx(2));
        canvas.drawRect(cropRect, cropPaint);

        // Each corner mark is 10% of the frame's shorter side long. The 3dp stroke is inset by
        // half its width so the thick marks lie inside the frame edges.
        float radius = Math.min(cropRect.width(), cropRect.height()) * 0.1f;
        cropPaint.setStrokeWidth(dpToPx(3));
        float offset = dpToPx(3) * 0.5f;
        float left = cropRect.left + offset;
        float top = cropRect.top + offset;
        float right = cropRect.right - offset;
        float bottom = cropRect.bottom - offset;
        // The lines come in pairs, horizontal and then vertical, for the top-left, top-right,
        // bottom-right and bottom-left corners.
        canvas.drawLine(cropRect.left, top, cropRect.left + radius, top, cropPaint);
        canvas.drawLine(left, cropRect.top, left, cropRect.top + radius, cropPaint);
        canvas.drawLine(cropRect.right - radius, top, cropRect.right, top, cropPaint);
        canvas.drawLine(right, cropRect.top, right, cropRect.top + radius, cropPaint);
        canvas.drawLine(right, cropRect.bottom - radius, right, cropRect.bottom, cropPaint);
        canvas.drawLine(cropRect.right - radius, bottom, cropRect.right, bottom, cropPaint);
        canvas.drawLine(cropRect.left, bottom, cropRect.left + radius, bottom, cropPaint);
        canvas.drawLine(left, cropRect.bottom - radius, left, cropRect.bottom, cropPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event, so this view receives all moves of a gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onFirstDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // One pointer drags only when no pinch has begun since the last ACTION_UP.
                if (event.getPointerCount() == 1 && !dragging) {
                    onDrag(event);
                } else if (event.getPointerCount() == 2) {
                    onPinch(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger sets up a pinch; further fingers do not reset it.
                if (event.getPointerCount() == 2) {
                    onSecondDown(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                onUp(event);
                break;
        }
        return true;
    }

    private void onFirstDown(MotionEvent event) {
        firstPoint.set(event.getX(), event.getY());
    }

    private void onDrag(MotionEvent event) {
        final float deltaX = event.getX() - firstPoint.x;
        final float deltaY = event.getY() - firstPoint.y;
        // The offset is clamped before translating, so the mapped video never uncovers an edge of
        // the frame.
        float[] result = computeDragOffset(deltaX, deltaY);
        matrix.postTranslate(result[0], result[1]);
        firstPoint.set(event.getX(), event.getY());
        notifyCropChanged();
    }

    private void onSecondDown(MotionEvent event) {
        firstPoint.set(event.getX(), event.getY());
        secondPoint.set(event.getX(1), event.getY(1));
        lastDistance = FloatUtils.distance(firstPoint, secondPoint);
        // The pinch is active only when both fingers start inside the frame; otherwise two-finger
        // moves do nothing.
        pinching = cropRect.contains(firstPoint.x, firstPoint.y) && cropRect.contains(secondPoint.x, secondPoint.y);
        dragging = true;
    }

    private void onPinch(MotionEvent event) {
        if (!pinching) return;
        firstPoint.set(event.getX(), event.getY());
        secondPoint.set(event.getX(1), event.getY(1));
        final float midX = (firstPoint.x + secondPoint.x) * 0.5f;
        final float midY = (firstPoint.y + secondPoint.y) * 0.5f;
        final float distance = FloatUtils.distance(firstPoint, secondPoint);
        // The step scale is the ratio of finger distances. For example, going from 200 to 220 px
        // gives 1.1.
        float scale = computeMinScale(distance / lastDistance);
        matrix.postScale(scale, scale, midX, midY);
        lastDistance = distance;
        // Scaling around the midpoint can pull an edge inside the frame, so the video is shifted
        // back to cover it.
        clampVideoToCrop();
        notifyCropChanged();
    }

    private void onUp(MotionEvent event) {
        dragging = false;
    }

    /**
     * Works out one shift per axis: if the video's left edge has moved right of the frame's left
     * edge, the video moves left by the gap. Otherwise the right edge is checked in the same way,
     * and likewise top and bottom.
     */
    private void clampVideoToCrop() {
        tempRect.set(videoRect);
        matrix.mapRect(tempRect);
        float offsetX = 0;
        float offsetY = 0;
        if (cropRect.left < tempRect.left) {
            offsetX = cropRect.left - tempRect.left;
        } else if (cropRect.right > tempRect.right) {
            offsetX = cropRect.right - tempRect.right;
        }
        if (cropRect.top < tempRect.top) {
            offsetY = cropRect.top - tempRect.top;
        } else if (cropRect.bottom > tempRect.bottom) {
            offsetY = cropRect.bottom - tempRect.bottom;
        }
        matrix.postTranslate(offsetX, offsetY);
    }

    /**
     * While the video covers the frame, leftDiff is 0 or more and rightDiff is 0 or less, which
     * gives the allowed translation range. For example, video 0..200 and frame 50..150 limit
     * deltaX to -50..50.
     */
    private float[] computeDragOffset(float deltaX, float deltaY) {
        tempRect.set(videoRect);
        matrix.mapRect(tempRect);

        float leftDiff = cropRect.left - tempRect.left;
        float rightDiff = cropRect.right - tempRect.right;
        float topDiff = cropRect.top - tempRect.top;
        float bottomDiff = cropRect.bottom - tempRect.bottom;

        deltaX = MathUtils.clamp(deltaX, rightDiff, leftDiff);
        deltaY = MathUtils.clamp(deltaY, bottomDiff, topDiff);

        return new float[]{deltaX, deltaY};
    }

    /**
     * videoRect.width / mapped width is the factor that would bring the video back to its base
     * width. Taking the max keeps the total scale at or above the base size. For example, a mapped
     * width of 300 over a base of 200 gives 0.667, so a pinch of 0.5 is raised to 0.667.
     */
    private float computeMinScale(float scale) {
        tempRect.set(videoRect);
        matrix.mapRect(tempRect);
        float widthScale = videoRect.width() / tempRect.width();
        return Math.max(scale, widthScale);
    }

    private OnCropRectChangedListener listener;

    public void setCropRectChangedListener(OnCropRectChangedListener listener) {
        this.listener = listener;
    }

    private void notifyCropChanged() {
        if (listener != null) {
            listener.onCropRectChanged(getCropRect(), getVideoRect());
        }
    }

    /**
     * Divided by the view size, so values inside the view fall between 0 and 1.
     */
    private RectF getCropRect() {
        float left = cropRect.left / getWidth();
        float right = cropRect.right / getWidth();
        float top = cropRect.top / getHeight();
        float bottom = cropRect.bottom / getHeight();
        return new RectF(left, top, right, bottom);
    }

    /**
     * The video can extend past the view, so these values may be below 0 or above 1.
     */
    private RectF getVideoRect() {
        tempRect.set(videoRect);
        matrix.mapRect(tempRect);
        float left = tempRect.left / getWidth();
        float right = tempRect.right / getWidth();
        float top = tempRect.top / getHeight();
        float bottom = tempRect.bottom / getHeight();
        return new RectF(left, top, right, bottom);
    }

    /**
     * Resetting the matrix drops any earlier pan and zoom, leaving the video at its fitted base
     * placement.
     */
    private void applyAspect(float outputAspect) {
        RectF aspectRect = fitAspect(outputAspect, cropRect);
        videoRect.set(aspectRect);
        matrix.reset();
    }

    private void layoutCropRect() {
        // Fits the largest frame of aspectRatio into the view and centers it. For example, a
        // 1000x500 view with ratio 1 gives a 500x500 frame with its left edge at 250.
        final float viewAspect = getWidth() / (float) getHeight();
        float frameWidth;
        float frameHeight;
        if (viewAspect > aspectRatio) {
            frameHeight = getHeight();
            frameWidth = frameHeight * aspectRatio;
        } else {
            frameWidth = getWidth();
            frameHeight = frameWidth / aspectRatio;
        }
        // A size within 1 px of the view is snapped to the exact size, so float rounding leaves no
        // thin gap.
        if (Math.abs(frameWidth - (float) getWidth()) < 1) {
            frameWidth = getWidth();
        }
        if (Math.abs(frameHeight - (float) getHeight()) < 1) {
            frameHeight = getHeight();
        }
        cropRect.left = (getWidth() - frameWidth) * 0.5f;
        cropRect.right = cropRect.left + frameWidth;
        cropRect.top = (getHeight() - frameHeight) * 0.5f;
        cropRect.bottom = cropRect.top + frameHeight;
    }

    /**
     * Returns the frame as fractions of the mapped video. For example, a video spanning 0..200 and
     * a frame spanning 50..150 give 0.25 to 0.75 horizontally.
     */
    public RectF getRelativeCropRect() {
        tempRect.set(videoRect);
        matrix.mapRect(tempRect);
        float cropWidth = cropRect.width() / tempRect.width();
        float cropHeight = cropRect.height() / tempRect.height();
        float cropLeft = (cropRect.left - tempRect.left) / tempRect.width();
        float cropTop = (cropRect.top - tempRect.top) / tempRect.height();
        return new RectF(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);
    }

    public void setAspectRatio(float outputRatio, float frameRatio) {
        // The frame ratio is stored at once; the layout work waits until the view has a size.
        aspectRatio = frameRatio;
        Runnable runnable = () -> {
            layoutCropRect();
            applyAspect(outputRatio);
            notifyCropChanged();
            invalidate();
        };
        // A width of 0 means the view is not laid out yet, so the work is posted to run later on
        // the UI thread, after pending layout.
        if (getWidth() > 0) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public interface OnCropRectChangedListener {

        void onCropRectChanged(RectF cropRect, RectF videoRect);
    }
}
