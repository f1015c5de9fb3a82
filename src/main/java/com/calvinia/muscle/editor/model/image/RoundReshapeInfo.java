/*
 * Holds one edit round's reshape state: the reshape operation, flags for whether reshape and local
 * restore were applied, the path of the saved local-restore bitmap, and an ordered list of
 * eraser-stroke records. Each ReshapeInfoBean is one stroke, with its points, its own Paint and
 * whether to fill the enclosed area or clear all strokes. instanceCopy and both instanceCopyBean
 * variants build a new list and copy each bean through ReshapeInfoBean.instanceCopy, so changes to
 * a snapshot's beans do not reach the original. The reshape operation itself is shared by
 * reference between copies.
 */
package com.calvinia.muscle.editor.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import com.calvinia.muscle.editor.reshape.EditOperation;

import java.util.ArrayList;
import java.util.List;

public class RoundReshapeInfo extends RoundBaseInfo {

    public EditOperation reshape;//整形
    public boolean usedReshape;//是否应用了整形
    public boolean usedFreeze;//是否应用过局部还原效果

    /**
     * Ordered stroke history that instanceCopy keeps in order; it is public and
     * getReshapeInfoBeans hands out the live list, so callers that add to it change this round
     * directly.
     */
    public List<ReshapeInfoBean> reshapeInfoBeans = new ArrayList<>();
    private String filePath;//局部还原bitmap保存路径


    public RoundReshapeInfo() {
    }

    public RoundReshapeInfo(int roundId) {
        super(roundId);
    }

    @Override
    public RoundReshapeInfo instanceCopy() {
        // The copy starts with an empty bean list and gets roundId through the constructor;
        // reshape is assigned by reference, so both objects point at the same EditOperation.
        RoundReshapeInfo reshapeInfo = new RoundReshapeInfo(roundId);
        reshapeInfo.filePath = this.filePath;
        reshapeInfo.usedReshape = this.usedReshape;
        reshapeInfo.reshape = this.reshape;
        reshapeInfo.usedFreeze = this.usedFreeze;

        for (int i = 0; i < reshapeInfoBeans.size(); i++) {
            reshapeInfo.reshapeInfoBeans.add(reshapeInfoBeans.get(i).instanceCopy());
        }
        return reshapeInfo;
    }

    /**
     * Static helper for a list not tied to any RoundReshapeInfo: returns a new list of bean copies
     * in the same order, empty for an empty input; the argument must not be null.
     */
    public static List<ReshapeInfoBean> instanceCopyBean(List<ReshapeInfoBean> reshapeInfoBeanList) {
        List<ReshapeInfoBean> reshapeInfoBeans = new ArrayList<>();
        for (int i = 0; i < reshapeInfoBeanList.size(); i++) {
            reshapeInfoBeans.add(reshapeInfoBeanList.get(i).instanceCopy());
        }
        return reshapeInfoBeans;
    }

    public static class ReshapeInfoBean extends BaseAutoInfo {

        //局部还原相关
        public Paint paint;//绘制局部还原的画笔模式
        public List<PointF> pointFList;//橡皮擦路径点
        public boolean isFill;//是否给路径围合区域填充橡皮擦路径
        public boolean isClear;//是否是清扫所有橡皮擦路径
        public boolean usedFreeze;

        public ReshapeInfoBean() {
        }

        public ReshapeInfoBean(List<PointF> pointFList, Paint paint, boolean isFill, boolean isClear) {
            // List and Paint are copied so later changes to the caller's path or brush do not
            // alter this recorded stroke; the PointF elements themselves are shared with the
            // caller's list.
            this.pointFList = new ArrayList<>(pointFList);
            this.paint = new Paint(paint);
            this.isFill = isFill;
            this.isClear = isClear;
        }

        /**
         * 是否未进行编辑操作，区域还原是否未做编辑
         */
        public boolean isDefault() {
            // Goes through the getter, so a list must have been set; an empty point list means no
            // restore edit was made.
            return getPointFList().isEmpty();
        }

        @Override
        public ReshapeInfoBean instanceCopy() {
            ReshapeInfoBean reshapeInfoBean = new ReshapeInfoBean();
            reshapeInfoBean.targetIndex = targetIndex;
            // Each copy gets a new list and a new Paint, but the PointF objects are shared with
            // the source, so points should be replaced rather than mutated in place.
            reshapeInfoBean.pointFList = new ArrayList<>(pointFList);
            reshapeInfoBean.paint = new Paint(paint);
            reshapeInfoBean.isFill = isFill;
            reshapeInfoBean.isClear = isClear;
            reshapeInfoBean.usedFreeze = usedFreeze;
            return reshapeInfoBean;
        }

        public Paint getPaint() {
            return paint;
        }

        public List<PointF> getPointFList() {
            return pointFList;
        }

        public boolean isClear() {
            return isClear;
        }

        public boolean isFill() {
            return isFill;
        }

        public boolean isUsedFreeze() {
            return usedFreeze;
        }

        public void setClear(boolean clear) {
            isClear = clear;
        }

        public void setFill(boolean fill) {
            isFill = fill;
        }

        /**
         * Setters store the given objects as they are, unlike the constructor, so the caller keeps
         * sharing the Paint and list.
         */
        public void setPaint(Paint paint) {
            this.paint = paint;
        }

        public void setPointFList(List<PointF> pointFList) {
            this.pointFList = pointFList;
        }

        public void setUsedFreeze(boolean usedFreeze) {
            this.usedFreeze = usedFreeze;
        }
    }

    /**
     * Returns the live list, not a copy; instanceCopyBean gives a detached snapshot.
     */
    public List<ReshapeInfoBean> getReshapeInfoBeans() {
        return reshapeInfoBeans;
    }

    public void setReshapeInfoBeans(List<ReshapeInfoBean> reshapeInfoBeans) {
        this.reshapeInfoBeans = reshapeInfoBeans;
    }

    /**
     * Same deep copy as the static instanceCopyBean, applied to this round's own list.
     */
    public List<ReshapeInfoBean> instanceCopyBean() {
        List<ReshapeInfoBean> reshapeInfoBeanList = new ArrayList<>();
        for (int i = 0; i < reshapeInfoBeans.size(); i++) {
            reshapeInfoBeanList.add(reshapeInfoBeans.get(i).instanceCopy());
        }
        return reshapeInfoBeanList;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isUsedReshape() {
        return usedReshape;
    }

    public void setUsedReshape(boolean usedReshape) {
        this.usedReshape = usedReshape;
    }

    public boolean isUsedFreeze() {
        return usedFreeze;
    }

    public void setUsedFreeze(boolean usedFreeze) {
        this.usedFreeze = usedFreeze;
    }
}
