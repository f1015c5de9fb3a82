/*
 * Image view that fills its whole area with one colour over the image content. The colour comes
 * from setColor and always gets an alpha of 150; until setColor is called, the paint keeps its
 * default opaque black.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MantleMidView extends AppCompatImageView {
    private Paint fillPaint;

    public MantleMidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initPaint();
    }

    private void initPaint() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super, so it covers the image.
        canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        // Set after setColor so it replaces the colour's own alpha, giving about 59% opacity.
        fillPaint.setAlpha(150);
    }
}
