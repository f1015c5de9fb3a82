/*
 * Pill-shaped progress bar. onDraw paints a full-width grey track, then a blue bar whose width is
 * progress times the canvas width, each with a corner radius of half the height.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressBar extends View {

    private static final int PRIMARY_COLOR = Color.parseColor("#5272fd");

    private static final int TRACK_COLOR = Color.parseColor("#aeaeaf");

    private float progress = 0;

    private final Paint paint = new Paint();

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawBar(Canvas canvas, int color, float progress) {
        int width = canvas.getWidth();
        float height = canvas.getHeight();
        float radius = height / 2;
        paint.setColor(color);
        canvas.drawRoundRect(0, 0, width * progress, height, radius, radius, paint);
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBar(canvas, TRACK_COLOR, 1f);
        drawBar(canvas, PRIMARY_COLOR, progress);
    }

    /**
     * progress is a fraction of the width and is not clamped; for example, 0.4 on a 200 px view
     * draws an 80 px bar. invalidate schedules the redraw.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }
}
