/*
 * Hosts a ViewPager2 of image paths, sized to a fixed preview size, and draws a row of bar
 * indicators near its bottom edge in its own onDraw. Bars sit one indicateMargin apart around the
 * view's horizontal center, shrink by 0.8 per spacing of distance, and are clipped to three
 * spacings on each side. After a page change caused by scrolling, a ValueAnimator slides every bar
 * from one spacing away back to rest, and the listener receives the new position and path.
 * ItemHolder reads each image's size, caps it and loads it through Glide with rounded corners.
 */
package com.calvinia.muscle.aimuscle.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.util.BitmapUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.UriUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiImagePager extends FrameLayout {

    public interface OnPagerChangedListener {
        void onChanged(int position, String path);
    }

    private Paint indicatePaint;
    /**
     * Given in dp here; initPaint converts it to pixels in place.
     */
    private int indicateMargin = 32;
    private int indicateWidth = 16;
    private int indicateHeight = 2;
    private ImageAdapter adapter;
    private final int maxIndicate = 7;
    private final float indicateScaleStep = 0.8f;
    private final int selectColor = Color.parseColor("#ff5272fd");
    private final int defaultColor = Color.parseColor("#ffd9d9d9");
    private final List<String> images = new ArrayList<>();
    /**
     * Horizontal shift of every bar in units of indicateMargin; animates from +1 or -1 down to 0
     * after a page change.
     */
    private float animProgress = 0.f;
    private ValueAnimator animator;
    private final Size previewSize;
    private ViewPager2 viewPager;
    private OnPagerChangedListener pagerChangedListener;
    private float roundRadius = ScreenUtils.dpToPx(1f);

    public MultiImagePager(Context context, Size previewSize) {
        super(context);
        this.previewSize = previewSize;
        initView();
    }

    /**
     * 获取滚动指示器componentView的高度
     *
     * @return 高度
     */
    public int getIndicateHeight() {
        return dp2px(20);
    }

    public int getCurrentIndex() {
        return viewPager != null ? viewPager.getCurrentItem() : -1;
    }

    /**
     * The adapter holds this same list instance, so refilling it in place and notifying is enough.
     */
    public void setImages(List<String> list) {
        images.clear();
        images.addAll(list);
        adapter.notifyDataSetChanged();
        invalidate();
    }

    public void setPagerChangedListener(OnPagerChangedListener pagerChangedListener) {
        this.pagerChangedListener = pagerChangedListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int total = getTotalItemCount();
        // No indicator is drawn for zero or one page.
        if (total <= 1) {
            return;
        }
        float centerX = getWidth() * 0.5f;
        float centerY = getHeight() - ScreenUtils.dpToPx(12);

        canvas.save();
        // The clip spans six spacings plus the bar width three spacings out, so only the center
        // bar and three per side show. Example: a 96 px margin and 48 px bar give an outer bar of
        // 48*0.8^3 ≈ 24.6 px and a clip about 600.6 px wide.
        float totalLength = calculateTotalLength(centerX);
        float l = (getWidth() - totalLength) * 0.5f;
        float t = centerY - indicateHeight * 0.5f, r = l + totalLength, b = centerY + indicateHeight * 0.5f;
        canvas.clipRect(l, t, r, b);

        // Layout is relative to the selection: the selected bar sits at the center and the others
        // are placed by their distance from it, not by absolute index.
        int select = viewPager.getCurrentItem();
        for (int i = 0; i < total; i++) {
            // 相对于当前是第几个偏移量
            int index = Math.abs(i - select);
            if (index == 0) { // 选中的
                indicatePaint.setColor(selectColor);
                float left = getCircleCenterXByIndexOffset(centerX, index) + getCircleAnimOffsetX();
                float circleHalfWidth = getRectWidth(centerX, left) * 0.5f;
                canvas.drawRoundRect(left - circleHalfWidth, t, left + circleHalfWidth, b, roundRadius, roundRadius, indicatePaint);
            } else { // 没选中的
                indicatePaint.setColor(defaultColor);
                // rightIndexOffset - select equals index, so this bar goes index spacings right of
                // center, and only when a page exists that far to the right.
                int rightIndexOffset = index + select;
                if (rightIndexOffset < total) {
                    float right = getCircleCenterXByIndexOffset(centerX, rightIndexOffset - select) + getCircleAnimOffsetX();
                    float circleHalfWidth = getRectWidth(centerX, right) * 0.5f;
                    canvas.drawRoundRect(right - circleHalfWidth, t, right + circleHalfWidth, b, roundRadius, roundRadius, indicatePaint);
                }
                int leftIndexOffset = select - index;
                if (leftIndexOffset >= 0) {
                    // leftIndexOffset - select equals -index, placing the bar index spacings left
                    // of center when a page exists that far to the left.
                    float left = getCircleCenterXByIndexOffset(centerX, leftIndexOffset - select) + getCircleAnimOffsetX();
                    float circleHalfWidth = getRectWidth(centerX, left) * 0.5f;
                    canvas.drawRoundRect(left - circleHalfWidth, t, left + circleHalfWidth, b, roundRadius, roundRadius, indicatePaint);
                }
            }
        }

        canvas.restore();
    }

    private ImageView createPageView() {
        ImageView imageView = new ImageView(getContext());
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    private void initView() {
        // FrameLayout skips onDraw by default; without this the indicator would never be drawn.
        setWillNotDraw(false);
        // 初始化ViewPager
        initPager();
        // 初始化背景和indicate画笔
        initPaint();
    }

    private void initPager() {
        adapter = new ImageAdapter();
        adapter.setBeans(images);
        viewPager = new ViewPager2(getContext());
        viewPager.setOverScrollMode(ViewPager2.OVER_SCROLL_NEVER);
        LayoutParams lp = new LayoutParams(previewSize.getWidth(), previewSize.getHeight());
        addView(viewPager, lp);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            private int lastPosition = 0;
            // Becomes true on the first scroll-state change and is never cleared, so only
            // selections before any scrolling, such as the initial one, skip the animation.
            private boolean fromUser = false;

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                fromUser = true;
            }

            @Override
            public void onPageSelected(int position) {
                MultiImagePager.this.invalidate();
                if (fromUser) {
                    // Moving forward starts the offset at +1: the new selected bar first appears
                    // one spacing right, where it stood before, and slides to the center.
                    startAnim(position > lastPosition);
                }
                lastPosition = position;
                if (pagerChangedListener != null && position < images.size()) {
                    pagerChangedListener.onChanged(position, images.get(position));
                }
            }
        });
    }


    private void stopAnim() {
        if (animator != null) {
            animator.cancel();
            // cancel runs the cancel listener first, which redraws; removing listeners afterwards
            // keeps the old animator from writing animProgress again.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator = null;
        }
    }

    private void startAnim(boolean forward) {
        stopAnim();
        animator = ValueAnimator.ofFloat(forward ? 1 : -1, 0.f);
        animator.setDuration(400);
        animator.addUpdateListener(a -> {
            animProgress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                invalidate();
            }
        });
        animator.start();
    }

    private void initPaint() {
        indicatePaint = new Paint();
        indicatePaint.setStyle(Paint.Style.FILL);
        indicatePaint.setAntiAlias(true);
        // Converts the dp defaults in place, so running it a second time would scale them twice.
        indicateMargin = dp2px(indicateMargin);
        indicateWidth = dp2px(indicateWidth);
        indicateHeight = dp2px(indicateHeight);
    }

    private int getTotalItemCount() {
        if (viewPager != null && viewPager.getAdapter() != null) {
            return viewPager.getAdapter().getItemCount();
        }
        return 0;
    }

    private int getDisplayItemCount() {
        if (viewPager != null && viewPager.getAdapter() != null) {
            return Math.min(maxIndicate, viewPager.getAdapter().getItemCount());
        }
        return 0;
    }

    private float calculateTotalLength(float center) {
        float width = getRectWidth(center, center + indicateMargin * 3f);
        return indicateMargin * 6f + width;
    }

    private float getCircleCenterXByIndexOffset(float center, int indexOffset) {
        return center + indicateMargin * indexOffset;
    }

    // componentView的动画偏移量
    private float getCircleAnimOffsetX() {
        return animProgress * indicateMargin;
    }

    /**
     * Width falls geometrically with distance: indicateWidth * 0.8^(distance / indicateMargin), so
     * one spacing out gives 80 percent and two give 64 percent.
     */
    private float getRectWidth(float center, float x) {
        float offset = Math.abs(center - x) / indicateMargin;
        return (float) (indicateWidth * Math.pow(indicateScaleStep, offset));
    }

    private int dp2px(float dp) {
        if (getContext() == null) {
            return (int) dp;
        }
        // Rounds to the nearest pixel: 32 dp at density 3 gives 96.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * beans is the outer images list itself, so changes made through setImages show up here.
     */
    class ImageAdapter extends RecyclerView.Adapter {
        private List<String> beans;

        @Override
        public int getItemCount() {
            return beans != null ? beans.size() : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.bindData(position, beans.get(position));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(createPageView());
        }

        public void setBeans(List<String> beans) {
            this.beans = beans;
            notifyDataSetChanged();
        }
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public ItemHolder(@NonNull ImageView itemView) {
            super(itemView);
            this.imageView = itemView;
        }

        public void bindData(int position, String path) {
            Size size;
            // Local URIs and plain paths are measured by different BitmapUtils helpers; either may
            // yield null.
            if (UriUtils.isLocalUri(path)) {
                size = BitmapUtils.getImageSize(App.appContext, Uri.parse(path));
            } else {
                size = BitmapUtils.getImageSizeFromPath(path);
            }
            // When the size is unknown, Glide's original-size marker is kept and the image is not
            // resized.
            int imageWidth = Target.SIZE_ORIGINAL, imageHeight = Target.SIZE_ORIGINAL;
            if (size != null) {
                int width = size.getWidth();
                int height = size.getHeight();
                imageWidth = width;
                imageHeight = height;
                float whRatio = (float) width / (float) height;
                // Caps the longer side at 2160 while keeping the ratio: 4320x2160 becomes
                // 2160x1080 and 3000x4000 becomes 1620x2160; a square image takes the height
                // branch and becomes 2160x2160.
                if (width > 2160 || height > 2160) {
                    int newImageWidth, newImageHeight;
                    if (whRatio > 1) {
                        newImageWidth = 2160;
                        newImageHeight = (int) (newImageWidth / whRatio);
                    } else {
                        newImageHeight = 2160;
                        newImageWidth = (int) (newImageHeight * whRatio);
                    }
                    imageWidth = newImageWidth;
                    imageHeight = newImageHeight;
                }
            }
            Context context = itemView.getContext();
            boolean isVaild = true;
            // Glide rejects a finishing or destroyed Activity, so nothing is loaded in that case.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                isVaild = !activity.isFinishing() && !activity.isDestroyed();
            } else if (context == null) {
                isVaild = false;
            }
            if (isVaild) {
                // The radius is a tenth of the shorter side, capped at 10 dp and never below 1 px;
                // a negative original-size marker also ends at 1 px. Example: 1080x1920 gives 108,
                // which is used only if it is below 10 dp in pixels.
                float radius = Math.min(imageWidth, imageHeight) / 10f;
                if (radius < ScreenUtils.dpToPx(10)) {
                    Glide.with(context).load(path)
                            .skipMemoryCache(true)
                            .override(imageWidth, imageHeight)
                            .apply(RequestOptions.bitmapTransform(new RoundedCorners(Math.max((int) radius, 1))))
                            .into(imageView);
                } else {
                    Glide.with(context).load(path)
                            .skipMemoryCache(true)
                            .override(imageWidth, imageHeight)
                            .apply(RequestOptions.bitmapTransform(new RoundedCorners(ScreenUtils.dpToPx(10))))
                            .into(imageView);
                }
            }
        }
    }

}
