/*
 * RelativeLayout that draws its children into an offscreen layer and then masks them with a
 * nine-patch bubble image, so they show only where the bubble is opaque. The mask starts at half
 * the screen width by a quarter of the screen height. setRatio reshapes it within that box. The
 * view's tag, read during construction, picks which of two bubble drawables is used.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.debug.res.DrawableIds;

public class BubbleMaskFrame extends RelativeLayout {
    private Paint maskPaint;
    private Paint fillPaint;

    public int width;
    public int height;

    private int halfWidth;
    private int quarterHeight;

    private Bitmap bubbleBitmap;

    public BubbleMaskFrame(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    private void init(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        width = halfWidth = displayMetrics.widthPixels / 2;
        height = quarterHeight = displayMetrics.heightPixels / 4;

        // The tag is read right after super(), so it has to come from the layout attributes. A
        // null or non-numeric tag makes parseInt throw. 0 picks the first bubble and any other
        // number picks the second.
        String tag = (String) getTag();
        int i = Integer.parseInt(tag);
        if (i == 0) {
            bubbleBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.chat_bubble1);
        } else {
            bubbleBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.chat_bubble2);
        }

        fillPaint = new Paint();
        fillPaint.setColor(0xffff0000);

        maskPaint = new Paint();
        // DST_IN keeps the already drawn pixels only where the bubble is drawn, scaled by the
        // bubble's alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // 保存图层
        canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        // Children go into the layer saved just above, so the mask below blends against them alone
        // rather than against what lies behind this view.
        super.dispatchDraw(canvas);

        // 用九宫格气泡图遮罩已绘制的子视图
        Rect tagRect = new Rect(0, 0, width, height);
        // The chunk lets the bubble stretch its middle while keeping its corners when drawn at
        // width x height from the top-left.
        NinePatch bubble = new NinePatch(bubbleBitmap, bubbleBitmap.getNinePatchChunk(), null);
        bubble.draw(canvas, tagRect, maskPaint);
    }

    /**
     * Fits a width/height ratio inside the initial box. On a 1080x1920 screen, ratio 2 gives
     * 540x270 and ratio 0.5 gives 240x480. Zero or negative ratios become 1, which takes the else
     * branch and gives 480x480.
     */
    public void setRatio(double ratio) {
        if (ratio <= 0) {
            ratio = 1;
        }
        if (ratio > 1) {
            this.width = halfWidth;
            this.height = (int) (this.width / ratio);
        } else {
            this.height = quarterHeight;
            this.width = (int) (this.height * ratio);
        }
        // Only a redraw is requested; the view's own layout size is unchanged, and only the mask
        // area changes.
        invalidate();
    }
}
