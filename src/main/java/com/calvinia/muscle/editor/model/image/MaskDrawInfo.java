/*
 * Holds one manual smear stroke: its points, the Paint to draw it with, and flags marking an erase
 * and a one-key stroke. isDefault treats a stroke with no points as empty.
 */
package com.calvinia.muscle.editor.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * 涂抹的手动编辑数据
 */
public class MaskDrawInfo extends BaseManualInfo {

    public List<PointF> pointFList = new ArrayList<>();
    /**
     * Jackson skips this field, so a deserialized instance keeps the fresh default Paint.
     */
    @JsonIgnore
    public Paint paint = new Paint();
    public boolean clear;// 是否为清除
    public boolean auto;// 此条数据是否属于一键编辑

    public MaskDrawInfo() {

    }

    public MaskDrawInfo(List<PointF> pointFList, Paint paint) {
        // This constructor copies the list and the Paint, while the four-argument one below stores
        // the given objects as they are.
        this.pointFList = new ArrayList<>(pointFList);
        this.paint = new Paint(paint);
    }

    public MaskDrawInfo(boolean auto, boolean clear) {
        this.clear = clear;
        this.auto = auto;
    }

    public MaskDrawInfo(List<PointF> pointFList, Paint paint, boolean clear, boolean auto) {
        this.pointFList = pointFList;
        this.paint = paint;
        this.clear = clear;
        this.auto = auto;
    }

    public Paint getPaint() {
        return paint;
    }

    public List<PointF> getPointFList() {
        return pointFList;
    }

    public boolean isAuto() {
        return auto;
    }

    public boolean isClear() {
        return clear;
    }

    public boolean isDefault() {
        return pointFList.isEmpty();
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void setPointFList(List<PointF> pointFList) {
        this.pointFList = pointFList;
    }

    @Override
    public MaskDrawInfo instanceCopy() {
        MaskDrawInfo copy = new MaskDrawInfo();

        // The new list holds the same PointF objects, so moving a point changes both instances.
        // The Paint gets its own copy.
        copy.pointFList = new ArrayList<>(pointFList);
        copy.paint = new Paint(paint);
        copy.clear = clear;
        copy.auto = auto;

        return copy;
    }
}
