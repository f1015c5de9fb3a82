/*
 * Assembles the timeline widget: a scroll container holding the thumbnail strip, detection
 * progress, range bars and time marks, inflated from a layout and wired together here. durationUs
 * and startTimeUs must be set before loadSource, which sets the mark offset, pads the container by
 * half a screen on each side, hands this object to each child and starts thumbnail loading;
 * completion arrives through SeekBarCallback.onScrollIdle. The children read shared state from
 * here, such as durationUs, markOffset and the scroll offset, while scrollToTime turns a time into
 * a strip position.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.ScreenUtils;

/**
 * 弹性时间轴控件
 */
public class VideoSeekBar extends GestureFrameLayout {

    public SeekBarCallback callback;
    //视频长度,in 微秒
    public long durationUs;
    public long startTimeUs;
    //空余边距
    public int markOffset;
    /**
     * 时间轴检测模式
     * 通过这个模式,绘制scrollView中的范围条.
     */
    public DetectMode detectMode = DetectMode.FACE;
    /**
     * 是否支持当前检测模式
     */
    public boolean detectStarted;
    MScrollView scrollView;//可滚动区域
    RelativeLayout mantleLayout;//范围条
    VideoTimeMarkView timeMarkView;//时间区域
    RelativeLayout containerLayout;//包裹缩略图和指示条控件
    ThumbnailView thumbnailView;//缩略图区域
    DetectProgressView detectProgressView;//检测区域
    View shadowView;
    //视频原帧率
    public float frameRate = 24;

    public VideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /*初始化view*/
    private void init() {
        setWillNotDraw(false);
        LayoutInflater.from(getContext()).inflate(R.layout.view_video_seek_bar, this);
        setClipChildren(false);
        bindViews();
    }

    private void bindViews() {
        mantleLayout = findViewById(R.id.rl_mantle_layout);
        timeMarkView = findViewById(R.id.videoMarkView);
        thumbnailView = findViewById(R.id.thumbnailView);
        detectProgressView = findViewById(R.id.detectProgressView);
        shadowView = findViewById(R.id.shadow);
        containerLayout = findViewById(R.id.rl_container_layout);
        scrollView = findViewById(org.litepal.R.id.scrollView);
        timeMarkView.setVisibility(INVISIBLE);
    }

    /**
     * 设置容器左右边距,缩略图按照这个缩进
     */
    private void applyContainerMargin() {
        // With half a screen of margin on each side, scroll 0 places the strip's start at the
        // screen centre, which matches the thumbnails centring their visible window on the scroll
        // position.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
        layoutParams.leftMargin = getContainerMargin();
        layoutParams.rightMargin = getContainerMargin();
        containerLayout.setLayoutParams(layoutParams);
    }

    private void initMarkOffset() {
        // 25 dp; bindMarkView and the ruler drawing both read it, so it must be set before them.
        this.markOffset = ScreenUtils.dpToPx(25);
    }

    /**
     * 绑定检测区域并更新其宽度
     */
    private void bindDetectView() {
        detectProgressView.setVideoSeekBar(this);
        // Posted so the width update runs after layout.
        detectProgressView.post(() -> detectProgressView.updateLayoutWidth());
    }

    /**
     * 绑定scrollView
     */
    private void bindScrollView() {
        scrollView.setVideoSeekBar(this);
    }

    /**
     * 绑定缩略图并加载
     */
    private void bindThumbnails(String path) {
        thumbnailView.setVideoSeekBar(this);
        // Thumbnail sizing uses durationUs and startTimeUs as they currently stand, so
        // setTimeRange must come before loadSource.
        thumbnailView.setTimeRange(durationUs, startTimeUs);
        // The loader reports true after its first request; if no callback is set at that moment,
        // nothing is reported.
        thumbnailView.loadFrames(path, b -> {
            if (callback != null) {
                callback.onScrollIdle(b);
            }
        });
    }

