/*
 * Fills the seek bar's timeline strip with a row of square video thumbnails and keeps them in step
 * with scrolling and zoom. setTimeRange must run after layout, because it sizes thumbnails from
 * the view's height and derives the thumbnail count, the base strip width and the zoom ceiling.
 * loadFrames builds the media source off the main thread, creates the extractor and client, and
 * requests the first batch. Each refresh maps the seek bar's scroll position to a fractional range
 * of the strip and asks the client for evenly spaced frames over that time span. A tagged listener
 * places the returned bitmaps into pooled image views and drops any delivery that belongs to a
 * superseded request.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvinia.muscle.editor.util.ThreadUtils;

import image.format.ImageType;
import image.format.MediaSource;
import app.thumb.Thumb;
import app.thumb.ThumbClient;
import app.thumb.ThumbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频时间轴上的缩略图
 */
public class ThumbnailView extends LinearLayout {

    /**
     * Fractional [start, end] of the strip that was last requested; refreshThumbs compares each
     * new visible range against it to skip redundant loads.
     */
    private float[] loadedRange;
    /**
     * Tag of the newest request; each ThumbRequestCallback compares its own tag against it to
     * discard late results.
     */
    private int requestId;
    /**
     * Parity counter read by throttleRefresh, so that only every other call reloads.
     */
    private int skipCounter;
    private ThumbManager extractor;
    private ThumbClient requester;
    private VideoSeekBar seekBar;
    private long rangeStartUs;
    private long rangeSpanUs;
    /**
     * 缩略图截取区域
     */
    private final RectF cropRect = new RectF(0, 0, 1, 1);
    private final ThumbViewPool thumbPool;
    private List<Thumb> thumbs;
    private long frameDurationUs;
    private long baseFrameDurationUs;
    /**
     * Current zoom factor; applyZoom clamps it to the range 1 to maxScale.
     */
    public float zoomScale = 1;
    public boolean loadEnabled = true;
    /**
     * Set from applyZoom's fast flag; refreshZoom passes it back, so an ongoing zoom keeps
     * resizing the strip.
     */
    public boolean zooming;
    private int thumbWidth, thumbHeight;
    /**
     * 视频控件初始宽度
     */
    private int baseThumbsWidth;
    /**
     * 最大缩放倍数
     */
    private float maxScale;

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.parseColor("#F4F3F3"));
        //缩略图控件复用池
        thumbPool = new ThumbViewPool(context, 10, 50);
    }

    public void release() {
        // Clearing must come before the extractor is released, because clearThumbs cancels
        // outstanding requests through it.
        clearThumbs();
        if (requester != null) {
            requester.release();
            requester = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        thumbPool.clear();
    }

    /**
     * Multiplies the zoom and clamps it, then derives the time per thumbnail so it shrinks with
     * zoom but stays between 100 ms and the unzoomed value; base 1,333,333 µs at zoom 4 gives
     * 333,333 µs. A non-fast call changes only these numbers and returns before any resize.
     */
    void applyZoom(float factor, boolean fast) {
        // 计算时间轴上视频的缩放倍数，范围是1~maxScale
        zoomScale *= factor;
        zoomScale = (float) Math.min(Math.max(1, zoomScale), maxScale);
        // 修改时间轴上单位帧时间
        frameDurationUs = (long) Math.min(Math.max(baseFrameDurationUs / zoomScale, 100_000), baseFrameDurationUs);
        zooming = fast;
        if (!zooming) {
            return;
        }
        // 缩放时只修改view宽度，增加性能
        int width = scaledWidth(factor);
        applyWidth(width, true);
    }

    /**
     * Re-clamps the current zoom without changing it, then forces a full reload for the strip
     * width at that zoom.
     */
    void refreshZoom() {
        applyZoom(1, zooming);
        int width = scaledWidth(1);
        refreshThumbs(width, true);
    }

    /**
     * 初始化数字参数
     *
     * @param durationUs  视频时长，单位微秒
     * @param startTimeUs 起始时间，单位微秒
     */
    void setTimeRange(long durationUs, long startTimeUs) {
        // Thumbnails are square and sized from the current height, so the view must already be
        // laid out. Example for 12 s: count 8, time per thumbnail 12,000,000/9 = 1,333,333 µs,
        // strip 8 thumbnails wide, maxScale 12,000,000/800,000 = 15.
        this.rangeSpanUs = durationUs;
        this.rangeStartUs = startTimeUs;
        //初始化缩略图
        thumbWidth = getHeight();
        thumbHeight = getHeight();

        // 需要的缩略图数量
        int count = computeThumbCount(durationUs);

        // 视频时长/(缩略图数量+1)，得到单位缩略图帧持续时间
        frameDurationUs = durationUs / (count + 1);
        // 缩略图帧持续时间只能取100ms以上
        frameDurationUs = Math.max(frameDurationUs, 100_000);
        // When the 100 ms floor applies, count becomes the number of 100 ms slices, rounded up;
        // 300,000 µs gives count 4 and 60,000 µs, raised to 100,000, so count becomes 3 and
        // maxScale 1.
        if (frameDurationUs == 100_000) {
            // 帧持续时间调整了，缩略图数量需要重新计算
            float trueFrameCount = durationUs * 1f / frameDurationUs;
            count = (int) Math.ceil(trueFrameCount);
        }
        //视频宽度
        baseThumbsWidth = thumbWidth * count;
        //计算最大缩放倍数-总时长/（视频缩略图数量*单位缩略图时长）
        maxScale = durationUs * 1f / (count * 100_000L);
        //单位缩略图时长
        baseFrameDurationUs = frameDurationUs;
        // Resizes the strip to its unzoomed width and posts the seek bar's scroll update.
        applyWidth(baseThumbsWidth, true);
    }

    /**
     * 加载视频帧，重新设置视频缩略图的上下文提取器
     */
    void loadFrames(String path, androidx.core.util.Consumer<Boolean> callback) {
        // Runs on the main thread once the source exists; the extractor and client it creates are
        // the ones refreshThumbs, clearThumbs and release use later, and the callback gets true
        // after the first request is issued.
        androidx.core.util.Consumer<MediaSource> task = source -> {
            //启动缩略图提取管理器，生成缩略图
            extractor = new ThumbManager();
            extractor.init(1, thumbWidth * thumbHeight);
            //设置图片提取上下文，配置参数
            requester = extractor.newThumbClient(source);
            refreshThumbs(baseThumbsWidth, false);
            //回调方法
            callback.accept(true);
        };

        //在后台线程中执行
        ThreadUtils.runBackground(() -> {
            //创建媒体资源代理视频资源，通过代理的类信息可以获取视频本身的信息
            MediaSource source = new MediaSource(ImageType.VIDEO, path, path);
            // The host is checked before and after the thread switch, since it can finish while
            // the source is built or while the post is queued.
            if (isHostDestroyed()) {
                return;
            }
            //切回主线程
            post(() -> {
                if (isHostDestroyed()) {
                    return;
                }
                //回调，获取到视频源
                task.accept(source);
            });
        });
    }

    /**
     * 宿主Activity已结束或销毁
     */
    private boolean isHostDestroyed() {
        // Only an Activity context can report destruction; any other context counts as alive.
        return getContext() instanceof Activity && (((Activity) getContext()).isFinishing() || ((Activity) getContext()).isDestroyed());
    }

    /**
     * 刷新缩略图
     *
     * @param width    view宽度：给view设置宽度
     * @param clearAll 是否强制刷新，false时可视区域变化不大则不刷新
     */
    private void refreshThumbs(int width, boolean clearAll) {
        //计算时间轴上当前可视区域
        float[] range = visibleRange(width);
        if (loadedRange != null) {
            // A forced refresh ignores coverage; otherwise a visible range still covered by the
            // loaded one ends the refresh here.
            if (isRangeCovered(width, loadedRange, range) && !clearAll) {
                return;
            }
        }
        // 加载区域为80个缩略图宽度
        range = thumbRange(width);
        // The loaded range is the wider 80-thumbnail window rather than just the visible part, so
        // small scrolls stay inside it.
        loadedRange = range;
        // 获取需要加载多少个缩略图
        float count = (range[1] - range[0]) * width / thumbWidth;
        // 从当前可视区域中提取需要的缩略图
        int requestCount = (int) Math.ceil(count);
        // When the range holds a fractional number of thumbnails, the first is shifted left by the
        // missing fraction so the row ends at the range end. Range [0.2, 0.7], width 1000, 60 px
        // thumbnails: 500/60 = 8.33, so 9 requests, offset 0.667, start 200 - 40 = 160, and nine
        // thumbnails end at 700.
        float extra = count - (int) count;
        float offset = extra > 0 ? 1 - extra : 0;
        // 可视范围所需缩略图起始坐标
        float thumbStart = (int) (range[0] * width) - offset * thumbWidth;
        // 加载缩略图
        requestThumbs(range, requestCount, (int) Math.max(0, thumbStart));
    }

    /**
     * @param requestCount 可视区域中的缩略图数量+扩展area的缩略图数量
     * @param startOffset  可视区域内绘制的第一个缩略图的左边偏移值
     */
    private void requestThumbs(float[] range, int requestCount, int startOffset) {
        // A zero count would divide by zero when the interval is computed below.
        if (requestCount <= 0) {
            Log.e("ThumbnailView", "requestThumb: requestCount=0");
            return;
        }
        // 可视区域起始时间加上可视区域偏移值
        long start = (long) (range[0] * rangeSpanUs) + rangeStartUs;
        // 可视区域结束时间加上可视区域偏移值
        long end = (long) (range[1] * rangeSpanUs) + rangeStartUs;
        // 加载单位缩略图时间
        long interval = (end - start) / requestCount;
        // Times are the fractions scaled by the span plus the start offset; span 12 s, range [0,
        // 0.5] and 9 thumbnails give 0 to 6,000,000 µs at a gap of 666,666 µs.
        if (interval < 0 || start > end) {
            Log.e("ThumbnailView", "requestThumb: illegal argument");
            return;
        }
        if (requester != null) {
            //缩略图加载完成后回调
            ThumbRequestCallback callback = new ThumbRequestCallback(getRequestThumbId(), requestCount, startOffset);
            requester.setListener(callback);
            // 可视区域起始时间 结束时间,单位缩略图加载间隔时间(微秒)
            requester.updateWithGap(start, end, interval);
        }
    }

    /**
     * Remembers whether it has already placed views, so a later delivery for the same request
     * reuses the existing children instead of rebuilding them.
     */
    private class ThumbRequestCallback implements ThumbClient.ThumbListener {

        private final int requestId;
        private final int thumbCount;
        private final int startOffset;

        private boolean firstLoad = true;

        public ThumbRequestCallback(int requestId, int thumbCount, int startOffset) {
            this.requestId = requestId;
            this.thumbCount = thumbCount;
            this.startOffset = startOffset;
        }

        /**
         * 加载缩略图回调
         *
         * @param timeUsThumbs 缩略图列表
         */
        @Override
        public void onAvailable(List<Thumb> timeUsThumbs) {
            // Empty deliveries and deliveries for a superseded request are ignored, and the
            // current thumbnails stay in place.
            if (timeUsThumbs == null || timeUsThumbs.isEmpty() || requestId != ThumbnailView.this.requestId) {
                return;
            }
            // Earlier bitmaps are detached and their pending requests cancelled before the new
            // list is kept.
            clearThumbs();
            thumbs = timeUsThumbs;
            // 可视控件中已存在的子控件数量（可复用的子控件）
            int childCount = getChildCount();
            // The first delivery returns all children to the pool and builds thumbCount fresh
            // views; later deliveries reuse whatever children exist.
            if (firstLoad) {
                // 回收已存在的子控件
                recycleThumbViews();
                childCount = thumbCount;
            }
            for (int i = 0; i < childCount; i++) {
                // 找出当前子控件对应的缩略图
                int thumbIndex = (int) (1f * i / childCount * timeUsThumbs.size());
                CropImageView thumbView;
                if (firstLoad) {
                    // Only the first view gets a left margin, which shifts the whole row to
                    // startOffset.
                    thumbView = addThumbView(i == 0 ? startOffset : 0);
                } else {
                    thumbView = (CropImageView) getChildAt(i);
                }
                //这里设置图片的旋转角度
                Thumb timeThumb = timeUsThumbs.get(thumbIndex);
                thumbView.setRotation(timeThumb.getScale());
                //设置缩略图bitmap
                thumbView.setImageBitmap(timeThumb.getBitmap());
            }
            firstLoad = false;
        }
    }


    private CropImageView addThumbView(int leftMargin) {
        // Views come from the pool; each is sized to the square thumbnail and given the current
        // crop rectangle.
        CropImageView imageView = thumbPool.obtain();
        LayoutParams layoutParams = new LayoutParams(thumbWidth, thumbHeight);
        layoutParams.setMarginStart(leftMargin);
        addView(imageView, layoutParams);
        imageView.setCropRect(cropRect);
        return imageView;
    }

    private int computeThumbCount(long durationUs) {
        // Four thumbnails per rounded 5 s of video, clamped to 4–12: 12 s gives round(2.4) × 4 =
        // 8, 3 s gives 4, and 40 s gives 32, clamped to 12.
        return androidx.core.math.MathUtils.clamp((Math.round(durationUs / 5_000_000f)) * 4, 4, 12);
    }

    private int getRequestThumbId() {
        // Resetting to 0 before the increment keeps ids positive and the counter clear of int
        // overflow.
        if (requestId > 1073741823) {
            requestId = 0;
        }
        return ++requestId;
    }

    private void recycleThumbViews() {
        // Children are collected before removeAllViews so they can be handed to the pool
        // afterwards.
        List<CropImageView> children = new ArrayList<>(getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            children.add((CropImageView) getChildAt(i));
        }
        removeAllViews();
        thumbPool.recycleAll(children);
    }

    /**
     * Non-forced reload at the current zoom; it does nothing while the visible range is still
     * covered.
     */
    void reloadThumbs() {
        int width = scaledWidth(1);
        refreshThumbs(width, false);
    }

    /**
     * 是否无需重新加载缩略图：新可视区域位于loadedRange内且两端距离都超过loadedRange的10%
     */
    private boolean isRangeCovered(int width, float[] oldRange, float[] newRange) {
        float oldSpan = (oldRange[1] - oldRange[0]) * width;
        float newSpan = (newRange[1] - newRange[0]) * width;
        if (Math.abs(oldSpan - newSpan) < 0.00001f) {
            return true;
        }
        if (oldRange[0] > newRange[0] || oldRange[1] < newRange[1]) {
            return false;
        }
        // New range must sit inside the old one with more than 10% of the old span spare at each
        // end; old [0.2, 0.6] gives 0.04, so [0.25, 0.55] is covered but [0.22, 0.55] is not.
        float threshold = (oldRange[1] - oldRange[0]) * 0.1f;
        return newRange[0] - oldRange[0] > threshold
                && oldRange[1] - newRange[1] > threshold;
    }

    /**
     * 计算时间轴可视区域范围：根据时间轴的横向偏移值
     *
     * @return 可视区域范围[start, end]相对于总区域的百分比
     */
    private float[] visibleRange(int width) {
        // The window is centred on the scroll position with half the seek bar's width on each
        // side, clamped to the strip; scroll 300, seek bar 1080 and width 2000 give [0, 840],
        // which becomes [0, 0.42].
        int scroll = seekBar.getScroll();
        float offset = seekBar.getWidth() * 0.5f;
        float start = Math.max(scroll - offset, 0);
        float end = Math.min(scroll + offset, width);
        return new float[]{start / width, end / width};
    }

    /**
     * 加载缩略图的区域范围：以当前滚动位置为中心，宽度为80个缩略图宽度，
     * 如果超过了视频总区域则取边界
     *
     * @return 区域范围[start, end]相对于总区域的百分比
     */
    private float[] thumbRange(int width) {
        // With 60 px thumbnails the window is 4800 px; scroll 3000 gives start 600 and end
        // min(5400, width). A window clamped at 0 still reaches the full 80 thumbnails to the
        // right.
        int scroll = seekBar.getScroll();
        int offset = 80 * thumbWidth;
        float start = Math.max(scroll - offset * 0.5f, 0);
        float end = Math.min(start + offset, width);
        return new float[]{start / width, end / width};
    }

    int scaledWidth(float factor) {
        // 根据视频缩放倍数计算总的缩略图宽度
        float scale = (float) Math.min(Math.max(1, zoomScale * factor), maxScale);
        return (int) (baseThumbsWidth * scale);
    }

    private void clearThumbs() {
        if (thumbs == null) {
            return;
        }
        // Bitmaps are detached from every child before the extractor is asked to cancel requests
        // for the old list, so extractor must exist whenever thumbs is set.
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageBitmap(null);
        }
        extractor.cancelRequests(thumbs);
        thumbs = null;
    }

    /**
     * 设置缩略图的截取区域
     */
    public void setThumbCropRect(RectF cropRect) {
        this.cropRect.set(cropRect);
    }

    void setVideoSeekBar(VideoSeekBar seekBar) {
        this.seekBar = seekBar;
    }

    void applyWidth(int width, boolean updateView) {
        // The cast requires the parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.width = width;
        setLayoutParams(layoutParams);
        if (updateView) {
            //重新设置当前宽度,剩下的适配在seekBar里
            post(() -> {
                if (seekBar == null) return;
                seekBar.scrollView.scrollToPosition(getWidth());
                if (seekBar.detectProgressView != null) {
                    //检测状态区域跟着更新宽度
                    seekBar.detectProgressView.updateLayoutWidth();
                }
            });
        }
    }

    void throttleRefresh() {
        // Even counts run the refresh and odd counts reset the counter and return, so calls 1, 3,
        // 5 and so on refresh.
        if (skipCounter++ % 2 != 0) {
            skipCounter = 0;
            return;
        }
        int width = scaledWidth(1);
        refreshThumbs(width, false);
    }
}
