/*
 * Image view clipped to a rectangle whose left corners only are rounded by 5 dp. The clip path is
 * rebuilt whenever the size changes and wraps the whole draw, so the background is clipped too.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.calvinia.muscle.editor.util.ScreenUtils;

import java.util.Arrays;

public class MantleLeftView extends AppCompatImageView {
    private final Path clipPath;
    private float[] radii;

    public MantleLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clipPath = new Path();
        initRadii();
        setWillNotDraw(false);
    }

    private void initRadii() {
        radii = new float[8];
        int roundSize = ScreenUtils.dpToPx(5);
        Arrays.fill(radii, 0f);
        // addRoundRect takes an x,y pair for each corner in the order top-left, top-right,
        // bottom-right, bottom-left, so indices 0, 1, 6 and 7 round the two left corners.
        radii[0] = radii[1] = radii[6] = radii[7] = roundSize;
    }

    @Override
    public void draw(Canvas canvas) {
        // save/restore limits the clip to this view's drawing.
        canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        // Before the first size change the path is empty, so nothing is visible.
        clipPath.addRoundRect(new RectF(0, 0, w, h), radii, Path.Direction.CCW);
    }
}
