/*
 * Shows an endlessly looping, auto-advancing banner carousel with a row of bar indicators drawn
 * over it. Banners arrive asynchronously from BannerManager and are filtered and copied into the
 * banners list. That list is handed to an adapter that reports Integer.MAX_VALUE items, so every
 * adapter position maps to a banner by modulo. A main-thread handler drives auto scroll: each tick
 * fake-drags the ViewPager2 one page forward, and touches, drags and visibility changes cancel
 * pending work and re-arm it after a delay. Page scroll callbacks feed currentIndex and the
 * fractional offset that dispatchDraw uses to slide the active indicator.
 */
package com.calvinia.muscle.editor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.calvinia.muscle.editor.bean.BannerConfig;
import com.calvinia.muscle.editor.manager.BannerManager;
import com.calvinia.muscle.editor.util.AnimationHelper;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 主页滑动广告.
 */
public class MainDisplayView extends FrameLayout {

    /**
     * Banners currently shown. The adapter is given this same list object, so changing it without
     * calling adapter.setBeans would leave the pager's pages out of sync.
     */
    private final List<BannerConfig.BannerBean> banners = new ArrayList<>(5);
    /**
     * Reused for every indicator bar in dispatchDraw, so drawing allocates no rectangles.
     */
    private final RectF rect = new RectF();
    private ViewPager2 pager;
    private BannerAdapter adapter;

    /**
     * Bound to the main looper. Every delayed auto-scroll tick and resume is posted here, and each
     * post is preceded by removeCallbacksAndMessages(null), so at most one is pending.
     */
    private Handler handler;

    /**
     * Paint for the active indicator bar, solid white.
     */
    private Paint fillPaint;

    /**
     * Paint for the idle bars, a translucent white with a drop shadow.
     */
    private Paint inactivePaint;

    /**
     * Banner index of the page being scrolled, that is, the adapter position modulo the banner
     * count.
     */
    private int currentIndex;

    /**
     * Number of indicator bars. It stays zero until banners load, and dispatchDraw draws no
     * indicators while it is zero.
     */
    private int count;

    /**
     * Horizontal space between indicator bars, in pixels.
     */
    float gap;

    /**
     * Width of each indicator bar, in pixels.
     */
    private float itemWidth;

    /**
     * Corner radius and also half the bar height. Bars span indicatorY ± radius, so 1dp gives bars
     * 2dp tall.
     */
    private float radius;

    /**
     * Horizontal shift of the active bar: pageOffset times one bar pitch (itemWidth + gap).
     */
    private float offsetX;

    /**
     * Fraction of the way to the next page, from 0 up to just below 1, as reported by
     * onPageScrolled.
     */
    private float pageOffset;

    /**
     * Cleared by touches, drags, hiding and a running animation. scheduleAutoScroll returns early
     * while it is false.
     */
    private boolean autoScrollEnabled = true;

    /**
     * Set true when an auto-scroll animation starts or autoScrollIfIdle kicks one off. Touches,
     * the idle state and hiding reset it to false, and autoScrollIfIdle only starts the loop while
     * it is false.
     */
    private boolean paused = false;

    /**
     * False after detach. Pending banner results and animator frames check it and do nothing.
     */
    private boolean attached = true;

    private PagerListener pagerListener;

    /**
     * Last started scroll animator, kept so onDetachedFromWindow can cancel it.
     */
    private ValueAnimator scrollAnimator;

    /**
     * One listener is shared by every page. It resolves the banner from the pager's current item
     * rather than the holder's own position, and does nothing before banners load.
     */
    private final OnClickListener bannerClickListener = v -> {
        if (pagerListener != null && banners.size() > 0) {
            int index = pager.getCurrentItem() % banners.size();
            pagerListener.onBannerClicked(banners.get(index));
        }
    };

