/*
 * Draws the round loupe of a colour picker on a software layer. It has an outer white ring with a
 * drop shadow and a small fixed-size inner ring. When showColor is on, it also draws a highlight
 * ring, a thick band in the chosen colour and a filled centre disc. The outer parts scale with the
 * view's size, while the inner parts stay at a fixed 25dp diameter.
 */
package com.calvinia.muscle.editor.view.manualadjust;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calvinia.muscle.editor.util.ScreenUtils;

public class ColorCircleView extends View {
    private final Paint strokePaint = new Paint();
    private final Paint fillPaint = new Paint();

    /**
     * Both stroke widths get one extra pixel on top of their dp value.
     */
    private int strokeWidth = ScreenUtils.dpToPx(2f) + 1;
    private int ringWidth = ScreenUtils.dpToPx(1f) + 1;
    private int dotSize = ScreenUtils.dpToPx(25f);
    private int highlightWidth = ScreenUtils.dpToPx(2f);
    private int shadowRadius = ScreenUtils.dpToPx(1f);
    private int shadowColor = Color.parseColor("#80000000");

    private boolean showColor = false;

    public ColorCircleView(Context context) {
        this(context, null);
    }

    public ColorCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        // Shadow layers on shapes other than text are only rendered without hardware acceleration,
        // so the shadows here need the software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);

        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cx = (int) (getWidth() * 0.5f);
        int cy = (int) (getHeight() * 0.5f);
        int radius = (int) (Math.min(getWidth(), getHeight()) * 0.5f);

        strokePaint.setStrokeWidth(strokeWidth);
        // Inset by half the stroke plus the shadow radius so the ring's outer edge and its shadow
        // stay inside the view. For example, with width 100, strokeWidth 5 and shadowRadius 2, the
        // radius is 50 - 2.5 - 2 = 45.5, leaving 2px for the shadow.
        canvas.drawCircle(cx, cy, radius - strokeWidth / 2f - shadowRadius, strokePaint);
        if (showColor) {
            // fillPaint is switched between STROKE and FILL within every draw, so the later block
            // must set FILL back before the disc is drawn.
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(highlightWidth);
            fillPaint.setShadowLayer(ScreenUtils.dpToPx(8f), 0, 0, shadowColor);
            canvas.drawCircle(cx, cy, radius - strokeWidth - shadowRadius - dotSize + highlightWidth, fillPaint);

            fillPaint.setStrokeWidth(dotSize);
            fillPaint.clearShadowLayer();
            // A stroke of width dotSize centred here reaches 1px past the outer ring's inner edge
            // (radius - strokeWidth - shadowRadius), so no gap shows between ring and band.
            canvas.drawCircle(cx, cy, radius - strokeWidth - shadowRadius - dotSize / 2f + 1, fillPaint);
        }

        // Fixed at 25dp regardless of the view size.
        float innerRadius = ScreenUtils.dpToPx(25f) / 2f;
        strokePaint.setStrokeWidth(ringWidth);
        canvas.drawCircle(cx, cy, innerRadius - ringWidth / 2f, strokePaint);
        if (showColor) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.clearShadowLayer();
            // Radius is 1px larger than the inner ring's inner edge, so the disc overlaps the ring
            // with no gap.
            canvas.drawCircle(cx, cy, innerRadius - ringWidth + 1, fillPaint);
        }
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    /**
     * Skips the redraw when the flag is unchanged.
     */
    public void setShowColor(boolean show) {
        if (showColor == show) {
            return;
        }
        showColor = show;
        invalidate();
    }
}