    /**
     * 把时间刻度往中间对齐
     */
    private void bindMarkView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) timeMarkView.getLayoutParams();
        // 设置初始位置位于屏幕中间
        layoutParams.leftMargin = ScreenUtils.getScreenWidth() / 2 - markOffset;
        timeMarkView.setLayoutParams(layoutParams);
        timeMarkView.setVideoSeekBar(this);
    }

    public void loadSource(String media) {
        // markOffset has to exist before bindMarkView reads it.
        initMarkOffset();
        applyContainerMargin();
        bindScrollView();
        bindMarkView();
        bindThumbnails(media);
        bindDetectView();
    }

    public SeekBarCallback getCallback() {
        return callback;
    }

    int getContainerMargin() {
        //屏幕宽度的一半
        return (int) (ScreenUtils.getScreenWidth() * 0.5f);
    }

    /**
     * @return 当前视频播放的时间(x坐标位于控件中间的时间)
     */
    public long getCurrentTimeUs() {
        return scrollView.getMidTimeUs();
    }

    int getScroll() {
        // Returns 0 before the scroll view is bound, so range calculations then start at the
        // strip's beginning.
        return scrollView != null ? scrollView.getScrollX() : 0;
    }

    public void refreshTimeMarks() {
        timeMarkView.invalidate();
    }

    public void release() {
        // Every child of the range-bar layout is expected to be a MantleRangeView; an exception in
        // any step ends the teardown without propagating.
        try {
            thumbnailView.release();
            detectProgressView.clearDetected();
            for (int i = 0; i < mantleLayout.getChildCount(); i++) {
                MantleRangeView rangeView = (MantleRangeView) mantleLayout.getChildAt(i);
                rangeView.release();
            }
        } catch (Exception ignored) {
        }
    }

    /*设置滚动项,滚动到此时间位置*/
    public void scrollToTime(long timeUs) {
        // Times outside 0 to durationUs are ignored. For 10 s duration, a 2.5 s target and a 1200
        // px strip: 0.25 × 1200 = 300.
        if (timeUs < 0 || timeUs > durationUs) {
            return;
        }
        //计算当前时间位置在整个timeMark中的百分比
        float percent = (float) timeUs / durationUs;
        //计算应该移动到的view中的x坐标
        int position = Math.round(percent * thumbnailView.getWidth());
        //移动到指定位置
        scrollView.smoothScrollToPosition(position);
    }

    /**
     * 设置当前检测模式(根据不同模式调整提示范围)
     *
     * @param mode        当前检测的模式
     * @param supportMode 设置当前检测模式是否支持选定的功能
     */
    public void setDetectMode(DetectMode mode, boolean supportMode) {
        // Redraws the detection view so the new mode and flag show at once.
        detectMode = mode;
        detectStarted = supportMode;
        refreshDetectView();
    }

    public void setTimeRange(long durationUs, long startTimeUs) {
        this.durationUs = durationUs;
        this.startTimeUs = startTimeUs;
    }

    /**
     * 设置回调
     */
    public void setCallback(SeekBarCallback callback) {
        this.callback = callback;
    }

    public void setDetectProgressViewVisibility(boolean visible) {
        detectProgressView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setFrameRate(float frameRate) {
        // Non-positive rates are ignored and the previous value stays, 24 by default.
        if (frameRate > 0) {
            this.frameRate = frameRate;
        }
    }

    /**
     * 设置滑动速度
     */
    public void setSpeedFactor(float factor) {
        if (scrollView != null) {
            scrollView.setSpeedFactor(factor);
        }
    }

    /**
     * 设置缩略图的截取区域
     */
    public void setThumbCropRect(RectF cropRect) {
        if (thumbnailView != null) {
            thumbnailView.setThumbCropRect(cropRect);
        }
    }

    public void refreshDetectView() {
        detectProgressView.invalidate();
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        // Claiming the down event keeps the rest of the gesture coming to this layout.
        return true;
    }

    @Override
    public boolean onTouchMove(MotionEvent event) {
        return false;
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        // Lifting the finger clears the scroll view's zooming flag.
        scrollView.zooming = false;
    }

    /**
     * 时间轴状态回调
     */
    public interface SeekBarCallback {
        /**
         * 缩略图加载完成时触发回调
         */
        void onScrollIdle(boolean isGenerate);

        /**
         * 滑动开始方法回调
         */
        void onScrollStart();

        /**
         * 正在拖动事件回调
         *
         * @param timeUs 当前中间线所在时间
         */
        void onTimeChanged(long timeUs, boolean lock);

        /**
         * 滑动结束方法回调
         */
        void onTimeChangeEnd(long timeUs);

        /**
         * 根据时间轴滑动触发更新指定时间视频帧
         */
        void onTimeSeek(long timeUs);
    }

    /**
     * 时间轴检测模式
     */
    public enum DetectMode {
        NONE, FACE, BODY, SEGMENT, FACE_SEGMENT, BODY_SEGMENT
    }

}
