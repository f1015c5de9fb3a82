/*
 * Sticker state for one round: a list of StickerItemInfo, one per placed sticker and looked up by
 * its id, a separate list of StickerBean records, and a file path. Each StickerItemInfo carries
 * transform, color, blend, mask and mesh data together with its StickerBean. Lookups, updates and
 * deletes scan stickerItemInfos for the first item with a matching id and do nothing when none
 * matches. Copies clone verts, matrixValues and the StickerBean, while canvasMatrix, controls,
 * textureCoordinates and offsetLandmark are shared by reference between source and copy.
 */
package com.calvinia.muscle.editor.model.image;

import android.graphics.Matrix;

import com.calvinia.muscle.editor.bean.StickerBean;

import java.util.ArrayList;
import java.util.List;

public class RoundStickerInfo extends RoundBaseInfo {

    /**
     * Copies keep the item order; 5 is only the starting capacity.
     */
    public List<StickerItemInfo> stickerItemInfos = new ArrayList<>(5);

    /**
     * Can be rebuilt from the current items with updateStickerBeanList.
     */
    public List<StickerBean> stickerBeanList = new ArrayList<>();//单独记录每次使用的beans

    public String filePath;

    public RoundStickerInfo(int roundId) {
        super(roundId);
    }

    public RoundStickerInfo() {
    }

    /**
     * Returns copies of every bean in order and leaves the field unchanged.
     */
    public List<StickerBean> copySickerBeanList() {
        List<StickerBean> beans = new ArrayList<>();
        for (StickerBean bean : stickerBeanList) {
            beans.add(bean.instanceCopy());
        }
        return beans;
    }

    public StickerItemInfo getStickerItemInfo(int id) {
        StickerItemInfo stickerItemInfo = null;
        if (!stickerItemInfos.isEmpty()) {
            for (StickerItemInfo itemInfo : stickerItemInfos) {
                if (itemInfo.id == id) {
                    stickerItemInfo = itemInfo;
                    break;
                }
            }
        }
        return stickerItemInfo;
    }

    /**
     * Replaces the bean list with copies of each item's bean in item order, so every item needs a
     * stickerBean; beans of stickers no longer present drop out.
     */
    public void updateStickerBeanList() {
        stickerBeanList.clear();
        for (StickerItemInfo stickerItemInfo : stickerItemInfos) {
            stickerBeanList.add(stickerItemInfo.stickerBean.instanceCopy());
        }
    }

    /**
     * Copies the fields of stickerItemInfo into the stored item with this id; the stored item
     * keeps its own id and roundId, and nothing happens when no id matches.
     */
    public void updateStickerItemInfo(int id, StickerItemInfo stickerItemInfo) {
        if (!stickerItemInfos.isEmpty()) {
            for (StickerItemInfo itemInfo : stickerItemInfos) {
                if (itemInfo.id == id) {
                    updateStickerItem(itemInfo, stickerItemInfo);
                    break;
                }
            }
        }
    }

    /**
     * Overwrites the first argument field by field from the second; verts and matrixValues are
     * cloned, so both must be non-null, and the bean is copied through instanceCopy.
     */
    public void updateStickerItem(StickerItemInfo stickerItemInfo, StickerItemInfo infoItemInfo) {
        stickerItemInfo.brighten = infoItemInfo.brighten;
        stickerItemInfo.colorTemperature = infoItemInfo.colorTemperature;
        stickerItemInfo.hue = infoItemInfo.hue;
        stickerItemInfo.contrast = infoItemInfo.contrast;
        stickerItemInfo.rotateY = infoItemInfo.rotateY;
        stickerItemInfo.rotateX = infoItemInfo.rotateX;
        stickerItemInfo.blend = infoItemInfo.blend;
        stickerItemInfo.angle = infoItemInfo.angle;
        // The Matrix and the controls, textureCoordinates and offsetLandmark arrays are assigned
        // by reference, so both items share them afterwards.
        stickerItemInfo.canvasMatrix = infoItemInfo.canvasMatrix;
        stickerItemInfo.horizontalFlip = infoItemInfo.horizontalFlip;
        stickerItemInfo.verticalFlip = infoItemInfo.verticalFlip;
        stickerItemInfo.blendType = infoItemInfo.blendType;
        stickerItemInfo.blur = infoItemInfo.blur;
        stickerItemInfo.verts = infoItemInfo.verts.clone();
        stickerItemInfo.matrixValues = infoItemInfo.matrixValues.clone();
        stickerItemInfo.eraser = infoItemInfo.eraser;
        stickerItemInfo.maskFilePath = infoItemInfo.maskFilePath;
        stickerItemInfo.drawMask = infoItemInfo.drawMask;
        stickerItemInfo.controls = infoItemInfo.controls;
        stickerItemInfo.stickerBean = infoItemInfo.stickerBean.instanceCopy();
        stickerItemInfo.textureCoordinates = infoItemInfo.textureCoordinates;
        stickerItemInfo.offsetLandmark = infoItemInfo.offsetLandmark;
    }

