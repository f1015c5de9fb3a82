/*
 * Builds a slider from a disabled SeekBar, a separate thumb image and a bubble popup, and handles
 * all touches itself. A touch x position becomes a raw progress value, which is stored in the
 * SeekBar, moves the thumb and labels the popup. In symmetric mode the raw range is 0..200 with
 * 100 as zero, so public progress runs from -100 to +100; otherwise zero is raw 0. The value is
 * stored as a primary/secondary progress pair, and in both cases one of the pair sits on the
 * middle while the other holds the value. A SeekBarListener gets start, throttled change and stop
 * callbacks during a drag.
 */
package com.calvinia.muscle.editor.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.calvinia.muscle.editor.StyleableIds;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.VibrationUtils;

public class AdjustSeekBar3 extends ConstraintLayout {

    private SeekBar seekBar;
    private ImageView thumbView, centerPointView, startView, endView;
    private boolean symmetric;
    private SeekBarBubblePopup progressPopup;
    private SeekBarListener seekBarListener;
    private boolean detached;
    /**
     * When true a drag can only start on the thumb image; otherwise it can start anywhere between
     * the track's left and right edges.
     */
    private boolean strictTouch = false;
    private boolean dragging = false;
    /**
     * Minimum milliseconds between onProgressChanged calls during ACTION_MOVE.
     */
    private long notifyInterval = 41;
    private long lastNotifyTime = -1;
    /**
     * Records whether the latest MOVE sent a change, so UP/CANCEL knows whether the final value
     * still has to be sent.
     */
    private boolean notified = false;
    /**
     * True while the seek bar or thumb has zero width; onLayout keeps retrying thumb placement
     * until both are measured.
     */
    private boolean pendingLayout = true;
    private ProgressTextProvider progressTextProvider;
    private String progressTextPrefix;
    private boolean autoAlign = false;
    /**
     * Set while the finger is outside the snap window, so the vibration fires once on each entry
     * into it.
     */
    private boolean snapped = false;

