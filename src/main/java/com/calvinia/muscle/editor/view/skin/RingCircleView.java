/*
 * Draws a colour swatch as a circle in one of three states, using a fill colour set from a colour
 * string. INIT draws a filled disc at 80% of the radius. SELECTED draws a full disc with an inner
 * ring, and INVALID draws only a stroked ring near the edge. Near-white fills get a thin grey
 * outline so they stay visible.
 */
package com.calvinia.muscle.editor.view.skin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calvinia.muscle.editor.util.ScreenUtils;

// 空心圆
public class RingCircleView extends View {

    // 初始状态
    public static final int INIT = 0;
    // marked
    public static final int SELECTED = 1;
    // 未标记
    public static final int INVALID = 2;

    /**
     * Holds the swatch colour; its style is switched per state in onDraw.
     */
    private final Paint fillPaint;
    /**
     * Copied from fillPaint once at construction, so it stays white and setColor never changes it.
     */
    private final Paint borderPaint;
    /**
     * Grey outline paint whose width is set just before each use.
     */
    private final Paint strokePaint;
    /**
     * Starts as INIT; markSelected is the only method here that changes it.
     */
    private int state;

    public RingCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RingCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint = new Paint();
        borderPaint = new Paint();
        strokePaint = new Paint();

        // Without a call to markSelected the view draws the plain INIT disc.
        state = INIT;

        initPaints();
    }

    /**
     * 实心圆的画笔
     * 边框画笔
     * 空心圆的画笔
     */
    private void initPaints() {
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

        // Copies the settings at this moment, including the white colour, into borderPaint.
        borderPaint.set(fillPaint);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.parseColor("#A0A0A0"));
        // This starting width is overwritten in onDraw before every outline is drawn.
        strokePaint.setStrokeWidth(ScreenUtils.dpToPx(1.0F));
    }

    /** 判断当前颜色是否接近白色 */
    // 一个白色像素点的示例是：#F1F1F1
    private boolean isWhiteFill() {
        int fillColor = fillPaint.getColor();
        // The comparison is strict, so a channel of 241 counts as white and 240 does not.
        return Color.red(fillColor) > 240
                && Color.green(fillColor) > 240
                && Color.blue(fillColor) > 240;
    }

    public void markSelected() {
        state = SELECTED;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int offsetX = (int) (getWidth() * 0.5f);
        int offsetY = (int) (getHeight() * 0.5f);
        // Half the shorter side keeps the circle inside the view; a 40 by 30 view gives radius 15
        // centred at (20, 15).
        int radius = (int) (Math.min(getWidth(), getHeight()) * 0.5f);
        // 初始模式
        // view画笔使用实心
        // 绘制时产生边框
        if (state == INIT) {
            // The style is reset because the INVALID branch leaves fillPaint set to STROKE.
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(offsetX, offsetY, radius * 0.8f, fillPaint);
            if (isWhiteFill()) {
                strokePaint.setStrokeWidth(1);
                // A 1 px stroke centred 0.5 px inside the disc edge lies entirely within the fill.
                canvas.drawCircle(offsetX, offsetY, radius * 0.8f - 0.5f, strokePaint);
            }
        } else if (state == SELECTED) {
            // 选中模式
            // view画笔使用实心
            // 绘制时形成圆环
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(offsetX, offsetY, radius, fillPaint);
            if (isWhiteFill()) {
                strokePaint.setStrokeWidth(radius * 0.1f);
                // The stroke is centred on its path, so it is inset by half its width; radius 20
                // gives width 2 on circle 19, covering 19 to 20.
                canvas.drawCircle(offsetX, offsetY, radius - strokePaint.getStrokeWidth() / 2, strokePaint);
                // 选中模式的内圆只显示一丝
                strokePaint.setStrokeWidth(1);
                // A 1 px line marks the inner disc edge at 80% of the radius.
                canvas.drawCircle(offsetX, offsetY, radius * 0.8f - 0.5f, strokePaint);
            } else {
                // A white disc at 90% over the coloured one, then colour again at 80%, leaves a
                // coloured outer band, a white gap and a coloured centre.
                canvas.drawCircle(offsetX, offsetY, radius * 0.9f, borderPaint);
                canvas.drawCircle(offsetX, offsetY, radius * 0.8f, fillPaint);
            }
        } else if (state == INVALID) {
            // 未标记模式时
            // view画笔使用空心
            // 绘制的是圆环
            fillPaint.setStyle(Paint.Style.STROKE);
            // The ring width is 10% of the radius, centred at 95%, so its outer edge reaches the
            // full radius.
            fillPaint.setStrokeWidth(radius * 0.1f);
            canvas.drawCircle(offsetX, offsetY, radius * 0.95f, fillPaint);
        }
    }

    public void setColor(String color) {
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse.
        int c = Color.parseColor(color);
        fillPaint.setColor(c);
        invalidate();
    }
}
