/*
 * A horizontal strip that lays out evenly spaced video thumbnails and lets the user drag a start
 * handle, an end handle and a play cursor over them, each kept as a fraction 0..1 of the thumbnail
 * span. setVideoPath builds the media source on a background thread, then on the UI thread creates
 * the frame extractor and calls loadThumbnails, which pads the view by one handle width, adds
 * square ImageViews and fills them when the extractor's listener fires. dispatchDraw paints the
 * handles, selection borders, play bar and a translucent veil over the excluded parts on top of
 * the children. A touch down picks a mode, and later moves and the up shift the chosen pole, clamp
 * it and report through CropChangedListener.
 */
package com.calvinia.muscle.editor.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.util.ThreadUtils;

import androidx.core.util.Consumer;

import app.thumb.Thumb;
import app.thumb.ThumbClient;
import app.thumb.ThumbManager;
import image.format.MediaSource;
import image.format.ImageType;

import java.util.List;

public class VideoCropTimeView extends LinearLayout {

    /**
     * Both are created only in the UI-thread callback of setVideoPath, and release sets them back
     * to null.
     */
    private ThumbManager frameExtractor;
    private ThumbClient extractTask;
    /**
     * The list last delivered by the extractor listener; clearThumbnails cancels its requests
     * through frameExtractor and resets it to null.
     */
    private List<Thumb> thumbnails;

    /**
     * Fractions of getAllThumbWidth measured from the left handle's inner edge; dragging keeps
     * startPole at most endPole minus minCropRatio, but the public setters do not clamp.
     */
    private float startPole = 0f; //start, 0~1
    private float endPole = 1f; //end, 0~1
    private float playPole = 0f; //play line, 0~1

    /**
     * Stays 0 until loadThumbnails derives it from minCropDuration and the duration, so until then
     * the handles can meet.
     */
    private float minCropRatio = 0f; //0~1
    /**
     * Same unit as the duration passed to setVideoPath, since loadThumbnails divides one by the
     * other.
     */
    private long minCropDuration = 1_000_000;

    private Paint paint;
    private Drawable leftCutIcon;
    private Drawable rightCutIcon;
    private Drawable videoBarIcon;

    /**
     * When a down hits none of the areas, the mode keeps the -1 left by the last up, so the
     * following moves change nothing.
     */
    private int touchMode = -1; //-1 none, 1 touch on start, 2 touch on end, 3 play area
    private CropChangedListener cropListener;

