/*
 * Horizontal scroller for the video thumbnail strip that turns the scroll position into a playback
 * time at the screen centre and supports pinch zoom of the strip. One-finger drags go to
 * HorizontalScrollView. A second finger records a pinch anchor, and later moves use it to resize
 * the thumbnail view and the shadow mask, while scrollToPosition* use it to keep the anchor under
 * the fingers. Times go to the seek bar callback during held drags, on release, and when
 * computeScroll finds the scroll finished. setVideoSeekBar must be called first, since most paths
 * dereference seekBar and its callback.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.calvinia.muscle.editor.util.GeometryUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MScrollView extends HorizontalScrollView implements GestureDetector.OnGestureListener {
    /**
     * Scroll offset at the moment the second finger went down.
     */
    public float startScrollX;
    /**
     * Pixel offset of the pinch centre within the strip at pinch start. It always equals that
     * centre's strip x.
     */
    public float startOffset;
    /**
     * Pinch centre as a fraction of the strip width; outside 0..1 disables zooming.
     */
    private float startRatio;
    /**
     * Finger distance from the previous zoom step, so each step's scale is relative to the last
     * one.
     */
    private float startSpan;
    private float scale;
    public boolean pinching;
    private GestureDetector gestureDetector;
    private VideoSeekBar seekBar;
    /**
     * Set on release and cleared by finishScroll once the scroller stops.
     */
    private boolean scrollEndPending;
    /**
     * False from touch-down until the scroll finishes. While false, thumbnail refresh on
     * programmatic scrolls is skipped and times are reported every frame.
     */
    private boolean autoScroll = true;
    private boolean touching;
    private boolean hasPendingSeek;
    /**
     * Multiplier applied to every fling velocity.
     */
    private float speedFactor = 1F;

    private final PointF centerPoint = new PointF();
    boolean zooming;
    private boolean zoomActive;

    public MScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    /**
     * Refreshes only for programmatic scrolls, never while the user is dragging or flinging.
     */
    private void refreshThumbnails() {
        if (!touching && autoScroll && seekBar != null && seekBar.thumbnailView != null) {
            seekBar.thumbnailView.throttleRefresh();
        }
    }

    /**
     * Runs from computeScroll on every scroll frame after release. It reports the current time
     * each frame and calls finishScroll once the scroller reports finished.
     */
    private void checkScrollEnd() {
        if (seekBar == null || seekBar.callback == null || touching) {
            return;
        }
        if (scrollEndPending) {
            if (!autoScroll && !hasPendingSeek) {
                notifyTimeChanged();
            }
            if (isScrollFinished()) {
                finishScroll();
            }
        }
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (seekBar == null) {
            return;
        }
        // Scrolling past the strip width snaps back to it, and fling(0) stops any fling in
        // progress.
        if (l > seekBar.thumbnailView.getWidth()) {
            scrollTo(seekBar.thumbnailView.getWidth(), 0);
            fling(0);
        } else {
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * absX is where the pinch anchor lands for strip width centerX, and the mask fills what is
     * left of the screen, with a minimum of 0. Example: screen 1080, startRatio 0.5, startOffset
     * 500, startScrollX 200 and centerX 400 give absX = -100 and a width of 1080 - (400 + 100 +
     * 540) = 40.
     */
    private void updateMaskWidth(int centerX) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) seekBar.shadowView.getLayoutParams();
        int absX = (int) (centerX * startRatio - startOffset + startScrollX);
        params.width = Math.max(ScreenUtils.getScreenWidth() - (int) (centerX - absX + ScreenUtils.getScreenWidth() / 2F), 0);
        seekBar.shadowView.setLayoutParams(params);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While pinching, the base scroller gets no events, so two fingers never scroll the strip.
        if (!zooming && !pinching) {
            super.onTouchEvent(event);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (seekBar == null) {
                    return false;
                }
                handleTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:

                // Two-finger moves after a pinch starts apply one zoom step, then the event is
                // handed to the seek bar.
                if (pinching && event.getPointerCount() == 2 && !zooming) {
                    handleZoom(event);
                    zoomActive = true;
                    return seekBar.onTouchEvent(event);
                }

                if (zooming) {
                    return seekBar.onTouchEvent(event);
                }

                // Only single-finger moves can report a held-drag seek.
                if (!pinching) {
                    handleLongPress(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 关键点，缩放结束变普通滑动
                if (zoomActive) {
                    // Refreshes only if a zoom step ran since the second finger went down.
                    seekBar.thumbnailView.refreshZoom();
                }

                // The count still includes the lifting pointer, so 2 means one finger remains.
                // pinching stays true until ACTION_UP, so that finger does not scroll.
                if (event.getPointerCount() == 2) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // 新的点按下
                zoomActive = false;

                // A third finger does not reset the anchor.
                if (event.getPointerCount() == 2) {
                    startScrollX = getScrollX();

                    float x = (event.getX(0) + event.getX(1)) / 2f;
                    float y = (event.getY(0) + event.getY(1)) / 2f;
                    centerPoint.set(x, y);
                    // The centre is converted to strip coordinates. Example: fingers at x 300 and
                    // 500 give 400; adding scroll 200 and subtracting margin 100 gives 500; a
                    // strip 1000 px wide gives a ratio of 0.5 and an offset of 500.
                    centerPoint.x += getScrollX();
                    centerPoint.x -= seekBar.getContainerMargin();
                    startRatio = centerPoint.x / (float) seekBar.thumbnailView.getWidth();
                    startOffset = seekBar.thumbnailView.getWidth() * startRatio;
                    startSpan = GeometryUtils.distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    pinching = true;
                    return super.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                handleTouchUp(event);
                break;
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * seekBar.callback is not null-checked, so a callback must be set before touches arrive.
     */
    private void handleTouchDown(MotionEvent event) {
        touching = true;
        scrollEndPending = false;
        autoScroll = false;
        if (seekBar != null) {
            seekBar.callback.onScrollStart();
        }
    }

    private void handleZoom(MotionEvent event) {
        // The negated comparison also rejects NaN, which a zero-width strip produces.
        if (!(startRatio >= 0 && startRatio <= 1)) {
            return;
        }
        VideoSeekBar thumb = seekBar;
        if (!thumb.thumbnailView.loadEnabled) {
            return;
        }

        // Stays false until scrollToPositionZoomed or scrollToPositionNormal sets it back, so
        // moves skip zooming until then.
        thumb.thumbnailView.loadEnabled = false;

        seekBar.shadowView.setVisibility(VISIBLE);


        float mSwiped = GeometryUtils.distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
        // A span going from 200 to 220 gives a scale of 1.1 for this step. startSpan is updated
        // below so the next step compares against 220.
        scale = mSwiped / startSpan;

        int swipedWidth = seekBar.thumbnailView.scaledWidth(scale);

        if (seekBar.thumbnailView.getWidth() - getScrollX() < 0) {
            //如果滑动图片右侧位置已经超出屏幕区域，则将暂行布局的伸缩限制为最大宽度
            startOffset = 0;
            startScrollX = 0;
            startRatio = 1;
        }

        // Shrinking uses the scaled width and growing uses the current width.
        updateMaskWidth((scale < 1 ? swipedWidth : seekBar.thumbnailView.getWidth()));
        startSpan = mSwiped;

        seekBar.thumbnailView.applyZoom(scale, true);
    }

    private void handleLongPress(MotionEvent event) {
        // 长按
        if (event.getEventTime() - event.getDownTime() >= 300) {
            notifyTimeChanged();
        }

    }

    private void handleTouchUp(MotionEvent event) {
        touching = false;
        scrollEndPending = true;
        if (event.getX() > seekBar.timeMarkView.getHeight()) {
            seekBar.callback.onTimeChangeEnd(getMidTimeUs());
        }

        // Hiding the mask is posted so it runs after the current event is handled.
        post(() -> seekBar.shadowView.setVisibility(INVISIBLE));
        seekBar.detectProgressView.updateLayoutWidth();
        zooming = false;
        pinching = false;
        // Calling this directly runs checkScrollEnd at once, so a release with no fling finishes
        // immediately.
        computeScroll();
    }

    private void notifyTimeChanged() {
        if (seekBar != null && seekBar.callback != null) {
            seekBar.callback.onTimeSeek(getMidTimeUs());
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The GestureDetector result returned by onTouchEvent for ACTION_DOWN comes from here.
        return super.onTouchEvent(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void scrollToPosition(int centerX) {
        // Above 1.0 means the last zoom step enlarged the strip.
        if (scale > 1.0) {
            scrollToPositionZoomed(centerX);
        } else {
            scrollToPositionNormal(centerX);
        }
    }

    /**
     * Exceptions from the scroller, reflection or callbacks are printed instead of breaking
     * drawing.
     */
    @Override
    public void computeScroll() {
        try {
            super.computeScroll();
            checkScrollEnd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts only after a zoom step has cleared loadEnabled. It scrolls so the pinch anchor stays
     * under the fingers: centerX 1200, ratio 0.5, offset 500 and start scroll 200 give a scroll of
     * 600 - 500 + 200 = 300.
     */
    public void scrollToPositionZoomed(int centerX) {
        if (seekBar.thumbnailView.loadEnabled) {
            return;
        }
        scrollTo((int) (centerX * startRatio - startOffset + startScrollX), 0);
        seekBar.timeMarkView.setThumbnailViewWidth(centerX);
        notifyTimeChanged();
        seekBar.thumbnailView.loadEnabled = true;
    }

    /**
     * Same anchoring as the zoomed case, and it also applies centerX as the new strip width.
     */
    public void scrollToPositionNormal(int centerX) {
        if (seekBar.thumbnailView.loadEnabled) {
            return;
        }
        scrollTo((int) (centerX * startRatio - startOffset + startScrollX), 0);
        seekBar.thumbnailView.loadEnabled = true;
        seekBar.thumbnailView.applyWidth(centerX, false);
        notifyTimeChanged();
    }

    @Override
    public void fling(int velocity) {
        // The compound assignment truncates back to int, so 1000 with a factor of 0.5 becomes 500.
        velocity *= speedFactor;
        super.fling(velocity);
    }

    public void setSpeedFactor(float speedFactor) {
        this.speedFactor = speedFactor;
    }

    // Reads the private scroller's finished state via reflection
    public boolean isScrollFinished() {
        // Any reflection failure returns false, which leaves scrollEndPending set.
        boolean scrollFinished = false;
        try {
            Field mScrollerF = HorizontalScrollView.class.getDeclaredField("mScroller");
            mScrollerF.setAccessible(true);
            Object mScroller = mScrollerF.get(this);
            Method isFinished = mScrollerF.getType().getMethod("isFinished");
            isFinished.setAccessible(true);
            scrollFinished = (boolean) isFinished.invoke(mScroller);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return scrollFinished;
    }

    private void finishScroll() {
        scrollEndPending = false;
        autoScroll = true;
        // Thumbnails are reloaded before the final time is reported, and the pending-seek flag is
        // passed along before it is reset.
        seekBar.thumbnailView.reloadThumbs();
        seekBar.callback.onTimeChanged(getMidTimeUs(), hasPendingSeek);
        hasPendingSeek = false;
    }

    public long getMidTimeUs() {
        if (seekBar == null || seekBar.thumbnailView == null) {
            return 0;
        }

        float margin = seekBar.getContainerMargin();
        // The fraction uses the screen width, not the view width. Example: screen 1080, margin
        // 540, scroll 250 and a strip 1000 px wide give 0.25, so a duration of 8,000,000 us gives
        // 2,000,000 us, clamped to 0..duration.
        float per = (ScreenUtils.getScreenWidth() / 2f - margin + getScrollX()) / (float) seekBar.thumbnailView.getWidth();
        return (long) Math.max(Math.min(per * seekBar.durationUs, seekBar.durationUs), 0);
    }

    void smoothScrollToPosition(int centerX) {
        // centerX is used directly as the target scrollX.
        super.smoothScrollTo(centerX, 0);
        refreshThumbnails();
    }

    public void setVideoSeekBar(VideoSeekBar seekBar) {
        this.seekBar = seekBar;
    }
}
