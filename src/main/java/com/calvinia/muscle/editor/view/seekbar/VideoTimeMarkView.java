/*
 * Draws the time ruler above the thumbnail strip: labels in mm:ss at whole steps, with dots or
 * fractional labels such as 0.5 in the gaps between them. Nothing is drawn until setVideoSeekBar
 * supplies the seek bar, whose duration and markOffset drive the layout. applyWidth then copies
 * the thumbnail strip's width, which sets the pixel spacing, and any label or dot past that width
 * plus 20 dp is skipped.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calvinia.muscle.editor.util.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 视频绘制控件:数字刻度
 */
public class VideoTimeMarkView extends FrameLayout {

    private final Paint paint = new Paint();
    private float dotRadius = ScreenUtils.dpToPx(1.5f);
    private float timeLabelWidth;
    private SimpleDateFormat timeFormat;
    private float ratioLabelWidth;
    private VideoSeekBar seekBar;
    private int thumbnailWidth;

    public VideoTimeMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        //初始化画笔
        paint.setColor(Color.parseColor("#666666"));
        paint.setTextSize(ScreenUtils.spToPx(10));
        paint.setAntiAlias(true);
        //测量最小单元宽度
        timeLabelWidth = paint.measureText("00:00", 0, 5);
        timeFormat = new SimpleDateFormat("mm:ss", Locale.US);
        ratioLabelWidth = paint.measureText("0.0", 0, 3);

    }

    private void drawIfReady(Canvas canvas) {
        if (seekBar == null) return;
        drawTimeMarks(canvas);
    }

    private void drawTimeMarks(Canvas canvas) {
        // Labels and dots starting past this limit, 20 dp beyond the strip's end, are not drawn.
        float viewWidth = thumbnailWidth + ScreenUtils.dpToPx(20);
        float space;
        //每两个刻度之间的时间间隔
        long timeStep = 1_000_000L;
        // Every label is offset by markOffset and moved left by half its width, so each label is
        // centred on its tick.
        float initialOffset = seekBar.markOffset - timeLabelWidth / 2;
        float markSpace = ScreenUtils.dpToPx(20);
        float labelHeight = ScreenUtils.dpToPx(10);
        float circleCy = ScreenUtils.dpToPx(6.5f);
        //刻度的数量
        int timeLines = (int) (thumbnailWidth / (timeLabelWidth + markSpace));
        //视频时长(微秒)除以刻度数量,向下取整
        long minWidthPerSecond = (long) Math.floor((float) seekBar.durationUs / timeLines);
        //如果向下取整后数额大于1_000_000
        if (minWidthPerSecond > 1_000_000L) {
            //digits代表了这个时间的位数
            int digits = String.valueOf(minWidthPerSecond).length();
            //生成10的(digits-1)次幂
            int dividend = (int) Math.pow(10, digits - 1);
            // When one second per label would crowd the ruler, the step is rounded up at its
            // leading digit: 2,345,678 µs has 7 digits, divisor 1,000,000, step (2 + 1) ×
            // 1,000,000 = 3,000,000 µs.
            timeStep = ((int) minWidthPerSecond / dividend + 1) * dividend;
        }

        // space is the pixel distance between labels; 1200 px for 12 s at a 1 s step gives 100 px.
        space = thumbnailWidth / (1.0f * seekBar.durationUs / timeStep);
        int firstDuration = (int) seekBar.durationUs % (int) timeStep;
        long timeOffset = 0;
        //刻度文字的数量
        int N = (int) ((1.0f * seekBar.durationUs / timeStep)) + 2;
        int remainSpace = (int) ((space - timeLabelWidth) / (markSpace + ratioLabelWidth));
        // tl is how many subdivisions fit between labels, one fewer when the leftover is narrower
        // than a mark gap, capped at 5; at 1 or less only one centre dot is drawn per interval.
        int tl = (space - timeLabelWidth - remainSpace * (markSpace + ratioLabelWidth)) < markSpace ? remainSpace - 1 : remainSpace;
        tl = Math.min(tl, 5);
        for (int index = 0; index < N; index++) {
            //当前刻度文字
            String label = timeFormat.format(timeOffset / 1000);
            //当前刻度中心x坐标
            float centerX = index * space;
            //画当前刻度文字
            float tx = centerX + initialOffset;
            if (tx < viewWidth) {
                canvas.drawText(label, tx, labelHeight, paint);
            }
            //累计时间
            timeOffset += timeStep;
            if (tl <= 1 && index < N - 1) {
                //刻度圆点位于两个刻度之间
                float cx = (index + 1) * space;
                // The average reduces to the midpoint between the previous label's right edge and
                // this label's left edge, less half the dot radius.
                float dotOffset = (cx + initialOffset +
                        (cx - (space - timeLabelWidth - initialOffset)))
                        / 2 - dotRadius / 2;// 保证小圆点位于左右刻度文字中心位置
                if (dotOffset <= viewWidth) {
                    canvas.drawCircle(dotOffset, circleCy, dotRadius, paint);
                }
            }
            float startSpace = space - timeLabelWidth;
            long remainSpaceLong = (long) (startSpace - ((tl - 1) * ratioLabelWidth));
            // The space after a label, minus tl-1 ratio labels, is split into tl equal gaps; dots
            // go at the gap centres with ratio labels between them.
            float ratioWidthPerSecond = remainSpaceLong / (float) tl;
            if (tl > 1) {
                for (int j = 0; j < tl - 1; j++) {
                    // The ratio text is the first three characters of the fraction; tl 4 gives
                    // 0.2, 0.5 and 0.7.
                    String labelRatio = String.valueOf(1f / tl * (j + 1)).substring(0, 3);
                    float labelStart = timeLabelWidth + tx;
                    float timeLabelOffset = (j + 1) * ratioWidthPerSecond + labelStart + ratioLabelWidth * j;
                    if (timeLabelOffset < viewWidth) {
                        canvas.drawText(labelRatio, timeLabelOffset, labelHeight, paint);
                    }
                    float center = labelStart + ratioWidthPerSecond / 2 + j * (ratioLabelWidth + ratioWidthPerSecond);
                    if (center < viewWidth) {
                        canvas.drawCircle(center, circleCy, dotRadius, paint);
                    }
                }
                // This dot fills the last gap before the current label, which belongs to the
                // preceding interval.
                float centerRight = (centerX - (ratioWidthPerSecond / 2) + initialOffset);
                if (centerRight < viewWidth) {
                    canvas.drawCircle(centerRight, circleCy, dotRadius, paint);
                }
            }
        }
    }

    /**
     * 设置和重置布局
     *
     * @param width 控件宽度
     */
    public void applyWidth(int width) {
        if (seekBar != null) {
            // The cast requires a RelativeLayout parent; the thumbnail width is read again here so
            // the spacing follows zoom.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.width = width;
            setLayoutParams(layoutParams);
            setThumbnailViewWidth(seekBar.thumbnailView.getWidth());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIfReady(canvas);
    }

    public void setThumbnailViewWidth(int width) {
        this.thumbnailWidth = width;
        invalidate();
    }

    public void setVideoSeekBar(VideoSeekBar seekBar) {
        this.seekBar = seekBar;
        // After the next layout pass the view is widened to 100000 dp and picks up the current
        // strip width, which triggers the first draw.
        post(() -> applyWidth(ScreenUtils.dpToPx(100000)));
    }
}
