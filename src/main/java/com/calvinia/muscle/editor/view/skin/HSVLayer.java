/*
 * Shows a saturation/value picker for one fixed hue as a rounded rectangle whose colour at each
 * point is that saturation and value. Moving right raises saturation and moving up raises value.
 * The hue is stored as a fraction in [0, 1] and scaled by 360 only when the shader is built. The
 * shader is built lazily in onDraw and dropped by resetShader whenever the hue or the padded
 * bounds change. Touches set saturation and value from the finger position and report byUser true,
 * while setSaturation and setValue clamp their input and report byUser false. Touch is ignored
 * until setTouchable(true) is called.
 */
package com.calvinia.muscle.editor.view.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.calvinia.muscle.editor.util.ScreenUtils;

/**
 * 让 H 固定，改变 S 与 V 的调色板
 * <p>
 * H=360 * [0, 1]
 * S=[0, 1]
 * V=[0, 1]
 */
public class HSVLayer extends View {
    private static final String TAG = "HSVLayer";
    private static final int[] thumbAttrs = {android.R.attr.thumb};
    private static int thumbIndex = 0;
    /**
     * Computed once when the class loads and shared by every instance.
     */
    private static final int cornerRadius = ScreenUtils.dpToPx(8.0F);

    private Drawable thumb;
    /**
     * Padded content area; it stays empty until the first onLayout, so touches before layout are
     * skipped.
     */
    private RectF bounds;
    private Paint paint;
    /**
     * Cached composed gradient; null means onDraw must rebuild it from the current bounds and hue.
     */
    private Shader shader;
    /**
     * Fraction across the width, 0 at the left edge and 1 at the right.
     */
    private float saturation;
    /**
     * Fraction of brightness, 1 at the top edge and 0 at the bottom, the inverse of the y axis.
     */
    private float value;

    //H
    private float hue;

    /**
     * Only one listener is held; setting another replaces it.
     */
    private OnColorChangeListener listener;

    /**
     * False by default, so a freshly inflated layer takes no touches.
     */
    private boolean touchable;

    public HSVLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A missing thumb attribute gives a null drawable, and onDraw then draws only the colour
        // area.
        TypedArray t = context.obtainStyledAttributes(attrs, thumbAttrs);
        setThumb(t.getDrawable(thumbIndex));
        t.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);

        bounds = new RectF();

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /** 重置着色器 */
    private void resetShader() {
        // Both gradients depend on the bounds and hue, so they are discarded here and the
        // invalidate makes onDraw rebuild them.
        shader = null;
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed, so onTouchEvent never runs and the parent
        // can handle it.
        if (!touchable) return false;
        return super.dispatchTouchEvent(event);
    }

    public float getHue() {
        return hue;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 初始化着色器
        if (shader == null) {
            // Vertical brightness ramp from white at the top to black at the bottom.
            Shader shaderV = new LinearGradient(
                    bounds.left, bounds.top, bounds.left, bounds.bottom,
                    Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            Log.d(TAG, "onDraw: hue: " + hue);
            // Pure colour of the hue at full saturation and value; for example hue 0.5 becomes 180
            // degrees.
            int rgb = Color.HSVToColor(new float[]{hue * 360, 1, 1});
            Log.d(TAG, "onDraw: rgb: " + rgb);
            // Horizontal ramp from white on the left to the pure hue on the right.
            Shader shaderS = new LinearGradient(
                    bounds.left, bounds.top, bounds.right, bounds.top,
                    Color.WHITE, rgb, Shader.TileMode.CLAMP);
            // MULTIPLY combines both ramps, so the top row shows the horizontal ramp and the
            // bottom row is black; a point halfway down on the right edge is roughly the hue at
            // half brightness.
            shader = new ComposeShader(shaderV, shaderS, PorterDuff.Mode.MULTIPLY);
            paint.setShader(shader);
        }
        // 画选色区域
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        // 画拖动块
        if (thumb != null) {
            // For example, width 200, left 16 and saturation 0.25 give x = 66.
            int x = (int) (bounds.width() * saturation + bounds.left);
            // Value is inverted onto y; height 100, top 10 and value 0.8 give y = 30, near the
            // top.
            int y = (int) (bounds.height() * (1 - value) + bounds.top);
            // The thumb is centred on the point, and right and bottom are derived from left and
            // top so its size stays exact after rounding.
            int left = (int) (x - thumb.getIntrinsicWidth() / 2f);
            int top = (int) (y - thumb.getIntrinsicHeight() / 2f);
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
        int l = getPaddingLeft();
        // The shader is reset only when the padded rectangle actually moves, which avoids
        // rebuilding gradients on every layout pass.
        int t = getPaddingTop();
        int r = getWidth() - getPaddingRight();
        int b = getHeight() - getPaddingBottom();
        if (bounds.left != l
                || bounds.top != t
                || bounds.right != r
                || bounds.bottom != b) {
            bounds.set(l, t, r, b);
            resetShader();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 仅长宽都大于 0 时才处理触摸
        if (bounds.width() > 0 && bounds.height() > 0) {
            // saturation
            float x = event.getX();
            // Zero-size bounds are skipped to avoid dividing by zero; for example, left 16, width
            // 200 and x = 116 give 0.5, and drags outside the area clamp to 0 or 1.
            saturation = (x - bounds.left) / bounds.width();
            saturation = Math.min(Math.max(saturation, 0), 1);
            // value
            float y = event.getY();
            float v = (y - bounds.top) / bounds.height();
            v = Math.min(Math.max(v, 0), 1);
            // A touch at the top gives v = 0, so value = 1.
            value = 1 - v;
            // 触发回调，通知用户滑动
            invalidate();
            // The listener receives the clamped values on every event of the gesture, including
            // moves and the final up.
            if (listener != null) {
                listener.onColorChanged(
                        this,
                        saturation,
                        value,
                        true
                );
            }
        }
        // Every event is consumed, even when the bounds are empty, so later events of the gesture
        // keep arriving.
        return true;
    }

    public void setHue(float hue) {
        // The hue is not clamped and no listener is told; only the gradient is rebuilt.
        this.hue = hue;
        resetShader();
    }

    public void setOnChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public void setSaturation(float saturation) {
        // For example, 1.3 becomes 1 and -0.2 becomes 0 before being stored and reported.
        float s = Math.min(Math.max(saturation, 0), 1);
        this.saturation = s;
        invalidate();
        if (listener != null) {
            listener.onColorChanged(
                    this,
                    this.saturation,
                    value,
                    false
            );
        }
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setValue(float value) {
        // Same clamping as setSaturation; the thumb moves, but the shader is kept because the hue
        // is unchanged.
        float v = Math.min(Math.max(value, 0), 1);
        this.value = v;
        invalidate();
        if (listener != null) {
            listener.onColorChanged(
                    this,
                    saturation,
                    this.value,
                    false
            );
        }
    }

    /**
     * Called for both touch and setter changes; byUser separates the two.
     */
    public interface OnColorChangeListener {

        /**
         * @param layerView 调色板的视图
         * @param saturation S 取值 [0, 1]
         * @param value V 取值 [0, 1]
         * @param byUser 是否由用户引起
         */
        void onColorChanged(HSVLayer layerView, float saturation, float value, boolean byUser);
    }
}
