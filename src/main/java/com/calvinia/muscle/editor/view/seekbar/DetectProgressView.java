/*
 * Draws a detection-progress strip under the video seek bar. It fills the full width with a
 * background colour and then draws one frame-wide bar for each detected time in the seek bar's
 * current mode. Keys from DetectManager are added to field sets on every draw and are emptied only
 * by clearDetected. Once the mode's readiness flags all report done, the strip paints nothing of
 * its own. updateLayoutWidth sizes it to the seek bar's thumbnail strip.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calvinia.muscle.editor.detectdata.DetectManager;

import java.util.HashSet;
import java.util.Set;

public class DetectProgressView extends FrameLayout {
    private final Paint backgroundPaint = new Paint();
    private final Paint detectPaint = new Paint();
    /**
     * These sets keep growing across draws with whatever DetectManager returns for each mode.
     */
    private final Set<Long> faceTimes = new HashSet<>();
    private final Set<Long> bodyTimes = new HashSet<>();
    private final Set<Long> segmentTimes = new HashSet<>();
    private VideoSeekBar seekBar;
    private final RectF rect = new RectF();

    public DetectProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A layout skips onDraw by default; this turns drawing on.
        setWillNotDraw(false);
        backgroundPaint.setColor(Color.parseColor("#e3e3e3"));
        detectPaint.setColor(Color.parseColor("#5272FD"));
    }

    public void setVideoSeekBar(VideoSeekBar seekBar) {
        this.seekBar = seekBar;
    }

    /**
     * The layout params must be RelativeLayout.LayoutParams, or the cast throws.
     */
    public void updateLayoutWidth() {
        if (seekBar == null) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = seekBar.thumbnailView.getWidth();
        setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (seekBar == null) {
            return;
        }
        if (seekBar.detectMode == VideoSeekBar.DetectMode.FACE && !seekBar.detectStarted) {
        }
        detectPaint.setColor(Color.parseColor("#5272FD"));
        drawDetected(canvas);
    }

    /**
     * Combined modes need both of their flags to be true. NONE counts as done, so no bars are
     * drawn.
     */
    private boolean isDetectionDone() {
        boolean detectDone = false;
        switch (seekBar.detectMode) {
            case FACE:
                detectDone = DetectManager.getInstance().faceReady;
                break;
            case BODY:
                detectDone = DetectManager.getInstance().bodyReady;
                break;
            case SEGMENT:
                detectDone = DetectManager.getInstance().humanReady;
                break;
            case FACE_SEGMENT:
                detectDone = DetectManager.getInstance().faceReady &&
                        DetectManager.getInstance().humanReady;
                break;
            case BODY_SEGMENT:
                detectDone = DetectManager.getInstance().bodyReady &&
                        DetectManager.getInstance().humanReady;
                break;
            case NONE:
                detectDone = true;
                break;
        }
        return detectDone;
    }

    private void drawDetected(Canvas canvas) {
        try {
            // rect is reused, first as the full background and then as each bar.
            rect.set(0, 0, getWidth(), getHeight());
            if (isDetectionDone()) {
                //full detected
            } else {
                //blank
                canvas.drawRect(rect, backgroundPaint);

                long startTime = DetectManager.getInstance().startTime;
                // One bar is one frame wide, which is the width divided by the total frame count.
                // For example, a width of 1000 px, a duration of 10 s and 30 fps give 300 frames
                // and bars of about 3.33 px.
                float barWidth = getWidth() / (seekBar.durationUs / (float) 1E6 * seekBar.frameRate);

                Set<Long> detectedKeys = getDetectedSet();

                for (Long detectedKey : detectedKeys) {
                    // Times are measured from DetectManager's startTime, and anything before it is
                    // skipped.
                    long time = DetectManager.keyToTime(detectedKey) - startTime;

                    if (time < 0) {
                        continue;
                    }
                    // Linear position along the strip. With the numbers above, a time of 2.5 s
                    // lands at 250 px.
                    float currentTime = (time / (float) seekBar.durationUs) * getWidth();

                    rect.set(currentTime, 0, currentTime + barWidth, getHeight());
                    canvas.drawRect(rect, detectPaint);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the elements of s1 that also appear in s2.
     */
    private Set<Long> intersect(Set<Long> s1, Set<Long> s2) {
        Set<Long> result = new HashSet<>();
        for (Long l1 : s1) {
            if (s2.contains(l1)) {
                result.add(l1);
            }
        }
        return result;
    }

    /**
     * Maps each segment entry through timeToKey and then keyToTime, and keeps the original entry
     * when that value is in set. The result holds segment entries, not entries of set.
     */
    private Set<Long> filterBySegment(Set<Long> set, Set<Long> segments) {
        Set<Long> result = new HashSet<>();
        for (Long l1 : segments) {
            long segment = DetectManager.timeToKey(l1);
            long key = DetectManager.keyToTime(segment);
            if (set.contains(key)) {
                result.add(l1);
            }
        }
        return result;
    }

    private Set<Long> toTimeSet(Set<Long> timeKeySet) {
        Set<Long> result = new HashSet<>();
        for (Long l1 : timeKeySet) {
            result.add(DetectManager.keyToTime(l1));
        }
        return result;
    }

    /**
     * Adds the current DetectManager keys for the mode to the sets and returns what to draw.
     * FACE_SEGMENT uses the intersection of the face and segment sets. BODY_SEGMENT first converts
     * body keys to times and then filters segments by them. Any other mode returns faceTimes
     * without adding to it.
     */
    private Set<Long> getDetectedSet() {
        Set<Long> detectedKeys;
        switch (seekBar.detectMode) {
            case FACE:
                faceTimes.addAll(DetectManager.getInstance().getFaceKeys());
                detectedKeys = faceTimes;
                break;
            case BODY:
                bodyTimes.addAll(DetectManager.getInstance().getBodyKeys());
                detectedKeys = bodyTimes;
                break;
            case SEGMENT:
                segmentTimes.addAll(DetectManager.getInstance().getHumanSegmentKeys());
                detectedKeys = segmentTimes;
                break;
            case FACE_SEGMENT:
                faceTimes.addAll(DetectManager.getInstance().getFaceKeys());
                segmentTimes.addAll(DetectManager.getInstance().getHumanSegmentKeys());
                detectedKeys = intersect(faceTimes, segmentTimes);
                break;
            case BODY_SEGMENT:
                bodyTimes.addAll(toTimeSet(DetectManager.getInstance().getBodyKeys()));
                segmentTimes.addAll(DetectManager.getInstance().getHumanSegmentKeys());
                detectedKeys = filterBySegment(bodyTimes, segmentTimes);
                break;
            default:
                detectedKeys = faceTimes;
        }
        return detectedKeys;
    }

    /**
     * Needed because getDetectedSet only ever adds to the sets.
     */
    public void clearDetected() {
        bodyTimes.clear();
        faceTimes.clear();
        segmentTimes.clear();
    }
}
