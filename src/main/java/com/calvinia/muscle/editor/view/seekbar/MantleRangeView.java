/*
 * Range selector laid over a VideoSeekBar thumbnail strip, made of a left handle, a right handle
 * and a middle region, that edits the start and end times of a MantleInfoBean. Times and pixels
 * convert linearly: pixel = time / durationUs * thumbnail width. Touches pick a target on
 * ACTION_DOWN, and moves then resize the handle's layout params. When a finger nears a screen
 * edge, scrollTimer starts and the null-event branches of dragLeft/dragRight step the times
 * directly and rebuild the layout through updateLayout. syncBeanFromViews writes pixel positions
 * back into the bean, and start and end are always kept at least 100_000 time units apart by every
 * drag path.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.prilaren.utils.ViewPointUtil;
import com.calvinia.muscle.editor.bean.MantleInfoBean;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class MantleRangeView extends FrameLayout {
    private VideoSeekBar videoSeekBar;
    private View pressedView;
    /**
     * Last touch x in this view's coordinates; it is updated on each move so drags apply
     * incremental deltas.
     */
    private float downX;
    private MantleLeftView leftIcon;
    private MantleRightView rightIcon;
    private MantleMidView midRegion;
    private MantleInfoBean mantleInfoBean;
    public DragTarget dragTarget = DragTarget.NONE;
    private CountDownTimer scrollTimer;
    private boolean autoScrolling;
    /**
     * Pixels scrolled per auto-scroll tick: -10 near the left edge, +10 near the right.
     */
    private int scrollStep;
    private Callback callback;

    protected MantleRangeView() {
        super(null);
    }

    public enum DragTarget {
        NONE, LEFT_ICON, RIGHT_ICON, MID_REGION
    }

    public interface Callback {
        void onChanged();
    }

    // Starts auto-scrolling while the touch point is within 50dp of a screen edge.
    private void checkEdgeScroll(MotionEvent event) {
        PointF p = new PointF(event.getX(), event.getY());
        // Converts the touch point into scroll-view coordinates so the 50dp edge test compares
        // against screen-visible positions.
        ViewPointUtil.mapPointFromView(p, this, videoSeekBar.scrollView);
        if (p.x < ScreenUtils.dpToPx(50.0F) || ScreenUtils.getScreenWidth() - p.x < ScreenUtils.dpToPx(50.0F)) {
            // Scrolling is started only once; further moves inside the edge zone leave the running
            // timer and its direction alone.
            if (!autoScrolling && scrollTimer != null) {
                scrollStep = p.x < ScreenUtils.dpToPx(50.0F) ? -10 : 10;
                autoScrolling = true;
                scrollTimer.start();
            }
        } else {
            // Leaving the edge zone first commits the current handle positions to the bean, then
            // stops scrolling.
            syncBeanFromViews();
            autoScrolling = false;
            if (scrollTimer != null) {
                scrollTimer.cancel();
            }
        }
    }

    private void selectTarget(View view, MotionEvent event) {
        callback.onChanged();
        // Without a pressed view no target is chosen, so dragTarget stays as it was.
        if (pressedView == null) {
            return;
        }
        long curTime = System.currentTimeMillis();
        if (view == leftIcon) {
            dragTarget = DragTarget.LEFT_ICON;
            downX = event.getX();
        } else if (view == midRegion) {
            dragTarget = DragTarget.MID_REGION;
            int width = getWidth();
            int leftMargin = getLeftMargin();
        } else if (view == rightIcon) {
            dragTarget = DragTarget.RIGHT_ICON;
            downX = event.getX();
        }
    }

    /**
     * A null event means one auto-scroll tick. The start time shifts by
     * durationUs*scrollStep/thumbnailWidth; for example, a duration of 10_000_000, a 1000px strip
     * and a step of 10 give 100_000 per tick.
     */
    private void dragLeft(MotionEvent event) {
        if (event == null) {
            getMantleInfoBean().setStartTime((long) Math.min(getMantleInfoBean().getStartTime()
                + (float) (videoSeekBar.durationUs * scrollStep) / videoSeekBar.thumbnailView.getWidth(), videoSeekBar.durationUs));
            videoSeekBar.scrollView.scrollTo(videoSeekBar.scrollView.getScrollX() + scrollStep, 0);
            // Hitting the minimum gap to the end time or zero stops the timer and pins the start
            // time at that limit.
            if (getMantleInfoBean().getStartTime() > getMantleInfoBean().getEndTime() - 100_000) {
                scrollTimer.cancel();
                getMantleInfoBean().setStartTime(getMantleInfoBean().getEndTime() - 100_000);
            }
            if (getMantleInfoBean().getStartTime() < 0) {
                getMantleInfoBean().setStartTime(0);
                scrollTimer.cancel();
            }
            updateLayout();
            videoSeekBar.refreshTimeMarks();
        } else {
            // Manual dragging is suspended while auto-scrolling so the two paths don't both move
            // the handle.
            if (!autoScrolling) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftIcon.getLayoutParams();
                lp.leftMargin += Math.round(event.getX() - downX);
                // Pixel width of the 100_000 minimum gap; with the numbers above it is 10px.
                float minWidth = 1f * 100_000 / videoSeekBar.durationUs * videoSeekBar.thumbnailView.getWidth();
                lp.leftMargin = (int) Math.min(Math.max(lp.leftMargin, 0), rightIcon.getLeft() - leftIcon.getWidth() - minWidth);
                leftIcon.setLayoutParams(lp);
            }
            downX = event.getX();
            checkEdgeScroll(event);
        }
    }

    /**
     * Mirrors dragLeft, but the right edge is moved by resizing this view's own width rather than
     * a margin.
     */
    private void dragRight(MotionEvent event) {
        if (event == null) {
            getMantleInfoBean().setEndTime((long) Math.min(getMantleInfoBean().getEndTime()
                + (float) (videoSeekBar.durationUs * scrollStep) / videoSeekBar.thumbnailView.getWidth(), videoSeekBar.durationUs));
            videoSeekBar.scrollView.scrollTo(videoSeekBar.scrollView.getScrollX() + scrollStep, 0);
            if (getMantleInfoBean().getEndTime() < getMantleInfoBean().getStartTime() + 100_000) {
                scrollTimer.cancel();
                getMantleInfoBean().setEndTime(getMantleInfoBean().getStartTime() + 100_000);
            }
            if (getMantleInfoBean().getEndTime() > videoSeekBar.durationUs) {
                getMantleInfoBean().setEndTime(videoSeekBar.durationUs);
                scrollTimer.cancel();
            }
            updateLayout();
            videoSeekBar.refreshTimeMarks();
        } else {
            if (!autoScrolling) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                lp.width += Math.round(event.getX() - downX);
                float minWidth = 1f * 100_000 / videoSeekBar.durationUs * videoSeekBar.thumbnailView.getWidth();
                // Width runs from the view's left edge, so it includes the left margin and two
                // handle widths; the upper bound is the strip width plus two handle widths.
                lp.width = (int) Math.min(videoSeekBar.thumbnailView.getWidth() + rightIcon.getWidth() * 2,
                    Math.max(lp.width, leftIcon.getWidth() * 2 + ((RelativeLayout.LayoutParams) leftIcon.getLayoutParams()).leftMargin + minWidth));
                setLayoutParams(lp);
            }
            downX = event.getX();
            checkEdgeScroll(event);
        }
    }

    /**
     * Inverse of updateLayout for the dragged target. The end is derived from the right handle's
     * right edge minus two handle widths; for example, right=520 with a 10px handle gives 500px,
     * which is half the duration on a 1000px strip. NONE changes nothing.
     */
    private void syncBeanFromViews() {
        switch (dragTarget) {
            case LEFT_ICON:
                mantleInfoBean.setStartTime((long) (1f * getLeftMargin() / videoSeekBar.thumbnailView.getWidth()
                    * videoSeekBar.durationUs));
                break;
            case MID_REGION: {
                mantleInfoBean.setStartTime((long) (1f * getLeftMargin() / videoSeekBar.thumbnailView.getWidth()
                    * videoSeekBar.durationUs));
                mantleInfoBean.setEndTime((long) (1f * (rightIcon.getRight() - rightIcon.getWidth() * 2)
                    / videoSeekBar.thumbnailView.getWidth() * videoSeekBar.durationUs));
                break;
            }
            case RIGHT_ICON:
                mantleInfoBean.setEndTime((long) (1f * (rightIcon.getRight() - rightIcon.getWidth() * 2)
                    / videoSeekBar.thumbnailView.getWidth() * videoSeekBar.durationUs));
                break;
        }
    }

    private void notifyCallback() {
        if (callback != null) {
            // Any target other than LEFT_ICON or MID_REGION, including NONE, is reported as RIGHT.
            getMantleInfoBean().setMoveType(dragTarget == DragTarget.LEFT_ICON ? MantleInfoBean.MoveType.LEFT
                : dragTarget == DragTarget.MID_REGION ? MantleInfoBean.MoveType.MID : MantleInfoBean.MoveType.RIGHT);
            callback.onChanged();
        }
    }

    /**
     * Rebuilds the views from the bean's times: the start time sets the left margin, and the span
     * plus 2*markOffset plus that margin sets this view's width.
     */
    public void updateLayout() {
        int lMargin = (int) (1f * mantleInfoBean.getStartTime() / videoSeekBar.durationUs
            * videoSeekBar.thumbnailView.getWidth());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftIcon.getLayoutParams();
        lp.leftMargin = lMargin;
        leftIcon.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) getLayoutParams();
        float mWidth = 1f * (mantleInfoBean.getEndTime() - mantleInfoBean.getStartTime())
            / videoSeekBar.durationUs * videoSeekBar.thumbnailView.getWidth();
        lp.width = (int) mWidth + videoSeekBar.markOffset * 2 + getLeftMargin();
        setLayoutParams(lp);

        post(() -> {
        });
    }

    public int getLeftMargin() {
        return ((RelativeLayout.LayoutParams) leftIcon.getLayoutParams()).leftMargin;
    }

    public MantleInfoBean getMantleInfoBean() {
        return mantleInfoBean;
    }

    public void release() {
        try {
            // Exceptions raised during cleanup are caught and ignored, so a failure stops the
            // remaining steps silently.
            scrollTimer.cancel();
            scrollTimer = null;
            BitmapUtils.recycleBitmap(getMantleInfoBean().getMarkBitmap());
        } catch (Exception e) {
        }
    }

    public void onMove(MotionEvent event) {
        onDrag(event);
    }

    /**
     * Clears the drag state, so later moves do nothing until a new ACTION_DOWN selects a target.
     */
    public void onUp(MotionEvent event) {
        pressedView = null;
        if (scrollTimer != null) {
            scrollTimer.cancel();
        }
        autoScrolling = false;
        dragTarget = DragTarget.NONE;
    }

    private void onDrag(MotionEvent event) {
        float x = event.getX();
        // Only the two handles move here; MID_REGION and NONE still notify the callback.
        switch (dragTarget) {
            case LEFT_ICON:
                dragLeft(event);
                break;
            case RIGHT_ICON:
                dragRight(event);
                break;
        }
        notifyCallback();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                selectTarget(pressedView, event);
                // A handle press consumes the down event. Any other press is handled as a move as
                // well.
                if (dragTarget == DragTarget.LEFT_ICON || dragTarget == DragTarget.RIGHT_ICON) {
                    return true;
                }
                // falls through to handle the down event as a move
            case MotionEvent.ACTION_MOVE:
                onMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onUp(event);
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setDownX(float downX) {
        this.downX = downX;
    }

    public void setMantleInfoBean(MantleInfoBean mantleInfoBean) {
        this.mantleInfoBean = mantleInfoBean;
        // Color.parseColor throws IllegalArgumentException for an unrecognized color string, so
        // the bean's color must be parseable.
        midRegion.setColor(Color.parseColor(mantleInfoBean.getMarkColorBean().getColor()));
        leftIcon.setBackgroundColor(Color.parseColor(getMantleInfoBean().getMarkColorBean().getColor()));
        rightIcon.setBackgroundColor(Color.parseColor(getMantleInfoBean().getMarkColorBean().getColor()));
    }

    public void setVideoSeekBar(VideoSeekBar videoSeekBar) {
        this.videoSeekBar = videoSeekBar;
    }
}