    public AdjustSeekBar3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdjustSeekBar3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, false, false);
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; returns false if there is none or
     * it is finishing or destroyed.
     */
    private boolean isActivityAlive() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && !(((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }

    /**
     * Places the thumb so its left edge slides from the track start to track width minus thumb
     * width. For example, with a 500 px track, a 40 px thumb and raw progress 150 of 200, the
     * offset is 0.75 * 460 = 345 px past seekBar.getLeft().
     */
    @SuppressLint("SetTextI18n")
    private void updateThumbPosition() {
        pendingLayout = seekBar.getWidth() == 0 || thumbView.getWidth() == 0;

        if (pendingLayout) {
            return;
        }

        final int maxOffset = seekBar.getWidth() - thumbView.getWidth();
        final int absProgress = getAbsoluteProgress();
        final int absMax = seekBar.getMax();
        final float progressRatio = (float) absProgress / absMax;
        final float offsetPx = progressRatio * maxOffset;
        final float x = seekBar.getLeft() + offsetPx;

        thumbView.setX(x);
    }

    /**
     * The popup is created on first use and anchored at the thumb's horizontal centre, 3 dp above
     * its top edge, in screen coordinates.
     */
    private void updatePopup() {
        if (progressPopup == null) {
            progressPopup = new SeekBarBubblePopup(getContext());
        }
        progressPopup.setMessage(getProgressText());

        final int[] locations = new int[2];
        thumbView.getLocationOnScreen(locations);
        final int thumbX = (int) (locations[0] + thumbView.getWidth() * 0.5f);
        final int thumbY = locations[1] - ScreenUtils.dpToPx(3.0f);
        progressPopup.showAt(this, thumbX, thumbY);
    }

    /**
     * Reads back the raw value from the progress pair: a secondary above the middle holds the
     * value, otherwise the primary does.
     */
    private int getAbsoluteProgress() {
        final int middle = getMiddle();
        int absProgress = seekBar.getSecondaryProgress();
        if (absProgress > middle) {
            return absProgress;
        }
        return seekBar.getProgress();
    }

    /**
     * Raw value that means zero: half the max in symmetric mode, so 100 for the default 200, else
     * 0.
     */
    private int getMiddle() {
        return symmetric ? (int) (seekBar.getMax() / 2f) : 0;
    }

    /**
     * A prefix from the provider wins over the static prefix. Without provider text the number is
     * signed, so 30 gives "+30", -40 gives "-40" and 0 gives "0". A prefix is joined with one
     * space.
     */
    private String getProgressText() {
        int progress = getProgress();

        String prefix = null;
        if (progressTextProvider != null) {
            prefix = progressTextProvider.getPrefix(this, progress);
        }
        if (prefix == null && progressTextPrefix != null) {
            prefix = progressTextPrefix;
        }

        String text = null;
        if (progressTextProvider != null) {
            text = progressTextProvider.getText(this, progress);
        }
        if (text == null) {
            text = (progress > 0 ? "+" : "") + progress;
        }

        if (prefix != null) {
            text = prefix + " " + text;
        }
        return text;
    }

    /**
     * @param absProgress The absolute progress
     */
    private void setAbsoluteProgress(int absProgress) {
        // Converts raw to public progress without notifying the listener, because onTouchEvent
        // sends its own throttled callbacks.
        int middle = getMiddle();
        setProgressAndNotify(absProgress - middle, false);
    }

    /**
     * Convert touch event x value to progress
     */
    private int xToProgress(final float x) {
        // Maps a track-relative x linearly onto 0..max, truncating toward zero; for example, x 150
        // on a 400 px track with max 200 gives 75.
        final int progress = (int) (x / seekBar.getWidth() * seekBar.getMax());
        return progress;
    }

    /**
     * When auto align is on, raw values within 1 of the middle snap to it. With middle 100, raw
     * 99, 100 and 101 all become 100. The phone vibrates only when entering that window from
     * outside.
     */
    private int snapToCenter(int absProgress) {
        if (autoAlign) {
            int middle = getMiddle();
            if (Math.abs(absProgress - middle) <= 1) {
                if (snapped) {
                    snapped = false;
                    VibrationUtils.vibrateShort();
                }
                absProgress = middle;
            } else {
                snapped = true;
            }
        }
        return absProgress;
    }

    private void dismissPopup() {
        if (progressPopup != null) {
            progressPopup.dismissPopup();
        }
    }

    /**
     * Only the horizontal position is checked, so a press anywhere above or below the track still
     * counts.
     */
    private boolean isInTrack(final float x, final float y) {
        return x >= seekBar.getLeft()
                && x <= seekBar.getRight();
    }

    /**
     * Compares against the thumb's current bounds in this layout's coordinates, including its
     * translation.
     */
    private boolean isInThumb(final float x, final float y) {
        return x >= thumbView.getX()
                && x <= thumbView.getX() + thumbView.getWidth()
                && y >= thumbView.getY()
                && y <= thumbView.getY() + thumbView.getHeight();
    }

    /**
     * Reads the styleable values by index, and recycles the TypedArray before the layout is
     * inflated. The SeekBar is disabled so it never reacts to touches itself; all input goes
     * through onTouchEvent. Symmetric mode fixes the raw max at 200 and shows the centre marker.
     */
    private void initAttributes(Context context, AttributeSet attrs, boolean forceSymmetric, boolean forceNoIcon) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.AdjustSeekBar, 0, 0);

        final boolean symmetric = forceSymmetric || a.getBoolean(7, false);
        final boolean noIcon = forceNoIcon || a.getBoolean(8, false);
        final float margin = a.getDimension(2, 0);
        final float iconWidth = a.getDimension(4, -1);
        final boolean keepLayout = a.getBoolean(5, true);
        strictTouch = a.getBoolean(9, false);
        Drawable subDrawable, addDrawable;
        if (noIcon) {
            subDrawable = null;
            addDrawable = null;
        } else {
            // default +/- icons unless custom ones are requested
            if (a.getBoolean(0, true)) {
                subDrawable = ContextCompat.getDrawable(getContext(), R.drawable.bar_icon_minus);
                addDrawable = ContextCompat.getDrawable(getContext(), R.drawable.bar_icon_add);
            } else {
                subDrawable = a.getDrawable(3);
                addDrawable = a.getDrawable(1);
            }
        }
        a.recycle();
        this.symmetric = symmetric;

        inflate(getContext(), R.layout.view_seek_bar, this);
        seekBar = findViewById(R.id.seek_bar);
        thumbView = findViewById(R.id.iv_thumb);
        centerPointView = findViewById(R.id.iv_center_point);
        startView = findViewById(R.id.iv_sub);
        endView = findViewById(R.id.iv_add);

        if (subDrawable == null) {
            startView.setVisibility(GONE);
        } else {
            // A negative width (the -1 default) keeps the layout's own icon width.
            if (iconWidth > 0) {
                ViewGroup.LayoutParams lp = startView.getLayoutParams();
                lp.width = (int) iconWidth;
                startView.setLayoutParams(lp);
            }
            startView.setImageDrawable(subDrawable);
            startView.setVisibility(VISIBLE);
        }
        if (addDrawable == null) {
            endView.setVisibility(GONE);
        } else {
            if (iconWidth > 0) {
                ViewGroup.LayoutParams lp = endView.getLayoutParams();
                lp.width = (int) iconWidth;
                endView.setLayoutParams(lp);
            }
            endView.setImageDrawable(addDrawable);
            endView.setVisibility(VISIBLE);
        }

        if (margin > 0) {
            ConstraintLayout.LayoutParams lp = (LayoutParams) seekBar.getLayoutParams();
            lp.setMarginStart((int) margin);
            lp.setMarginEnd((int) margin);
        }

        seekBar.setEnabled(false);
        if (symmetric) {
            seekBar.setMax(200);
            centerPointView.setVisibility(VISIBLE);
        } else {
            centerPointView.setVisibility(GONE);
        }

        setKeepLayout(keepLayout);
    }

    /**
     * Splits the value into the progress pair. Symmetric example: 30 becomes raw 130, stored as
     * primary 100 and secondary 130, and getProgress returns 130 - 100 = 30. -40 becomes raw 60,
     * stored as primary 60 and secondary 100, and reads back as 60 - 100 = -40.
     */
    public void setProgressAndNotify(int progress, boolean notify) {
        int _progress = getMiddle() + progress;
        if (_progress > getMiddle()) {
            seekBar.setProgress(getMiddle());
            seekBar.setSecondaryProgress(_progress);
        } else {
            seekBar.setProgress(_progress);
            seekBar.setSecondaryProgress(getMiddle());
        }
        if (seekBarListener != null && notify) {
            seekBarListener.onProgressChanged(this, progress, false);
        }
        updateThumbPosition();
    }

    /**
     * Stops the parent from intercepting the gesture when a press lands on an accepted area or a
     * drag is under way. Scrolling parents therefore cannot take over a drag, while other presses
     * are left to them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean shouldAllow = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (strictTouch) {
                shouldAllow = isInThumb(event.getX(), event.getY());
            } else {
                shouldAllow = isInTrack(event.getX(), event.getY());
            }
        }
        shouldAllow = dragging || shouldAllow;
        getParent().requestDisallowInterceptTouchEvent(shouldAllow);
        return super.dispatchTouchEvent(event);
    }

    public int getAbsoluteMax() {
        return seekBar.getMax();
    }

    /**
     * Public max, so symmetric mode reports 100 for a raw max of 200.
     */
    public int getMax() {
        return symmetric ? (int) (seekBar.getMax() / 2f) : seekBar.getMax();
    }

    /**
     * Public value: the raw value minus the middle, read from whichever of the pair is off the
     * middle.
     */
    public int getProgress() {
        int absProgress = seekBar.getSecondaryProgress();
        int middle = getMiddle();
        if (absProgress > middle) {
            return absProgress - middle;
        }
        return seekBar.getProgress() - middle;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        dismissPopup();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (pendingLayout) {
            updateThumbPosition();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChild(seekBar, widthMeasureSpec, heightMeasureSpec);
        ConstraintLayout.LayoutParams lp = (LayoutParams) seekBar.getLayoutParams();
        lp.height = seekBar.getMeasuredHeight();
        seekBar.setLayoutParams(lp);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        if (detached || !isShown()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean accept = false;
            if (strictTouch) {
                accept = isInThumb(event.getX(), event.getY());
            } else {
                accept = isInTrack(event.getX(), event.getY());
            }

            if (!accept) {
                return false;
            }
            dragging = true;

            // force notify first value
            lastNotifyTime = -1;
            notified = false;

            getProgress();

            if (seekBarListener != null) {
                seekBarListener.onStartTracking(this);
            }
        }

        // Every event, including DOWN and UP, moves the value to the finger: x is made relative to
        // the track, clamped, mapped, snapped and stored.
        float x = event.getX();
        x -= seekBar.getLeft();
        x = Math.max(0, x);
        float maxWidth = seekBar.getLeft() + seekBar.getWidth();
        x = Math.min(maxWidth, x);
        int absProgress = xToProgress(x);
        absProgress = snapToCenter(absProgress);
        setAbsoluteProgress(absProgress);

        // Throttles changes: a MOVE notifies only if more than notifyInterval ms have passed since
        // the last notification.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            long time = System.currentTimeMillis();
            notified = Math.abs(time - lastNotifyTime) > notifyInterval;
            if (notified && seekBarListener != null) {
                lastNotifyTime = time;
                notified = true;
                seekBarListener.onProgressChanged(this, getProgress(), true);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Sends the final value if the last MOVE was throttled, so the listener always ends on
            // the released position.
            if (!notified) {
                // force last change
                if (seekBarListener != null) {
                    seekBarListener.onProgressChanged(this, getProgress(), true);
                }
            }
            dragging = false;
            // onStopTracking is skipped once the view is detached or its Activity is going away.
            if (seekBarListener != null && !detached && isActivityAlive()) {
                seekBarListener.onStopTracking(this);
            }
        }

        // The popup follows every event and is dismissed again on release or cancel.
        updatePopup();

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dismissPopup();
        }

        return true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hides the popup whenever this view stops being visible.
        if (visibility != VISIBLE) {
            dismissPopup();
        }
    }

    /**
     * Clearing snapped means the first entry into the centre window after this call does not
     * vibrate.
     */
    public void setAutoAlign(boolean autoAlign) {
        this.autoAlign = autoAlign;
        this.snapped = false;
    }

    public void setCenterPointDrawable(int res) {
        if (centerPointView != null) {
            centerPointView.setImageResource(res);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled sliders are dimmed to 70% alpha; onTouchEvent also ignores them.
        setAlpha(enabled ? 1.0f : 0.7f);
    }

    public void setEndIvRotation(final int rotation) {
        endView.setRotation(rotation);
    }

    public void setKeepLayout(final boolean keepLayout) {
        // INVISIBLE keeps the spacer's room in the layout, GONE collapses it.
        findViewById(R.id.view_keep).setVisibility(keepLayout ? INVISIBLE : GONE);
    }

    public void setMax(final int max) {
        // Changes the raw max, which also moves the middle in symmetric mode; for example, max 100
        // gives middle 50.
        seekBar.setMax(max);
    }

    public void setNotifyInterval(long interval) {
        notifyInterval = interval;
    }

    public void setProgress(int progress) {
        // Unlike a drag, this reports fromUser as false.
        setProgressAndNotify(progress, true);
    }

    public void setProgressTextPrefix(String progressTextPrefix) {
        this.progressTextPrefix = progressTextPrefix;
    }

    public void setProgressTextProvider(ProgressTextProvider progressTextProvider) {
        this.progressTextProvider = progressTextProvider;
    }

    /**
     * Clips the track to a rounded rectangle inset 1 dp on each side with a 5 dp corner radius, so
     * the elevation shadow follows that shape.
     */
    public void setSeekBarElevation(final float elevation) {
        centerPointView.setElevation(elevation);
        thumbView.setElevation(elevation);
        seekBar.setElevation(elevation);
        seekBar.setClipToOutline(true);
        seekBar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(
                        ScreenUtils.dpToPx(1.0f),
                        0,
                        view.getWidth() - ScreenUtils.dpToPx(1.0f),
                        view.getHeight(),
                        ScreenUtils.dpToPx(5.0f)
                );
            }
        });
    }

    public void setSeekBarListener(SeekBarListener seekBarListener) {
        this.seekBarListener = seekBarListener;
    }

    public void setStartIcon(final int res) {
        startView.setImageResource(res);
    }

    public void setStartIvRotation(final int rotation) {
        startView.setRotation(rotation);
    }

    public void setThumbDrawable(int res) {
        if (thumbView != null) {
            thumbView.setImageResource(res);
        }
    }

    /**
     * Falls back to the default track drawable when res is 0 or not found, and does nothing if the
     * resulting drawable is already set. The old bounds are copied so the new drawable draws in
     * place before the next layout.
     */
    public void setTrackDrawable(int res) {
        if (seekBar == null) {
            return;
        }
        Drawable drawable = null;
        if (res != 0) {
            try {
                drawable = ResourcesCompat.getDrawable(getResources(), res, null);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                drawable = null;
            }
        }
        if (drawable == null) {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.drawable_adjust_seek_bar, null);
        }

        if (seekBar.getProgressDrawable() == drawable) {
            return;
        }

        Rect bounds = seekBar.getProgressDrawable().getBounds();
        seekBar.setProgressDrawable(drawable);
        seekBar.getProgressDrawable().setBounds(bounds);
    }

    /**
     * Either method may return null to fall back to the built-in prefix or signed number.
     */
    public interface ProgressTextProvider {
        String getText(AdjustSeekBar3 seekBar, int progress);

        String getPrefix(AdjustSeekBar3 seekBar, int progress);
    }

    public interface SeekBarListener {
        void onProgressChanged(AdjustSeekBar3 seekBar, int progress, boolean fromUser);

        void onStartTracking(AdjustSeekBar3 seekBar);

        void onStopTracking(AdjustSeekBar3 seekBar);
    }

}
