/*
 * Plain holder for one mantle segment: an id, start, end and duration times, flags that switch
 * drawing of the mark and the mantle, and the mark's color bean, bitmap and move type. It has only
 * getters and setters and does no checks.
 */
package com.calvinia.muscle.editor.bean;

import android.graphics.Bitmap;

/**
 * 遮罩层信息bean
 **/
public class MantleInfoBean {


    private int id;
    private long startTime;
    private long endTime;
    /**
     * Stored as given; nothing here ties duration to endTime minus startTime or checks that start
     * precedes end.
     */
    private long duration;


    /**
     * Both draw flags default to true, which the no-arg constructor keeps.
     */
    private boolean drawMark = true;
    private boolean drawMantle = true;


    private MarkColorBean markColorBean;
    /**
     * Only a reference is held; this class never recycles the bitmap.
     */
    private Bitmap markBitmap;
    private MoveType moveType = MoveType.LEFT;


    public MantleInfoBean() {
    }

    /**
     * Leaves markColorBean and markBitmap null and moveType at LEFT.
     */
    public MantleInfoBean(int id, long startTime, long endTime, long duration, boolean drawMark, boolean drawMantle) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.drawMark = drawMark;
        this.drawMantle = drawMantle;
    }


    public boolean isDrawMantle() {
        return drawMantle;
    }

    public void setDrawMantle(boolean drawMantle) {
        this.drawMantle = drawMantle;
    }

    public boolean isDrawMark() {
        return drawMark;
    }

    public void setDrawMark(boolean drawMark) {
        this.drawMark = drawMark;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public MarkColorBean getMarkColorBean() {
        return markColorBean;
    }

    public void setMarkColorBean(MarkColorBean markColorBean) {
        this.markColorBean = markColorBean;
    }

    public Bitmap getMarkBitmap() {
        return markBitmap;
    }

    public void setMarkBitmap(Bitmap markBitmap) {
        this.markBitmap = markBitmap;
    }

    public MoveType getMoveType() {
        return moveType;
    }

    public void setMoveType(MoveType moveType) {
        this.moveType = moveType;
    }

    /**
     * Three positions; LEFT is the default for new instances.
     */
    public enum MoveType {
        LEFT, MID, RIGHT;
    }
}