    public List<StickerItemInfo> getStickerItemInfos() {
        // New list holding the same item objects.
        return new ArrayList<>(stickerItemInfos);
    }

    public void deleteStickerItemInfo(int id) {
        if (!stickerItemInfos.isEmpty()) {
            for (StickerItemInfo itemInfo : stickerItemInfos) {
                if (itemInfo.id == id) {
                    // The break right after remove ends iteration before the iterator is used
                    // again, which would throw ConcurrentModificationException; only the first
                    // item with this id is removed.
                    stickerItemInfos.remove(itemInfo);
                    break;
                }
            }
        }
    }

    /**
     * A null argument leaves this object unchanged; otherwise both lists are cleared and refilled
     * with copies from info and filePath is taken over, while roundId stays as it was.
     */
    public void updateRoundStickerInfo(RoundStickerInfo info) {
        if (info == null) {
            return;
        }
        this.stickerItemInfos.clear();
        this.stickerBeanList.clear();

        for (StickerItemInfo stickerItemInfo : info.stickerItemInfos) {
            this.stickerItemInfos.add(stickerItemInfo.instanceCopy());
        }

        this.filePath = info.filePath;

        for (StickerBean stickerBean : info.stickerBeanList) {
            this.stickerBeanList.add(stickerBean.instanceCopy());
        }
    }

    @Override
    public RoundStickerInfo instanceCopy() {
        // Same copying as updateRoundStickerInfo, into a new object with the same roundId.
        RoundStickerInfo info = new RoundStickerInfo(roundId);
        for (StickerItemInfo stickerItemInfo : stickerItemInfos) {
            info.stickerItemInfos.add(stickerItemInfo.instanceCopy());
        }

        info.filePath = this.filePath;

        for (StickerBean stickerBean : stickerBeanList) {
            info.stickerBeanList.add(stickerBean.instanceCopy());
        }

        return info;
    }

    /**
     * @describe 贴纸：每个贴纸的参数
     */
    public static class StickerItemInfo extends RoundBaseInfo {

        public int id;
        public Matrix canvasMatrix;
        public float rotateY;
        public float rotateX;
        public float brighten;
        public float contrast;
        public float hue;
        public float colorTemperature;
        public float angle;
        public float blend;

        public boolean horizontalFlip;
        public boolean verticalFlip;
        public int blendType;
        public boolean blur;
        public float[] verts;
        public float[] matrixValues;

        public boolean eraser;
        public String maskFilePath;
        public boolean drawMask;
        public float[] controls;
        public StickerBean stickerBean;
        public float[] textureCoordinates;
        public float[] offsetLandmark;

        public StickerItemInfo() {
            // The no-argument form passes roundId 1.
            super(1);
        }

        public StickerItemInfo(int roundId) {
            super(roundId);
        }

        @Override
        public StickerItemInfo instanceCopy() {
            // roundId and id are both carried over here, unlike updateStickerItem, which leaves
            // the target's id alone.
            StickerItemInfo info = new StickerItemInfo(roundId);
            info.brighten = this.brighten;
            info.contrast = this.contrast;
            info.rotateY = this.rotateY;
            info.rotateX = this.rotateX;
            info.blend = this.blend;
            info.colorTemperature = this.colorTemperature;
            info.hue = this.hue;
            info.angle = this.angle;
            info.id = this.id;
            info.canvasMatrix = this.canvasMatrix;
            info.horizontalFlip = this.horizontalFlip;
            info.verticalFlip = this.verticalFlip;
            info.blendType = this.blendType;
            info.blur = this.blur;
            // clone needs non-null verts and matrixValues, and stickerBean must be non-null for
            // its instanceCopy call.
            info.verts = this.verts.clone();
            info.matrixValues = this.matrixValues.clone();
            info.eraser = this.eraser;
            info.maskFilePath = this.maskFilePath;
            info.drawMask = this.drawMask;
            info.controls = this.controls;
            info.stickerBean = this.stickerBean.instanceCopy();
            info.textureCoordinates = this.textureCoordinates;
            info.offsetLandmark = this.offsetLandmark;
            return info;
        }
    }
}
