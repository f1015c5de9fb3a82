/*
 * Draws a circular progress ring: a full track circle, then a clockwise arc starting at twelve
 * o'clock that sweeps progress/maxProgress of 360 degrees, and optionally the progress value as
 * centered "N%" text. The constructor reads the styled attributes before it builds the paints,
 * because initPaints uses the colors, stroke width and showText flag that readAttributes sets.
 * setProgress stores the value and posts an invalidate, so the next onDraw repaints from the new
 * value.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.calvinia.muscle.editor.StyleableIds;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class ProgressView extends View {

    protected Paint trackPaint;
    protected Paint progressPaint;
    protected Paint textPaint;
    protected float radiusDimen;
    protected float strokeWidth;
    protected int progressColor;
    protected int trackColor;
    protected int textColor;
    protected boolean showText;
    protected float radius;
    protected int progress;
    protected int maxProgress = 100;
    protected int centerX;
    protected int centerY;
    private final RectF arcRect = new RectF();

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.CustomProgressView, 0, 0);

        // Indexes 0 to 6 refer to positions in the StyleableIds.CustomProgressView array. Each
        // default is used as-is, in pixels, when the attribute is absent.
        radiusDimen = a.getDimension(0, 30f);
        strokeWidth = a.getDimension(4, 10f);
        progressColor = a.getColor(2, Color.BLACK);
        trackColor = a.getColor(1, Color.WHITE);
        textColor = a.getColor(6, Color.WHITE);
        showText = a.getBoolean(5, true);

        // A radius of 0 means unset, so an explicit 0 in XML also falls back. The fallback is
        // radiusDimen + strokeWidth/2, for example 30 + 10/2 = 35.
        radius = a.getDimension(3, 0);
        a.recycle();
        radius = radius == 0 ? radiusDimen + strokeWidth / 2f : radius;
    }

    protected void initPaints() {
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        // textPaint is created only when showText is true, and onDraw uses it only under the same
        // flag, so otherwise it stays null.
        if (showText) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(textColor);
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font/Poppins-Bold.ttf");
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(ScreenUtils.dpToPx(15));
        }
    }

    /**
     * Returns the maximum (100 unless a subclass changes it), not the current progress.
     */
    public long getTotalProgress() {
        return maxProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The center is recomputed on every draw, so a size change needs no extra handling.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        //draw track
        arcRect.left = centerX - radius;
        arcRect.top = centerY - radius;
        // right and bottom equal center + radius, so the rect is the square that bounds the
        // circle. For example, with center 50 and radius 35 the rect runs from 15 to 85, and the
        // stroke extends half its width on each side of that line.
        arcRect.right = centerX - radius + 2 * radius;
        arcRect.bottom = centerY - radius + 2 * radius;
        canvas.drawArc(arcRect, 0, 360, false, trackPaint);
        //draw progress
        if (progress >= 0) {
            arcRect.left = centerX - radius;
            arcRect.top = centerY - radius;
            arcRect.right = centerX - radius + 2 * radius;
            arcRect.bottom = centerY - radius + 2 * radius;
            // A start angle of -90 is the top of the circle. For example, progress 25 out of 100
            // sweeps 90 degrees and ends at three o'clock.
            canvas.drawArc(arcRect, -90, ((float) progress / (float) maxProgress) * 360, false, progressPaint);
            //draw progress text
            if (showText) {
                // The raw progress value is shown with "%", which equals a percentage only while
                // maxProgress is 100.
                String text = progress + "%";

                float textLength = textPaint.measureText(text, 0, text.length());
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                float fontHeightTop = fontMetrics.top;
                float fontHeightBottom = fontMetrics.bottom;
                int textStartX = (int) (centerX - (textLength / 2));
                // FontMetrics.top is negative and bottom is positive, so centerY - (top +
                // bottom)/2 puts the glyphs' vertical middle on the center. For example, top -20
                // and bottom 6 give a baseline of centerY + 7, plus a 2dp nudge.
                int textStartY = (int) (centerY - (fontHeightTop / 2) - (fontHeightBottom / 2)) + ScreenUtils.dpToPx(2);
                canvas.drawText(text, textStartX, textStartY, textPaint);
            }
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }
}