    public VideoCropTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        leftCutIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.crop_icon_cut_left, null);
        rightCutIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.crop_icon_cut_right, null);
        videoBarIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.crop_icon_video_bar, null);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#5272FD"));
    }

    /**
     * @param videoPath 视频路径
     * @param cropDuration 视频时长
     */
    public void setVideoPath(String videoPath, long cropDuration) {
        // Deferred so that it runs on the UI thread, where child views may be added; extractTask
        // must be set before loadThumbnails, which returns early on null.
        Consumer<MediaSource> initFrameExtractor = mediaSource -> {
            frameExtractor = new ThumbManager();
            // The second argument is the pixel area of one square thumbnail taken from the current
            // height, so the view needs a layout by this point.
            frameExtractor.init(1, getThumbWidth() * getThumbHeight());
            extractTask = frameExtractor.newThumbClient(mediaSource);
            // init thumbnails after prev calling
            loadThumbnails(cropDuration);
        };
        ThreadUtils.runBackground(() -> {
            MediaSource mediaSource = new MediaSource(ImageType.VIDEO, videoPath, videoPath);
            // Checked both here and inside the posted runnable, because the activity may finish
            // between the background work and the UI-thread run.
            if (isActivityGone()) {
                return;
            }
            post(() -> {
                if (isActivityGone()) {
                    return;
                }
                initFrameExtractor.accept(mediaSource);
            });
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawCropFrame(canvas);
    }

    /**
     * Example: width 400, handle width 20, span 360, startPole 0.25 and endPole 1 give a left
     * handle from 90 to 110, a right handle from 380 to 400, borders from 110 to 380 and a veil
     * from 0 to 90.
     */
    private void drawCropFrame(Canvas canvas) {
        float poleWidth = getPoleWith();
        float poleHeight = getThumbHeight();

        float startLeft = poleWidth + getAllThumbWidth() * startPole;
        float startX = startLeft - getPoleWith();
        leftCutIcon.setBounds((int) startX, (int) ((getHeight() * 0.5f) - (poleHeight * 0.5f)),
                (int) (startLeft), (int) ((getHeight() * 0.5f) + (poleHeight * 0.5f)));
        leftCutIcon.draw(canvas);

        float endLeft = poleWidth + getAllThumbWidth() * endPole;
        float endX = endLeft + getPoleWith();
        rightCutIcon.setBounds((int) endLeft, (int) ((getHeight() * 0.5f) - (poleHeight * 0.5f)),
                (int) (endX), (int) ((getHeight() * 0.5f) + (poleHeight * 0.5f)));
        rightCutIcon.draw(canvas);

        // The colour is set again on every draw because the veil step below switches the shared
        // paint to translucent white.
        paint.setColor(Color.parseColor("#5272FD"));
        canvas.drawRect(poleWidth + getAllThumbWidth() * startPole, (getHeight() * 0.5f) - (poleHeight * 0.5f),
                poleWidth + getAllThumbWidth() * endPole, (getHeight() * 0.5f) - (poleHeight * 0.5f) + dpToPx(3f), paint);

        canvas.drawRect(poleWidth + getAllThumbWidth() * startPole, (getHeight() * 0.5f) + (poleHeight * 0.5f) - dpToPx(3f),
                poleWidth + getAllThumbWidth() * endPole, (getHeight() * 0.5f) + (poleHeight * 0.5f), paint);

        // The play bar takes the view height and its icon's aspect ratio for width, and is centred
        // on the playPole x.
        float videoIconRatio = videoBarIcon.getIntrinsicWidth() / (float) videoBarIcon.getIntrinsicHeight();
        videoIconRatio *= getHeight();
        float videoIconLeft = poleWidth + getAllThumbWidth() * playPole - (videoIconRatio * 0.5f);
        videoBarIcon.setBounds((int) videoIconLeft, 0, (int) (videoIconLeft + videoIconRatio), getHeight());
        videoBarIcon.draw(canvas);

        paint.setColor(Color.parseColor("#80FFFFFF"));
        canvas.drawRect(0, 0, poleWidth + getAllThumbWidth() * startPole - getPoleWith(), getHeight(), paint);
        canvas.drawRect(poleWidth + getAllThumbWidth() * endPole + getPoleWith(), 0,
                getWidth(), getHeight(), paint);
    }

    private int getThumbHeight() {
        // dpToPx(0f) is 0, so a thumbnail is as tall as the view.
        return getHeight() - dpToPx(0f);
    }

    private int getThumbWidth() {
        return getHeight();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the whole gesture here, so move and up events arrive after the
        // down.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
        }
        return true;
    }

    private void onTouchDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // The start handle is tested first, so where areas touch at a shared edge it wins;
        // onCropTouchStart below fires even when nothing is hit.
        if (isOnStartPole(x, y)) { //start pole
            touchMode = 1;
        } else if (isOnEndPole(x, y)) { //end pole
            touchMode = 2;
        } else if (isInPlayArea(x, y)) { //play area
            touchMode = 3;
        }
        if (cropListener != null) {
            cropListener.onCropTouchStart();
        }
    }

    private void onTouchMove(MotionEvent event) {
        updatePoles(event, false);
        invalidate();
    }

    private void onTouchUp(MotionEvent event) {
        updatePoles(event, true);
        touchMode = -1;
    }

    private void updatePoles(MotionEvent event, boolean actionUp) {
        float poleWidth = getPoleWith();
        // Subtracting the handle width turns the touch into an offset within the span: width 400,
        // handle 20, x 200 gives 180 / 360 = 0.5.
        float currentX = event.getX() - poleWidth;
        if (touchMode == 1) { //start pole
            startPole = currentX / getAllThumbWidth();
            // 小于此处start值，则限定为此start值
            float start = 0;
            // 大于此处end值，则限定为此end值
            float end = endPole - minCropRatio;
            startPole = clamp(startPole, start, end);
        } else if (touchMode == 2) { //end pole
            endPole = currentX / getAllThumbWidth();
            // 小于此处start值，则限定为此start值
            float start = startPole + minCropRatio;
            // 大于此处end值，则限定为此end值
            float end = 1;
            endPole = clamp(endPole, start, end);
        } else if (touchMode == 3) { //play area
            playPole = currentX / getAllThumbWidth();
        } else {
            return;
        }
        // Done for every mode, so dragging a handle past the cursor pulls the cursor along with
        // it.
        playPole = clamp(playPole, startPole, endPole);
        if (cropListener != null) {
            float playPosition = playPole;
            cropListener.onCropChanged(touchMode, playPosition, startPole, endPole, true);
        }
    }

    private boolean isOnStartPole(float x, float y) {
        // Only x is tested; the hit zone is the drawn handle just left of the start position.
        float startPoleX = getPoleWith() + getAllThumbWidth() * startPole;
        return x >= startPoleX - getPoleWith() && x <= startPoleX;
    }

    private boolean isOnEndPole(float x, float y) {
        float endPoleLeft = getPoleWith() + getAllThumbWidth() * endPole;
        float endPoleRight = endPoleLeft + getPoleWith();
        return x >= endPoleLeft && x <= endPoleRight;
    }

    private boolean isInPlayArea(float x, float y) {
        float poleWidth = getPoleWith();
        float startLeft = poleWidth + getAllThumbWidth() * startPole;
        float endRight = poleWidth + getAllThumbWidth() * endPole;
        return x >= startLeft && x <= endRight;
    }

    private int getAllThumbWidth() {
        // Matches the padding set in loadThumbnails, so pole fractions line up with the child
        // thumbnails.
        return getWidth() - getPoleWith() * 2;
    }

    private int getPoleWith() {
        // The handle width scales the left icon to the view height by its intrinsic aspect ratio
        // and is used for both handles.
        float leftIconRatio = leftCutIcon.getIntrinsicWidth() / (float) leftCutIcon.getIntrinsicHeight();
        return (int) (getHeight() * leftIconRatio);
    }

    private boolean isActivityGone() {
        // A context that is not an Activity counts as still alive.
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }

    private static float clamp(float value, float min, float max) {
        // When min exceeds max the result is min, e.g. clamp(0.5f, 0.6f, 0.4f) returns 0.6.
        return (value < min ? min : value > max ? max : value);
    }

    private int dpToPx(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale);
    }

    /**
     * @param duration video duration
     */
    private void loadThumbnails(long duration) {
        if (extractTask == null) {
            return;
        }
        int poleWidth = getPoleWith();
        setPadding(poleWidth, 0, poleWidth, 0);
        float allThumbWidth = getAllThumbWidth();
        // Example: span 360 and height 48 give 7.5, rounded to 8 views, with the duration split
        // into 8 equal gaps.
        int addViewCount = Math.round(allThumbWidth / getThumbWidth());
        long timeInterval = duration / addViewCount;
        // The width factors cancel, so this is the plain ratio capped at 1, e.g. 1_000_000 over
        // 10_000_000 gives 0.1.
        minCropRatio = Math.min((minCropDuration / (float) duration) * allThumbWidth / allThumbWidth, 1f);
        addThumbViews(addViewCount);
        extractTask.setListener(thumbnails -> {
            if (isActivityGone()) {
                return;
            }
            // The previous batch is cleared first so that its pending requests are cancelled
            // before the new list is kept.
            clearThumbnails();
            this.thumbnails = thumbnails;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                // Child i takes thumbnail i * size / count, so with 8 views and 4 thumbnails each
                // one is shown twice.
                int index = (int) ((i / (float) count) * thumbnails.size());
                ImageView thumbView = (ImageView) getChildAt(i);
                // The thumb's getScale value is applied as the view rotation.
                thumbView.setRotation(thumbnails.get(index).getScale());
                thumbView.setImageBitmap(thumbnails.get(index).getBitmap());
            }
        });
        // Frames are requested from 0 to the duration, spaced by timeInterval.
        extractTask.updateWithGap(0, duration, timeInterval);
    }

    private void addThumbViews(int count) {
        int width = getThumbWidth();
        int height = getThumbHeight();
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // LayoutParams resolves to LinearLayout.LayoutParams, giving each child a fixed square
            // size.
            addView(imageView, new LayoutParams(width, height));
        }
    }

    private void clearThumbnails() {
        if (thumbnails == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            ImageView thumbView = (ImageView) getChildAt(i);
            thumbView.setImageBitmap(null);
        }
        // Reached only while a list is held, which exists only after frameExtractor was created.
        frameExtractor.cancelRequests(thumbnails);
        thumbnails = null;
    }

    public void release() {
        // This runs before the extractor is released, because clearing cancels requests through
        // frameExtractor.
        clearThumbnails();
        if (extractTask != null) {
            extractTask.release();
            extractTask = null;
        }
        if (frameExtractor != null) {
            frameExtractor.release();
            frameExtractor = null;
        }
    }

    /**
     * Unlike setPlayPole, the two handle setters neither clamp nor invalidate, so the new position
     * shows at the next redraw.
     */
    public void setEndPole(float endPole) {
        this.endPole = endPole;
    }

    public void setStartPole(float startPole) {
        this.startPole = startPole;
    }

    public void setMinCropDuration(int duration) {
        minCropDuration = duration;
    }

    public void setPlayPole(float playPole) {
        this.playPole = playPole;
        invalidate();
    }

    public void setCropChangedListener(CropChangedListener cropListener) {
        this.cropListener = cropListener;
    }

    /**
     * The float fields are widened to double on return.
     */
    public double getEndPole() {
        return endPole;
    }

    public double getStartPole() {
        return startPole;
    }

    /**
     * onCropTouchStart fires on every down; onCropChanged fires on each move and on the up, with
     * isTouchTrim passed as true.
     */
    public interface CropChangedListener {

        /**
         *
         * @param touchMode 1 left, 2 right, 3 play area
         * @param playPole play/cursor point location
         * @param startPole start location
         * @param endPole end location
         * @param isTouchTrim touch trim action
         */
        void onCropChanged(int touchMode, float playPole, float startPole, float endPole, boolean isTouchTrim);

        void onCropTouchStart();
    }
}
