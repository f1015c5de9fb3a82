/*
 * Draws a horizontal hue strip whose gradient runs through one colour per degree from 0 to 360,
 * with a thumb placed at progress in [0, 1]. Touches map x onto progress, clamp it and report
 * byUser true to the change listener. The operation listener gets progress before the ACTION_DOWN
 * update and after the ACTION_UP update, bracketing a drag. The onLayout method narrows the strip
 * by half the thumb width on each side so the thumb stays inside the view at either end. It also
 * caps the height at maxHeight and centres the strip vertically. The gradient is cached and
 * dropped whenever the bounds change.
 */
package com.calvinia.muscle.editor.view.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * 调节 H 时出现在界面底部的 SeekBar
 * <p>
 * H=360 * [0, 1]
 */
public class HSVSeekBar extends View {
    private static final String TAG = "HSVSeekBar";
    // height 属性所在的索引
    private static int maxHeightIndex = 0;
    /**
     * These indices point into thumbAttrs, so they must follow its order.
     */
    private static int thumbIndex = 1;
    /**
     * Order fixes the TypedArray indices: maxHeight first, thumb second.
     */
    private static final int[] thumbAttrs = {android.R.attr.maxHeight, android.R.attr.thumb};

    /**
     * Index i holds the colour at hue i degrees; 0 and 360 are the same hue, so both ends of the
     * strip match.
     */
    int[] colors;
    private RectF bounds;
    private Drawable thumb;
    /**
     * Defaults to Integer.MAX_VALUE when the attribute is absent, which means no cap.
     */
    private int maxHeight;
    /**
     * Cached strip shader; null means onDraw must build a new one.
     */
    private LinearGradient gradient;
    private Paint paint;
    /**
     * Hue as a fraction, for example 0.25 for 90 degrees.
     */
    private float progress;

    private OnProgressChangeListener changeListener;
    private OnOperationListener operationListener;

    public HSVSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray t = context.obtainStyledAttributes(attrs, thumbAttrs);
        // The dimension is read in pixels, with a default that disables the height cap.
        setMaxHeight(t.getDimensionPixelSize(maxHeightIndex, Integer.MAX_VALUE));
        setThumb(t.getDrawable(thumbIndex));
        t.recycle();
        paint = new Paint();
        bounds = new RectF();
        // H
        colors = new int[361];
        // Fills all 361 entries at full saturation and value.
        for (int i = 0; i <= colors.length - 1; i++) {
            colors[i] = Color.HSVToColor(new float[]{i, 1, 1});
        }
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 初始化着色器（水平色盘）
        if (gradient == null) {
            // Null positions spread the 361 colours evenly, one degree per 1/360 of the width.
            gradient = new LinearGradient(
                    bounds.left, bounds.top, bounds.right, bounds.top,
                    colors, null, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }
        // 画色盘
        float cornerRadius = bounds.height() / 2;
        // A radius of half the height gives rounded, pill-shaped ends.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        // 画拖动块
        Log.d(TAG, "onDraw: " + progress);
        if (thumb != null) {
            Log.d(TAG, "onDraw: thumb");
            // For example, width 300, left 12 and progress 0.5 give x = 162.
            int x = (int) (bounds.width() * progress + bounds.left);
            int left = (int) (x - thumb.getIntrinsicWidth() / 2f);
            // The thumb is centred vertically on the strip whatever its height.
            int top = (int) (bounds.centerY() - thumb.getIntrinsicHeight() / 2f);
            int right = left + thumb.getIntrinsicWidth();
            int bottom = top + thumb.getIntrinsicHeight();
            thumb.setBounds(left, top, right, bottom);
            thumb.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 更新边界
        // 因为 thumb 会超过 View 的左右边界，所以左右内边距需要扩大一点
        int leftPadding = 0, rightPadding = 0;
        // With a thumb 24 px wide and zero padding, l is 12, so at progress 0 the thumb's left
        // edge sits at 0.
        if (thumb != null) {
            leftPadding = thumb.getIntrinsicWidth() / 2;
            rightPadding = thumb.getIntrinsicWidth() / 2;
        }
        int l = getPaddingLeft() + leftPadding;
        int t = getPaddingTop();
        int r = getWidth() - getPaddingRight() - rightPadding;
        int b = getHeight() - getPaddingBottom();
        // For example, content height 100 and maxHeight 20 give spare 40; integer division leaves
        // one extra pixel when the difference is odd, so 101 gives a 21 px strip.
        if (b - t > maxHeight) {
            // 将上下空余的高度平均分来，将空间限制在 maxHeight 中心
            int spare = ((b - t) - maxHeight) / 2;
            t = t + spare;
            b = b - spare;
        }
        // 大小改变时，重新设置
        if (bounds.left != l
                || bounds.top != t
                || bounds.right != r
                || bounds.bottom != b) {
            // Only the cached gradient is cleared here; it is rebuilt with the new coordinates on
            // the next draw.
            bounds.set(l, t, r, b);
            gradient = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent: " + event.getX());
        // 获取触发 touch 操作前的 progress
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && operationListener != null) {
            // Runs before progress is recomputed, so it reports the value from before the gesture.
            operationListener.onTouchStart(this, progress);
        }
        // 仅宽度大于 0 时才处理触摸
        if (bounds.width() > 0) {
            // A zero width is skipped to avoid dividing by zero; left 12, width 300 and x = 87
            // give 0.25.
            float x = event.getX();
            progress = (x - bounds.left) / bounds.width();
            progress = Math.min(Math.max(progress, 0), 1);
            // 触发回调，通知用户滑动
            invalidate();
            if (changeListener != null) {
                changeListener.onProgressChanged(
                        this,
                        progress,
                        true
                );
            }
        }
        // 获取触发 touch 操作后的 progress
        if (event.getActionMasked() == MotionEvent.ACTION_UP && operationListener != null) {
            // Runs after the last update, so it reports the value where the finger lifted.
            operationListener.onTouchEnd(this, progress);
        }
        // Every event is consumed so the whole drag arrives here.
        return true;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setOnChangeListener(OnProgressChangeListener onChangeListener) {
        this.changeListener = onChangeListener;
    }

    public void setOnOperationListener(OnOperationListener onOperationListener) {
        this.operationListener = onOperationListener;
    }

    public void setProgress(float progress) {
        float max = 1;
        // Clamps to [0, 1]; the reported value is the clamped one, with byUser false.
        float p = Math.min(Math.max(progress, 0), max);
        this.progress = p;
        invalidate();
        if (changeListener != null) {
            changeListener.onProgressChanged(
                    this,
                    p,
                    false
            );
        }
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }

    /**
     * Brackets a touch gesture with the progress at its start and at its end.
     */
    public interface OnOperationListener {
        void onTouchStart(HSVSeekBar seekBar, float progress);
        void onTouchEnd(HSVSeekBar seekBar, float progress);
    }

    /**
     * Reports every progress change; byUser is true only for touch.
     */
    public interface OnProgressChangeListener {
        void onProgressChanged(HSVSeekBar seekBar, float progress, boolean byUser);
    }
}
