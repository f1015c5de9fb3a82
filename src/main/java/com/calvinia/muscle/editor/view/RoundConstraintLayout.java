/*
 * Clips a ConstraintLayout and everything it draws to a rounded rectangle. cornerRadii holds eight
 * floats, an x/y pair per corner in the order top-left, top-right, bottom-right, bottom-left, as
 * Path.addRoundRect expects. Every setter writes its pair or pairs and rebuilds clipPath for the
 * current size, and onSizeChanged rebuilds it when the size changes. dispatchDraw applies the clip
 * before the children draw.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.StyleableIds;

import java.util.Arrays;

public class RoundConstraintLayout extends ConstraintLayout {

    private float[] cornerRadii;
    private Path clipPath;

    public RoundConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without XML attributes there is no TypedArray, so all radii stay 0 and the corners are
        // square.
        TypedArray a = attrs == null ? null :
                context.obtainStyledAttributes(attrs, StyleableIds.RoundConstraintLayout);
        initCorners(a);
    }

    private void initCorners(TypedArray a) {
        cornerRadii = new float[8];
        clipPath = new Path();
        if (a == null) {
            Arrays.fill(cornerRadii, 0);
        } else {
            // The single attribute at index 0 sets all eight radii at once.
            setR(a.getDimension(0, 0));
            a.recycle();
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // save and restore keep the clip from leaking into whatever draws on this canvas after the
        // children.
        canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // reset is required because addRoundRect appends, so the old shape would otherwise stay in
        // the clip.
        clipPath.reset();
        RectF rectF = new RectF(0, 0, w, h);
        clipPath.addRoundRect(rectF, cornerRadii, Path.Direction.CCW);
    }

    /**
     * The left side means the top-left and bottom-left corners.
     */
    public void setLR(float leftRadius) {
        setLtR(leftRadius);
        setLbR(leftRadius);
    }

    public void setLbR(float leftBottomRadius) {
        cornerRadii[6] = leftBottomRadius;
        cornerRadii[7] = leftBottomRadius;
        updateClipPath();
    }

    public void setLtR(float leftTopRadius) {
        cornerRadii[0] = leftTopRadius;
        cornerRadii[1] = leftTopRadius;
        updateClipPath();
    }

    public void setR(float radius) {
        Arrays.fill(cornerRadii, radius);
        updateClipPath();
    }

    public void setRR(float rightRadius) {
        setRbR(rightRadius);
        setRtR(rightRadius);
    }

    public void setRbR(float rightBottomRadius) {
        cornerRadii[4] = rightBottomRadius;
        cornerRadii[5] = rightBottomRadius;
        updateClipPath();
    }

    public void setRtR(float rightTopRadius) {
        cornerRadii[2] = rightTopRadius;
        cornerRadii[3] = rightTopRadius;
        updateClipPath();
    }

    /**
     * Before the first layout the width and height are 0, so the path is empty until onSizeChanged
     * rebuilds it. Nothing here calls invalidate, so a changed radius appears on the next draw.
     */
    public void updateClipPath() {
        clipPath.reset();
        RectF rectF = new RectF(0, 0, getWidth(), getHeight());
        clipPath.addRoundRect(rectF, cornerRadii, Path.Direction.CCW);
    }
}
