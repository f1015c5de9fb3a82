/*
 * A slider that wraps a disabled SeekBar and drives it from its own touch handling, with optional
 * minus and plus icons, a hand-placed thumb image and a popup showing the signed value. In
 * bidirectional mode the SeekBar max is 200, and the value runs from -100 to 100 around a centre
 * point. The value is stored as the span between primary and secondary progress, with one end
 * pinned at the middle. Touches set that span, move the thumb and the popup text, and notify a
 * SeekBarListener at a throttled rate, with a final update on release. The popup appears on
 * touch-down and is hidden after a delay; a show counter keeps stale dismissals from firing.
 */
package com.calvinia.muscle.editor.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.StyleableIds;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class AdjustSeekBar extends ConstraintLayout {

    private boolean bidirectional; // 双向调节，中间是0（包括进度文字的显示）
    private ImageView startIcon; // 左侧减号、负号图标
    private ImageView endIcon; // 右侧加号、正号图标
    private TextView progressText;
    private ImageView thumb; // 滑动指示
    private ImageView centerPoint; // 中间0的小圆点
    private SeekBar seekBar;
    /**
     * Distance in pixels between the popup and the thumb's top edge; 20dp unless attribute 6 sets
     * it.
     */
    private float popupOffset;

    /**
     * When true, a drag has to start on the thumb image; otherwise it can start anywhere within
     * the SeekBar's horizontal span.
     */
    private boolean thumbOnlyTouch = false;
    private boolean dragging = false;
    /**
     * Minimum gap in milliseconds between progress callbacks during a drag; integer division gives
     * 41.
     */
    private long notifyInterval = 1000 / 24;
    /**
     * -1 before each drag, so the first move always passes the interval check.
     */
    private long lastNotifyTime = -1;
    /**
     * Whether the latest move event passed the throttle; release sends the final value only when
     * it did not.
     */
    private boolean notified = false;
    /**
     * True while the thumb still has to be placed because the views had no width; onLayout retries
     * while it is set.
     */
    private boolean needsUpdate = true;
    /**
     * Value captured at touch-down, used by hasProgressChanged.
     */
    private int lastProgress;
    private boolean detached;

    private PopupWindow popup;
    /**
     * Generation counter for the popup: each show and each scheduled dismiss increments it, and a
     * delayed dismiss runs only if its value is still current.
     */
    private int showCount;
    /**
     * Screen coordinates for the popup, set in updatePopupPosition; -1 until it is first shown.
     */
    private int popupX = -1, popupY = -1;

    private SeekBarListener listener;

    // 轨迹
    private RectF trackRect = new RectF();
    private Paint trackPaint = new Paint();

    public AdjustSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Delegates with both flags false, so only XML attributes can make this constructor's control
     * bidirectional or iconless.
     */
    public AdjustSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, false, false);
    }

    /**
     * Constructor flags are OR-ed with the matching XML attributes, so either source can turn on
     * bidirectional mode or icon removal, but neither can turn it off.
     */
    public AdjustSeekBar(Context context, AttributeSet attrs, boolean bidirectional, boolean noIcon) {
        super(context, attrs);
        initFromAttributes(context, attrs, bidirectional, noIcon);
    }

    /**
     * 从布局文件属性获取配置
     * @param bidirectional 是否是双向调节(-100~100)
     * @param noIcon 左右图标
     */
    private void initFromAttributes(Context context, AttributeSet attrs, boolean bidirectional, boolean noIcon) {
        Resources.Theme theme = context.getTheme();
        float iconPadding = 0;
        float iconWidth = -1;
        Drawable startIconDrawable = null;
        Drawable endIconDrawable = null;
        boolean keepLayout = true;
        boolean bidirectionalFromAttr;
        // Attributes are read by index into StyleableIds.AdjustSeekBar; the TypedArray is recycled
        // once every value has been read and before the layout is inflated.
        TypedArray array = theme.obtainStyledAttributes(attrs, StyleableIds.AdjustSeekBar, 0, 0);

        // 是否是双向调节(-100~100)
        bidirectionalFromAttr = array.getBoolean(7, false);
        bidirectionalFromAttr = bidirectional || bidirectionalFromAttr;

        // 左右图标
        noIcon = noIcon || array.getBoolean(8, false);
        if (!noIcon) {
            // Attribute 0 defaults to true, which gives the built-in minus and plus icons; when it
            // is false, attributes 3 and 1 supply the start and end drawables, and a missing
            // drawable hides that icon.
            boolean defaultIcon = array.getBoolean(0, true);
            if (defaultIcon) {
                startIconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.bar_icon_minus);
                endIconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.bar_icon_add);
            } else {
                startIconDrawable = array.getDrawable(3);
                endIconDrawable = array.getDrawable(1);
            }
        }
        // 左右图标水平位置调整
        iconPadding = array.getDimension(2, 0);
        // 左右图标大小调整
        iconWidth = array.getDimension(4, iconWidth);

        // popup进度窗的偏移
        popupOffset = array.getDimension(6, ScreenUtils.dpToPx(20));

        // 是否保持布局位置，默认保持
        keepLayout = array.getBoolean(5, true);

        thumbOnlyTouch = array.getBoolean(9, false);

        array.recycle();

        this.bidirectional = bidirectionalFromAttr;

        inflate(getContext(), R.layout.view_seek_bar, this);

        seekBar = findViewById(R.id.seek_bar);
        thumb = findViewById(R.id.iv_thumb);
        centerPoint = findViewById(R.id.iv_center_point);
        startIcon = findViewById(R.id.iv_sub);
        endIcon = findViewById(R.id.iv_add);

        progressText = new TextView(getContext());
        progressText.setTextColor(0xffffffff);
        progressText.setTextSize(12);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressText.setLayoutParams(params);
        progressText.setGravity(Gravity.CENTER);
        progressText.setShadowLayer(1, 1f, 1f, 0xff000000);
        // The popup is a fixed window, 50dp by 20dp, holding only the text view.
        popup = new PopupWindow(progressText, getProgressTextViewWidth(),
                getProgressTextViewHeight());

        if (startIconDrawable == null) {
            startIcon.setVisibility(GONE);
        } else {
            // iconWidth stays -1 unless attribute 4 is set, so only a positive size replaces the
            // layout width.
            if (iconWidth > 0) {
                ViewGroup.LayoutParams lp = startIcon.getLayoutParams();
                lp.width = (int) iconWidth;
                startIcon.setLayoutParams(lp);
            }
            startIcon.setImageDrawable(startIconDrawable);
            startIcon.setVisibility(VISIBLE);
        }
        if (endIconDrawable == null) {
            endIcon.setVisibility(GONE);
        } else {
            if (iconWidth > 0) {
                ViewGroup.LayoutParams lp = endIcon.getLayoutParams();
                lp.width = (int) iconWidth;
                endIcon.setLayoutParams(lp);
            }
            endIcon.setImageDrawable(endIconDrawable);
            endIcon.setVisibility(VISIBLE);
        }

        // 按图标间距设置seekBar的左右边距
        if (iconPadding > 0) {
            ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
            params2.setMarginStart((int) iconPadding);
            params2.setMarginEnd((int) iconPadding);
        }

        // Disabled so the SeekBar never handles touches itself; this layout's onTouchEvent sets
        // its progress instead.
        seekBar.setEnabled(false);
        if (bidirectionalFromAttr) {
            // A max of 200 with a middle of 100 gives values from -100 to 100; in one-way mode the
            // max from the layout is kept.
            seekBar.setMax(200);
            centerPoint.setVisibility(VISIBLE);
        } else {
            centerPoint.setVisibility(GONE);
        }

        // 保持布局位置
        setKeepLayout(keepLayout);
    }

    /**
     * Walks down the ContextWrapper chain to an Activity; a context with no Activity beneath it
     * counts as not alive, so onTrackingStopped is never sent in that case.
     */
    private boolean isActivityAlive() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        } else {
            return false;
        }
    }

    /**
     * Places the thumb and sets the popup text from the current progress. Before measurement the
     * widths are 0, so it sets needsUpdate and onLayout calls it again. Example: SeekBar width
     * 300, thumb width 20, max 200 and absolute progress 130 give an offset of 130/200*280 = 182,
     * so the thumb x is the SeekBar's left plus 182.
     */
    private void updateProgressText() {
        if (seekBar.getWidth() == 0 || thumb.getWidth() == 0) {
            needsUpdate = true;
            return;
        } else {
            needsUpdate = false;
        }
        int absoluteMax = seekBar.getMax();
        int progress = getAbsoluteProgress();
        int width = seekBar.getWidth();
        int thumbWidth = thumb.getWidth();
        int effectiveWidth = width - thumbWidth;
        float offset = 1f * progress / absoluteMax * effectiveWidth;
        thumb.setX(seekBar.getLeft() + offset);

        int value = getProgress();
        // Positive values get a plus sign; zero shows as 0, and negative values keep their own
        // minus, e.g. 30 shows as +30 and -40 as -40.
        String text = (value > 0 ? "+" : "") + value;
        progressText.setText(text);
    }

    private void showPopup() {
        // Incrementing the counter cancels any dismiss that is still pending.
        showCount++;
        if (popup.isShowing()) {
            popup.dismiss();
        }
        // The position is computed once per touch-down; during the drag only the text changes.
        updatePopupPosition();
        popup.showAtLocation(this,
                Gravity.NO_GRAVITY, popupX, popupY);
    }

    private void updatePopupPosition() {
        int[] loc1 = new int[2]; // seekBar的坐标
        int[] loc2 = new int[2]; // thumb图标坐标
        seekBar.getLocationOnScreen(loc1);
        thumb.getLocationOnScreen(loc2);
        // Centred horizontally over the SeekBar on screen, and popupOffset pixels above the
        // thumb's top edge.
        popupX = (int) (loc1[0] + 0.5f * (seekBar.getWidth() - getProgressTextViewWidth()));
        popupY = (int) (loc2[1] - popupOffset);
    }

    /**
     * 获取绝对值进度，即眼睛看到的SeekBar的进度
     */
    private int getAbsoluteProgress() {
        // Returns whichever SeekBar end is not pinned to the middle.
        int middle = getMiddle();
        if (seekBar.getSecondaryProgress() > middle) {
            return seekBar.getSecondaryProgress();
        } else {
            return seekBar.getProgress();
        }
    }

    /**
     * 双向调节时，SeekBar的中间值，单向调节时为0
     */
    private int getMiddle() {
        // Example: a max of 200 gives 100; an odd max rounds down, so 201 also gives 100.
        return bidirectional ? (int) (seekBar.getMax() / 2f) : 0;
    }

    private int getProgressTextViewHeight() {
        return dpToPx(20);
    }

    private int getProgressTextViewWidth() {
        return dpToPx(50);
    }

    private void setAbsoluteProgress(int progress) {
        setProgressInternal(progress - getMiddle(), false);
    }

    private int xToProgress(float x) {
        // Maps an x measured from the SeekBar's left edge linearly onto 0..max, truncating; e.g. x
        // 195 on a width of 300 with max 200 gives 130.
        return (int) (x / seekBar.getWidth() * seekBar.getMax());
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private void scheduleDismissPopup() {
        dismissPopupAfter(500);
    }

    private void dismissPopupAfter(long delay) {
        // Captures the counter after incrementing it; if showPopup or another dismiss changes the
        // counter before the delay ends, this runnable does nothing.
        int count = ++showCount;
        Runnable r = () -> {
            if (count == showCount && popup != null) {
                try {
                    popup.dismiss();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };
        postDelayed(r, delay);
    }

    private boolean isOnTrack(float x, float y) {
        // Only the horizontal position counts; y is ignored.
        return x >= seekBar.getLeft() && x <= seekBar.getRight();
    }

    private boolean isOnThumb(float x, float y) {
        // Thumb bounds grown by 3dp on each side, which makes the thumb easier to hit.
        int offset = dpToPx(3);
        return x >= thumb.getX() - offset
                && x <= thumb.getX() + thumb.getWidth() + offset
                && y >= thumb.getY() - offset
                && y <= thumb.getY() + thumb.getHeight() + offset;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean hasProgressChanged() {
        // Compares against the value captured at the last touch-down, which is 0 before any touch.
        return lastProgress != getProgress();
    }

    /**
     * Takes a signed value and stores it as a span from the middle, with the middle on one SeekBar
     * end and the value on the other. Example with max 200: 30 gives progress 100 and secondary
     * 130, and -40 gives progress 60 and secondary 100. getProgress reads the value back by
     * checking which end lies above the middle.
     */
    public void setProgressInternal(int progress, boolean notify) {
        int middle = getMiddle();
        progress += middle;

        // 用主进度和第二进度画出中间值到当前值的区间
        if (progress > middle) {
            seekBar.setProgress(middle);
            seekBar.setSecondaryProgress(progress);
        } else {
            seekBar.setProgress(progress);
            seekBar.setSecondaryProgress(middle);
        }
        // The listener receives the signed value, marked as not coming from motion.
        if (listener != null && notify) {
            listener.onProgressChanged(this, progress - middle, false);
        }
        updateProgressText();
    }

    /**
     * 画一条轨迹
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        // Draws a black bar 1dp high with a 4dp shadow, inset 12dp on each side and centred
        // vertically; it is drawn before the children, so they paint over it.
        if (trackPaint != null && trackRect != null) {
            trackRect.left = ScreenUtils.dpToPx(12);
            trackRect.right = canvas.getWidth() - ScreenUtils.dpToPx(12);
            trackRect.top = canvas.getHeight() / 2F - ScreenUtils.dpToPx(1) / 2F;
            trackRect.bottom = canvas.getHeight() / 2F + ScreenUtils.dpToPx(1) / 2F;

            trackPaint.setAntiAlias(true);
            // 设置阴影
            trackPaint.setColor(Color.BLACK);
            trackPaint.setShadowLayer(ScreenUtils.dpToPx(4), 2, 2, Color.BLACK);
            canvas.drawRect(trackRect, trackPaint);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * The flag is applied before the event is passed on, so the DOWN that starts a drag is not
     * covered; the later events of that drag are kept from the parent's interception.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 解决滑动冲突（手指滑动touch到seekBar时不进行Parent的onInterceptTouch判断）
        getParent().requestDisallowInterceptTouchEvent(dragging);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * @return 绝对值最大值
     */
    public int getAbsoluteMax() {
        return seekBar.getMax();
    }

    /**
     * 获取调节的最大值，正数的最大值
     */
    public int getMax() {
        // Largest positive value: half the SeekBar max when bidirectional, e.g. 200 gives 100.
        if (bidirectional) {
            return (int) (seekBar.getMax() / 2f);
        } else {
            return seekBar.getMax();
        }
    }

    public int getProgress() {
        // Reverse of setProgressInternal: the secondary end is the value when it lies above the
        // middle; otherwise the primary end is.
        int middle = getMiddle();
        if (seekBar.getSecondaryProgress() > middle) {
            return seekBar.getSecondaryProgress() - middle;
        } else {
            return seekBar.getProgress() - middle;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // With detached set, onTrackingStopped is not sent to the listener after the view leaves
        // its window.
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Completes a thumb placement that was skipped because the views had no size yet.
        if (needsUpdate) {
            updateProgressText();
        }
    }

    // 按seekBar的测量结果设置其高度
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The SeekBar is measured again and its layout height is fixed to the measured height.
        measureChild(seekBar, widthMeasureSpec, heightMeasureSpec);
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
        params.height = seekBar.getMeasuredHeight();
        seekBar.setLayoutParams(params);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        // A DOWN outside the thumb or the track returns false, so this view gets no further events
        // from that gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (thumbOnlyTouch) {
                if (!isOnThumb(x, y)) {
                    return false;
                }
            } else {
                if (!isOnTrack(x, y)) {
                    return false;
                }
            }
            dragging = true;
            lastNotifyTime = -1;
            notified = false;
            // Saved so that hasProgressChanged can tell whether this drag changed the value.
            lastProgress = getProgress();

            if (listener != null) {
                listener.onTrackingStarted(this);
            }
        }

        // Every event, DOWN included, moves the value under the finger: x is taken relative to the
        // SeekBar's left edge, and positions left of it are clamped to 0. Example: left 40, width
        // 300, max 200 and x 235 give 195, then progress 130, which is 30 in bidirectional mode.
        // No callback is sent at this step.
        final float left = seekBar.getLeft();
        final float residual = Math.max(0, x - left);

        int offsetProgress = xToProgress(Math.min(left + seekBar.getWidth(), residual));
        setAbsoluteProgress(offsetProgress);

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            long curTimeMs = System.currentTimeMillis();
            // Sends at most one callback per notifyInterval; the first move after DOWN always
            // passes because lastNotifyTime is -1.
            notified = (Math.abs(curTimeMs - lastNotifyTime) > notifyInterval); // 按notifyInterval间隔发送回调
            if (notified && null != listener) {
                lastNotifyTime = curTimeMs;
                notified = true;
                listener.onProgressChanged(AdjustSeekBar.this, getProgress(), true);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // If the last move was throttled, or there was no move at all, the final value is sent
            // here so the listener sees where the drag ended.
            if (!notified && null != listener) {
                listener.onProgressChanged(AdjustSeekBar.this, getProgress(), true);
            }
            dragging = false;
            // onTrackingStopped is skipped once the view is detached or its Activity is finishing
            // or destroyed.
            if (listener != null && !detached && isActivityAlive()) {
                listener.onTrackingStopped(this);
            }
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The popup appears on DOWN and hides 500 ms after release, unless a new DOWN shows it
            // again first.
            showPopup();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            scheduleDismissPopup();
        }

        return true;
    }

    public void setBidirectional(boolean bidirectional) {
        if (bidirectional != this.bidirectional) {
            // Doubles or halves the SeekBar max when the mode changes, e.g. 100 becomes 200 when
            // bidirectional mode is turned on; the stored progress stays where it is.
            seekBar.setMax(bidirectional ? seekBar.getMax() * 2 : seekBar.getMax() / 2);
        }
        centerPoint.setVisibility(bidirectional ? VISIBLE : GONE);
        this.bidirectional = bidirectional;
    }

    public void setCenterPointDrawable(@DrawableRes int res) {
        if (centerPoint != null) {
            centerPoint.setImageResource(res);
        }
    }

    // 是否保持布局位置
    public void setKeepLayout(boolean keepLayout) {
        // INVISIBLE keeps the view_keep child's space in the layout, while GONE removes it.
        findViewById(R.id.view_keep).setVisibility(keepLayout ? View.INVISIBLE : GONE);
    }

    public void setNotifyInterval(long notifyInterval) {
        this.notifyInterval = notifyInterval;
    }

    public void setProgress(int progress) {
        setProgressInternal(progress, true);
    }

    // 设置字体颜色
    public void setProgressTextColor(String color) {
        if (progressText != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            progressText.setTextColor(Color.parseColor(color));
        }
    }

    public void setProgressTvColor(int color) {
        if (progressText != null) {
            progressText.setTextColor(color);
        }
    }

    /**
     * 设置seekbar控件的elevation属性 添加阴影
     */
    public void setSeekBarElevation(float elevation) {

        centerPoint.setElevation(elevation);
        thumb.setElevation(elevation);
        seekBar.setElevation(elevation);
        // 添加阴影边界
        seekBar.setClipToOutline(true);
        // Clips the SeekBar to a rounded rectangle inset 1dp on each side with 5dp corners, which
        // also shapes its elevation shadow.
        seekBar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(ScreenUtils.dpToPx(1), 0, view.getWidth() - ScreenUtils.dpToPx(1), view.getHeight(), ScreenUtils.dpToPx(5));
            }
        });
    }

    public void setSeekBarListener(SeekBarListener listener) {
        this.listener = listener;
    }

    public void setStartIcon(@DrawableRes int resId) {
        startIcon.setImageResource(resId);
    }

    public void setThumbDrawable(@DrawableRes int res) {
        if (thumb != null) {
            thumb.setImageResource(res);
        }
    }

    /**
     * Has the same effect as setThumbDrawable.
     */
    public void setThumbIvDrawable(@DrawableRes int res) {
        if (thumb != null) {
            thumb.setImageResource(res);
        }
    }

    public void setTrackDrawable(int resId) {
        if (seekBar != null) {
            Drawable d = null;
            // An id of zero, or one that cannot be found, falls back to the default track
            // drawable.
            if (resId != 0) {
                try {
                    d = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), resId, null);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (d == null) {
                d = androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.drawable_adjust_seek_bar, null);
            }
            // The old drawable's bounds are copied to the new one so it draws at the right size
            // without waiting for another layout.
            if (seekBar.getProgressDrawable() == d) {
                return;
            }
            Rect b = seekBar.getProgressDrawable().getBounds();
            seekBar.setProgressDrawable(d);
            seekBar.getProgressDrawable().setBounds(b);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != View.VISIBLE) {
            // Any state other than visible dismisses the popup on the next message loop;
            // incrementing the counter also stops any pending delayed dismiss.
            dismissPopupAfter(0);
        }
    }

    /**
     * onProgressChanged gets fromMotion true from drags and false from setProgress; position
     * updates during a touch send nothing on their own.
     */
    public interface SeekBarListener {
        /**
         * 调节SeekBar后的回调
         *
         * @param seekBar    view
         * @param progress   进度值，双向调节的值正负100
         * @param fromMotion 是否来自motion事件的连续调节
         */
        void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromMotion);

        void onTrackingStarted(AdjustSeekBar seekBar);

        void onTrackingStopped(AdjustSeekBar seekBar);
    }

}
