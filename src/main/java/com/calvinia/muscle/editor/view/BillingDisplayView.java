/*
 * Shows an auto-advancing, endlessly looping banner of the icon resource ids from ToolbarIconIds
 * in a ViewPager2. The adapter reports Integer.MAX_VALUE items and maps each position onto the
 * list with a modulo, so paging forward never reaches an end. Paging is done by animated fake
 * drags. A main-thread Handler re-posts the next step every 2800 ms, and touch, visibility and
 * scroll-state changes cancel it and later re-post it. The autoScroll and userScrolling flags,
 * shared by those paths, decide whether a step may run.
 */
package com.calvinia.muscle.editor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calvinia.muscle.editor.agreement.ToolbarIconIds;
import com.calvinia.muscle.editor.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class BillingDisplayView extends FrameLayout {

    private BannerAdapter adapter;
    private ViewPager2 pager;
    private PagerListener pagerListener;
    private int currentIndex;
    private float pagePadding;
    float itemSpacing;
    /**
     * Resource ids shown in the banner; the adapter shares this list after loadBeans.
     */
    private final List<Integer> beans = new ArrayList<>(5);
    private Handler handler;
    private boolean autoScroll = true;
    private boolean userScrolling = false;
    /**
     * Cleared on detach so a running scroll animation stops feeding fake-drag offsets to the
     * pager.
     */
    private boolean attached = true;

    /**
     * Reports the bean under the pager's current item, not the position the holder was bound to.
     */
    private final OnClickListener itemClickListener = view -> {
        if (pagerListener != null && beans.size() > 0) {
            int position = pager.getCurrentItem();
            position = position % beans.size();
            pagerListener.onItemClick(beans.get(position));
        }
    };

    /**
     * initSize must run before loadBeans, because it creates the handler and the adapter that
     * loadBeans uses.
     */
    public BillingDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new RectF();
        setWillNotDraw(false);
        initSize();
        loadBeans();
    }

    private float getImageRatio() {
        return 0.89285713f;
    }

    /**
     * Advances one page over 800 ms and re-posts itself every 2800 ms while autoScroll stays true.
     */
    private void scheduleNextPage() {
        if (autoScroll) {

            scrollToPage(pager.getCurrentItem() + 1, 800);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(BillingDisplayView.this::scheduleNextPage, 2800);
        }
    }

    private void loadBeans() {
        for (int id : ToolbarIconIds.iconIds) {
            beans.add(id);
        }

        adapter.setBeans(beans);
        // Starts near the middle of the huge item range on a multiple of the list size, so page 0
        // of the list shows first and there is room to go either way. With 5 ids: 2147483647 / 5 /
        // 2 * 5 = 1073741820, and 1073741820 % 5 = 0.
        int targetWorkingIndex = adapter.getItemCount() / beans.size() / 2 * beans.size();
        scrollToPage(targetWorkingIndex, 0);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(BillingDisplayView.this::scheduleNextPage, 2800);
    }

    private void initSize() {
        final float maxWidth = ScreenUtils.getScreenWidth();
        final float contentWidth = maxWidth;
        // The minimum height is the screen width divided by the fixed ratio; a 1080 px wide screen
        // gives (int) 1209.6 = 1209.
        final int magicHeight = (int) (contentWidth / getImageRatio());
        setMinimumHeight(magicHeight);
        handler = new Handler(Looper.getMainLooper());

        final float strokeWidth = ScreenUtils.dpToPx(1.0f);
        pagePadding = ScreenUtils.dpToPx(15.0f);
        itemSpacing = ScreenUtils.dpToPx(8.0f);

        initPager();
    }

    class BannerHolder extends RecyclerView.ViewHolder {

        public ImageView[] imageViews;

        public BannerHolder(RelativeLayout itemView) {
            super(itemView);
            imageViews = new ImageView[itemView.getChildCount()];
            for (int i = 0; i < itemView.getChildCount(); i++) {
                imageViews[i] = (ImageView) itemView.getChildAt(i);
            }
        }

        /**
         * Each of the holder's image views gets the same resource, loaded with Glide and bypassing
         * the memory and disk caches. Views at an index of beans.size() or above are hidden.
         */
        public void bind(int position, final int resId) {
            for (int i = 0; i < imageViews.length; i++) {
                ImageView imageView = imageViews[i];
                if (i >= beans.size()) {
                    imageView.setVisibility(INVISIBLE);
                    continue;
                }
                imageView.clearAnimation();
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                lp.width = LayoutParams.MATCH_PARENT;
                lp.height = LayoutParams.MATCH_PARENT;
                imageView.setLayoutParams(lp);
                Glide.with(itemView.getContext()).load(resId).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
            }
            itemView.setOnClickListener(itemClickListener);
        }
    }

    class BannerAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BannerHolder(createItemLayout(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BannerHolder hld = (BannerHolder) holder;
            int id = beans.get(position % beans.size());
            hld.bind(position, id);
        }

        @Override
        public int getItemCount() {
            // An empty or unset list yields no pages; otherwise the count is effectively endless.
            return beans == null || beans.size() <= 0 ? 0 : Integer.MAX_VALUE;
        }

        /**
         * Builds an item with three stacked, horizontally centred image views filling the page
         * width.
         */
        public RelativeLayout createItemLayout(Context context) {
            final RelativeLayout rl = new RelativeLayout(context);
            final ImageView[] imageViews = new ImageView[3];
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[i] = new ImageView(context);
                imageViews[i].setAdjustViewBounds(true);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                final ImageView imageView = imageViews[i];
                rl.addView(imageView, lp);
            }
            rl.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return rl;
        }

        public void setBeans(List<Integer> beans) {
            this.beans = beans;
            notifyDataSetChanged();
        }

        private List<Integer> beans;
    }

    private void initPager() {
        adapter = new BannerAdapter();
        pager = new ViewPager2(getContext());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        pager.setOffscreenPageLimit(1);
        pager.setAdapter(adapter);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrolled(int absPosition, float progress, int trim) {
                // The position is reduced modulo the list size before use, so currentIndex stays
                // within the list.
                if (absPosition < 0) {
                    return;
                }
                if (beans.size() > 0) {
                    currentIndex = absPosition % beans.size();
                    onPageOffset(progress);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager2.SCROLL_STATE_DRAGGING:
                        // DRAGGING also runs the IDLE branch, so a user drag re-arms auto scroll
                        // 2800 ms later.
                        autoScroll = false;
                        userScrolling = true;
                        handler.removeCallbacksAndMessages(null);
                        // falls through
                    case ViewPager2.SCROLL_STATE_IDLE:
                        userScrolling = false;
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(() -> {
                            autoScroll = true;
                            scheduleNextPage();
                        }, 2800);
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (pagerListener != null && !beans.isEmpty() && position >= 0) {
                    pagerListener.onPageSelected2(position);
                }
            }
        });
    }

    private void onPageOffset(float progress) {
        invalidate();
    }

    /**
     * Runs only when autoScroll is on and no user scroll is marked; it marks one, then resumes the
     * cycle.
     */
    private void resumeAutoScroll() {
        if (autoScroll && !userScrolling) {
            userScrolling = true;
            scheduleNextPage();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch pauses auto scroll; lifting the finger restarts it 2800 ms later.
        autoScroll = false;
        userScrolling = false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                autoScroll = true;
                resumeAutoScroll();
            }, 2800);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hidden banners drop all pending steps; becoming visible resumes auto scroll after 1000
        // ms.
        if (visibility != VISIBLE) {
            autoScroll = false;
            userScrolling = false;
            handler.removeCallbacksAndMessages(null);
        } else {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> {
                    autoScroll = true;
                    resumeAutoScroll();
                }, 1000);
            }
        }
    }

    public void setPagerListener(PagerListener pagerListener) {
        this.pagerListener = pagerListener;
    }

    /**
     * Animates a fake drag across deltaPages page widths. Each frame drags by the negative change
     * since the previous frame, which moves toward higher pages. For example, with a 1000 px pager
     * and one page, animated values 300, 700 and 1000 drag by -300, -400 and -300. The one-element
     * array lets the lambda keep the previous value.
     */
    public void scrollToPage(int position, long duration) {
        final int start = pager.getCurrentItem();
        final int deltaPages = position - start;
        final float[] prevValue = {0};
        final ValueAnimator animator = ValueAnimator.ofInt(0, pager.getWidth() * deltaPages);
        animator.addUpdateListener(animation -> {
            if (!attached) {
                return;
            }
            int currentValue = (Integer) animation.getAnimatedValue();
            float delta = currentValue - prevValue[0];
            pager.fakeDragBy(-delta);
            prevValue[0] = currentValue;
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Auto scroll is paused while the fake drag runs and switched back on at its end.
                autoScroll = false;
                userScrolling = true;
                pager.beginFakeDrag();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                pager.endFakeDrag();
                animator.removeAllUpdateListeners();
                animator.removeAllListeners();
                autoScroll = true;
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    public interface PagerListener {
        void onPageSelected2(int position);

        void onItemClick(int id);
    }
}