    /**
     * initView builds the handler, paints, pager and adapter before loadBanners runs. This order
     * matters because the banner callback may run inline on the main thread and needs all of these
     * already in place.
     */
    public MainDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initView();
        loadBanners();
    }

    /**
     * Banner width-to-height ratio of 25:28, so a height is the width × 28 / 25.
     */
    private float getImageRatio() {
        return 25f / 28;
    }

    /**
     * Starts the loop at once, but only when auto scroll is enabled and paused is false. Used by
     * the delayed resumes after touch and visibility changes.
     */
    private void autoScrollIfIdle() {
        if (!autoScrollEnabled) {
            return;
        }
        if (!paused && true) {
            paused = true;
            scheduleAutoScroll();
        }
    }

    /**
     * Searches the pager's internal RecyclerView for the holder bound to this adapter position and
     * runs its fade-in. If that page is not laid out yet, no holder is found and nothing happens.
     */
    private void highlightPosition(int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof RecyclerView) {
                RecyclerView.ViewHolder viewHolder = ((RecyclerView) child).findViewHolderForAdapterPosition(position);
                if (viewHolder != null) {
                    ((BannerViewHolder) viewHolder).fadeInImages(position);
                }
            }
        }
    }

    /**
     * One tick of the loop: animate to the next adapter position over 800 ms, then repost itself
     * 2800 ms later. The +1 shows the first banner again after the last, because positions are
     * read modulo the banner count.
     */
    private void scheduleAutoScroll() {
        if (!autoScrollEnabled) {
            return;
        }
        animateToPage(pager.getCurrentItem() + 1, 800);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::scheduleAutoScroll, 2800);
    }

    /**
     * Removes, in place through the iterator, every entry whose bannerType is 1. Using
     * iterator.remove avoids ConcurrentModificationException, and the caller's list is modified.
     */
    private void removeDisabledBanners(List<BannerConfig.BannerBean> banners) {
        for (Iterator<BannerConfig.BannerBean> iterator = banners.iterator(); iterator.hasNext(); ) {
            BannerConfig.BannerBean bean = iterator.next();
            if (bean.bannerType == 1) {
                iterator.remove();
            }
        }
    }

    /**
     * Requests banners from BannerManager with false as the first argument and applies them on the
     * main thread, running inline when the callback already arrives there. Results are ignored
     * after detach or when the list is null or empty.
     */
    private void loadBanners() {
        BannerManager.getBanners(false, list -> {
            Runnable runnable = () -> {
                if (!attached || list == null || list.isEmpty()) {
                    return;
                }
                removeDisabledBanners(list);
                setBannerBeans(list);
            };
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable.run();
            } else {
                ThreadUtils.runOnUiThread(runnable);
            }
        });
    }

    /**
     * The minimum height applies the banner ratio to the full screen width; for example, 1080 px
     * wide gives 1080 / (25/28) ≈ 1209 px. Indicator sizes are converted from dp once here.
     */
    private void initView() {
        int minHeight = (int) (ScreenUtils.getScreenWidth() / getImageRatio());
        setMinimumHeight(minHeight);
        handler = new Handler(Looper.getMainLooper());
        radius = ScreenUtils.dpToPx(1.0f);
        itemWidth = ScreenUtils.dpToPx(15.0f);
        gap = ScreenUtils.dpToPx(8.0f);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(2);
        // The copy keeps the style, anti-aliasing and stroke width; only the colour changes and a
        // shadow is added.
        inactivePaint = new Paint(fillPaint);
        inactivePaint.setColor(Color.parseColor("#40FFFFFF"));
        inactivePaint.setShadowLayer(ScreenUtils.dpToPx(2.0f), 1, 1, Color.parseColor("#666E6E6E"));
        setupPager();
    }

    /**
     * Creates the ViewPager2 in code. An offscreen limit of 1 keeps neighbouring pages bound, so
     * their images start loading before they scroll in.
     */
    private void setupPager() {
        adapter = new BannerAdapter();
        pager = new ViewPager2(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(pager, params);
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(adapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging and settling to idle both cancel pending work and re-arm the loop 2800
                // ms later. SETTLING is not handled.
                switch (state) {
                    case ViewPager2.SCROLL_STATE_DRAGGING:
                        autoScrollEnabled = false;
                        paused = true;
                        handler.removeCallbacksAndMessages(null);
                        // falls through: dragging also re-arms the delayed auto scroll
                    case ViewPager2.SCROLL_STATE_IDLE:
                        paused = false;
                        handler.removeCallbacksAndMessages(null);
                        // The resume re-enables auto scroll before ticking, because the dragging
                        // branch disabled it.
                        handler.postDelayed(() -> {
                            autoScrollEnabled = true;
                            scheduleAutoScroll();
                        }, 2800);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Negative positions and an empty list are skipped, since the modulo would
                // otherwise divide by zero.
                if (position < 0 || banners.size() <= 0) {
                    return;
                }
                // For example, with 3 banners, adapter position 1073741824 gives index 1.
                currentIndex = position % banners.size();
                updatePageOffset(positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Reveals fade-in images on the newly selected page, then reports the raw adapter
                // position, which can be very large, with its banner.
                highlightPosition(position);
                if (pagerListener != null && !banners.isEmpty() && position >= 0) {
                    pagerListener.onBannerSelected(position, banners.get(position % banners.size()));
                }
            }
        });
    }

    /**
     * Rebinds the adapter and jumps to a middle position without animation, leaving about a
     * billion pages in each direction, then restarts the loop after 2800 ms. With 3 banners:
     * 2147483647 / 3 = 715827882, then / 2 = 357913941, then × 3 = 1073741823, which is 0 modulo
     * 3. The list must be non-empty, because its size is a divisor.
     */
    private void setBannerBeans(List<BannerConfig.BannerBean> list) {
        banners.clear();
        banners.addAll(list);
        adapter.setBeans(banners);
        count = banners.size();
        // start in the middle of the endless adapter, aligned to the first banner
        int pos = adapter.getItemCount() / banners.size() / 2 * banners.size();
        pager.setCurrentItem(pos, false);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::scheduleAutoScroll, 2800);
    }

    /**
     * For example, an offset of 0.5 with 15dp bars and 8dp gaps moves the active bar 11.5dp right.
     * invalidate makes dispatchDraw repaint the indicators.
     */
    private void updatePageOffset(float offset) {
        pageOffset = offset;
        offsetX = offset * (itemWidth + gap);
        invalidate();
    }

    /**
     * Re-applies the filter to the current banners and rebinds only if something was removed,
     * which also resets to the middle position. A copy is filtered because setBannerBeans clears
     * banners before adding the new list.
     */
    public void refreshBanners() {
        if (banners == null || banners.isEmpty()) {
            return;
        }
        List<BannerConfig.BannerBean> list = new ArrayList<>(banners);
        removeDisabledBanners(list);
        if (list.size() != banners.size()) {
            setBannerBeans(list);
        }
    }

    /**
     * Indicators are drawn after the children, so they sit on top of the pages, centred and 30dp
     * above the pager's bottom edge. For example, 3 bars take 3 × 15dp + 2 × 8dp = 61dp, starting
     * 30.5dp left of the centre.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (count <= 0) {
            return;
        }
        int viewWidth = getWidth();
        int indicatorY = pager.getHeight() - ScreenUtils.dpToPx(30.0f);
        float top = -radius + indicatorY;
        float bottom = radius + indicatorY;
        float indicatorsWidth = itemWidth * count + gap * (count - 1);
        float startX = viewWidth / 2f - indicatorsWidth / 2f;
        // The layer is bounded to the indicator strip, which clips the active bar when it slides
        // past the last slot.
        int layer = canvas.saveLayer(startX, 0, startX + indicatorsWidth, getHeight(), null);
        for (int i = 0; i < count; i++) {
            float eachStartX = startX + (gap + itemWidth) * i;
            rect.set(eachStartX, top, eachStartX + itemWidth, bottom);
            canvas.drawRoundRect(rect, radius, radius, inactivePaint);
        }
        float eachStartX = startX + (gap + itemWidth) * currentIndex + offsetX;
        rect.set(eachStartX, top, eachStartX + itemWidth, bottom);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        // While scrolling from the last banner to the first, a second active bar grows from the
        // left edge by pageOffset × itemWidth. Together with the clipped bar, this reads as a
        // wrap-around.
        if (currentIndex == count - 1) {
            float endX = startX + pageOffset * itemWidth;
            rect.set(startX, top, endX, bottom);
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
        }
        canvas.restoreToCount(layer);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch event pauses the loop. Only ACTION_UP posts the resume, 2800 ms later, which
        // then goes through autoScrollIfIdle.
        autoScrollEnabled = false;
        paused = false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                autoScrollEnabled = true;
                autoScrollIfIdle();
            }, 2800);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Only restores the flag. Visibility and touch handlers restart the loop, not this method.
     */
    @Override
    protected void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the flag first so frames and callbacks stop, then drops pending posts and cancels
        // the animator. Cancelling still fires its end callback, which ends the fake drag.
        attached = false;
        handler.removeCallbacksAndMessages(null);
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // When hidden, everything stops. When shown again, auto scroll resumes after 1000 ms.
        if (visibility != VISIBLE) {
            autoScrollEnabled = false;
            paused = false;
            handler.removeCallbacksAndMessages(null);
        } else {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> {
                    autoScrollEnabled = true;
                    autoScrollIfIdle();
                }, 1000);
            }
        }
    }

    public void setPagerListener(PagerListener pagerListener) {
        this.pagerListener = pagerListener;
    }

    /**
     * Fake-drags the pager the full pixel distance to targetPage; for example, one page on a 1080
     * px wide pager animates 0 to 1080. Each frame drags by the negative difference from the
     * previous value, moving forward. previousValue is a one-element array so the lambda can
     * update it. A pager with zero width animates zero pixels.
     */
    public void animateToPage(int targetPage, long duration) {
        float[] previousValue = new float[1];
        int index = pager.getCurrentItem();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, pager.getWidth() * (targetPage - index));
        scrollAnimator = valueAnimator;
        valueAnimator.addUpdateListener(animation -> {
            if (!attached) {
                return;
            }
            int value = (int) animation.getAnimatedValue();
            float scrollX = value - previousValue[0];
            pager.fakeDragBy(-scrollX);
            previousValue[0] = value;
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pager.endFakeDrag();
                valueAnimator.removeAllUpdateListeners();
                valueAnimator.removeAllListeners();
                autoScrollEnabled = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Auto scroll is held off while this animation drives the pager through the fake
                // drag.
                autoScrollEnabled = false;
                paused = true;
                pager.beginFakeDrag();
            }

        });
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Callbacks for the host. onBannerClicked receives the banner under the pager's current item.
     */
    public interface PagerListener {
        void onBannerClicked(BannerConfig.BannerBean bannerBean);

        void onBannerSelected(int position, BannerConfig.BannerBean bannerBean);
    }

    /**
     * Holds one page: the ImageViews of its item layout, plus the adapter position and banner last
     * bound.
     */
    class BannerViewHolder extends RecyclerView.ViewHolder {

        public BannerConfig.BannerBean banner;
        public int position;
        public ImageView[] images;

        public BannerViewHolder(RelativeLayout itemView) {
            super(itemView);
            // One slot per child of the item layout, which is three as built by createItemView.
            images = new ImageView[itemView.getChildCount()];
            for (int i = 0; i < itemView.getChildCount(); i++) {
                images[i] = (ImageView) itemView.getChildAt(i);
            }
        }

        /**
         * Slots beyond the banner's image count are hidden. The rest are sized to the screen width
         * minus 20dp at the 25:28 ratio and loaded through Glide; for example, 1080 px at 3×
         * density gives 1020 × 1142 px.
         */
        public void bind(int pos, BannerConfig.BannerBean banner) {
            this.position = pos;
            this.banner = banner;
            for (int i = 0; i < images.length; i++) {
                ImageView imageView = images[i];
                if (i >= banner.images.size()) {
                    imageView.setVisibility(INVISIBLE);
                } else {
                    BannerConfig.BannerImage bannerImage = banner.getBannerImage(i);
                    String imageUrl = BannerManager.getBannerUrl(bannerImage.image);
                    // Clears any fade still running from the page this recycled holder showed
                    // before.
                    imageView.clearAnimation();
                    int width = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(20.0f));
                    int height = (int) (width / getImageRatio());
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.width = width;
                    params.height = height;
                    imageView.setLayoutParams(params);
                    Glide.with(itemView.getContext()).load(imageUrl).into(imageView);
                    // images with a fade are revealed once their page gets selected
                    imageView.setVisibility(bannerImage.fadeDuration > 0 ? INVISIBLE : VISIBLE);
                }
            }
            itemView.setOnClickListener(bannerClickListener);
        }

        /**
         * Only images with a positive fadeDuration are affected. They are hidden if this holder is
         * bound to another position; otherwise they fade in after the image's delay.
         */
        public void fadeInImages(int pos) {
            if (banner == null) {
                return;
            }
            // Bounded by both the slot count and the banner's image count.
            for (int i = 0; i < images.length && i < banner.images.size(); i++) {
                BannerConfig.BannerImage bannerImage = banner.getBannerImage(i);
                long fadeDuration = bannerImage.fadeDuration;
                if (fadeDuration > 0) {
                    if (position != pos) {
                        images[i].setVisibility(INVISIBLE);
                    } else {
                        AnimationHelper.fadeIn(images[i], fadeDuration, bannerImage.delay, null);
                        images[i].setVisibility(VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Endless adapter that maps each position to a banner by modulo over the list it is given.
     */
    class BannerAdapter extends RecyclerView.Adapter {

        private List<BannerConfig.BannerBean> banners;

        public BannerAdapter() {

        }

        /**
         * Builds three ImageViews stacked in a RelativeLayout and centred horizontally, each
         * keeping its aspect ratio through adjustViewBounds. The root uses MATCH_PARENT because
         * ViewPager2 requires pages that fill it.
         */
        public RelativeLayout createItemView(Context context) {
            RelativeLayout rootLayout = new RelativeLayout(context);
            for (int i = 0; i < 3; i++) {
                ImageView imageView = new ImageView(context);
                imageView.setAdjustViewBounds(true);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rootLayout.addView(imageView, params);
            }
            rootLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return rootLayout;
        }

        // effectively endless paging over the banner list
        @Override
        public int getItemCount() {
            return banners != null && banners.size() > 0 ? Integer.MAX_VALUE : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BannerViewHolder viewHolder = (BannerViewHolder) holder;
            // Positions wrap by modulo; for example, with 3 banners, position 7 binds banner 1.
            viewHolder.bind(position, banners.get(position % banners.size()));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BannerViewHolder(createItemView(parent.getContext()));
        }

        /**
         * Stores the list by reference and rebinds every page.
         */
        public void setBeans(List<BannerConfig.BannerBean> banners) {
            this.banners = banners;
            notifyDataSetChanged();
        }

    }
}
