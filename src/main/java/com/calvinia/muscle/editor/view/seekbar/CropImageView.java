/*
 * Draws a bitmap by first taking a sub-rectangle given in normalized [0,1] coordinates, then
 * trimming that sub-rectangle around its centre to the view's aspect ratio, then stretching the
 * result over the whole view. setImageBitmap and setCropRect only store state and invalidate.
 * onDraw recomputes the source rectangle through getBitmapCropRect on every frame and skips
 * drawing while no usable bitmap is held.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 按视图宽高比居中裁剪位图进行绘制的 ImageView
 */
public class CropImageView extends AppCompatImageView {
    private Bitmap bitmap;
    // 裁剪区域
    private final RectF cropRect = new RectF(0, 0, 1, 1); // 归一化坐标 [0,1]
    /**
     * Reused source rectangle returned by getBitmapCropRect, so onDraw allocates nothing; each
     * call overwrites the previous result.
     */
    private final Rect outRect = new Rect();
    private final Rect dstRect = new Rect();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requires a non-null bitmap. Example: a 1000x500 bitmap, the full crop and a 200x200 view
     * give vRatio 1 against a visible ratio of 2, so the height is kept (500), the width becomes
     * 500, and the offset 250 yields (250,0,750,500).
     */
    private Rect getBitmapCropRect() {
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        float left = cropRect.left * bw;
        float top = cropRect.top * bh;
        float right = cropRect.right * bw;
        float bottom = cropRect.bottom * bh;

        float visibleWidth = right - left;
        float visibleHeight = bottom - top;
        float vRatio = (float) getWidth() / getHeight();
        float dstWidth = visibleWidth;
        float dstHeight = dstWidth / vRatio;
        if (vRatio < visibleWidth / visibleHeight) {
            dstHeight = visibleHeight;
            dstWidth = dstHeight * vRatio;
        }

        float leftOffset = (visibleWidth - dstWidth) * 0.5f;
        float topOffset = (visibleHeight - dstHeight) * 0.5f;

        left += leftOffset;
        right -= leftOffset;
        top += topOffset;
        bottom -= topOffset;

        outRect.set((int)left, (int)top, (int)right, (int)bottom);
        return outRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so only the bitmap drawn here ever appears, not any drawable
        // set on the ImageView.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        Rect crop = getBitmapCropRect();
        // A degenerate crop (for example while the view has no size yet) truncates to zero width
        // or height and is not drawn.
        if (crop.width() > 0 && crop.height() > 0) {
            dstRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap, crop, dstRect, null);
        }
    }

    public void setCropRect(RectF rect) {
        this.cropRect.set(rect);
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }
}
