/*
 * Draws a filled circle centred in the view, sized by its shorter side, with an optional ring: a
 * band between 80% and 90% of the radius drawn in ringPaint. ringPaint copies fillPaint's settings
 * once at construction and setColor changes only fillPaint, so the band keeps the initial white.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {

    private final Paint fillPaint = new Paint();
    private final Paint ringPaint = new Paint();
    private boolean showRing;

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    private void initPaints() {
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);

        ringPaint.set(fillPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cx = (int) (getWidth() * 0.5f);
        int cy = (int) (getHeight() * 0.5f);
        int radius = (int) (Math.min(getWidth(), getHeight()) * 0.5f);
        canvas.drawCircle(cx, cy, radius, fillPaint);

        if (showRing) {
            canvas.drawCircle(cx, cy, radius * 0.9f, ringPaint);
            canvas.drawCircle(cx, cy, radius * 0.8f, fillPaint);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException for strings it cannot parse.
     */
    public void setColor(String colorString) {
        int color = Color.parseColor(colorString);
        fillPaint.setColor(color);
        invalidate();
    }

    public void setShowRing(boolean showRing) {
        this.showRing = showRing;
        invalidate();
    }

}
