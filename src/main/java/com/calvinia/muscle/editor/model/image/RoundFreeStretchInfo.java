/*
 * Holds one round's free-stretch records as a list of ItemInfo. Each item has an id, an
 * EditMatrix, a stretch direction, bounds, a scale, manual and automatic protection circles, and
 * automatic protected point outlines. New item ids come from the static counter itemIdGen, which
 * all instances share. Protection data is read and written under the item's lock, and PointF
 * values are copied in both directions, except through the deprecated getters and setters, which
 * hand out or adopt the lists themselves. instanceCopy and updateItemInfos duplicate items, while
 * addItemInfo stores the passed object.
 */
package com.calvinia.muscle.editor.model.image;

import android.graphics.PointF;

import com.calvinia.muscle.editor.bezier.PointMath;

import java.util.ArrayList;
import java.util.List;

public class RoundFreeStretchInfo extends RoundBaseInfo {

    public static class ItemInfo {
        public int id;
        public EditMatrix matrix;
        /**
         * 是否是纵向拉伸 否则横向拉伸
         */
        public boolean isVertical;
        public float left;
        public float right;
        public float top;
        public float bottom;
        public float scale;

        // Manual
        private List<Float> manualRadii = new ArrayList<>(3);
        private List<PointF> manualCenters = new ArrayList<>(3);
        // Auto
        private List<Float> autoRadii = new ArrayList<>(3);
        private List<PointF> autoCenters = new ArrayList<>(3);
        /**
         * One list of points per protected outline; every read and write copies each PointF.
         */
        private List<List<PointF>> protectedPoints = new ArrayList<>();

        public float adjustWidth;
        public float adjustHeight;
        public float showLeft;
        public float showRight;
        public float showTop;
        public float showBottom;

        @Deprecated
        public ItemInfo() {
        }

        /**
         * Keeps the given id instead of drawing a new one from itemIdGen, and copies the matrix
         * through EditMatrix's constructor; used by instanceCopy.
         */
        private ItemInfo(int id, EditMatrix matrix) {
            this.id = id;
            this.matrix = new EditMatrix(matrix);
        }

        /**
         * itemIdGen is incremented before use, so starting from the default 0 the first two items
         * get ids 1 and 2; the matrix is built with that same id and matrixId.
         */
        public ItemInfo(int matrixId) {
            this.id = ++itemIdGen;
            this.matrix = new EditMatrix(itemIdGen, matrixId);
        }

        /**
         * An item counts as adjusted when PointMath.notEqual reports scale as different from 0.
         */
        public boolean adjusted() {
            return PointMath.notEqual(scale, 0f);
        }


        /**
         * The parameters receive the manual radii and copies of the manual centers; the caller's
         * lists are appended to, not cleared.
         */
        public synchronized void getManualProtect(List<Float> autoRadii, List<PointF> autoCenters) {
            autoRadii.addAll(this.manualRadii);
            for (PointF center : this.manualCenters) {
                autoCenters.add(new PointF(center.x, center.y));
            }
        }

        public synchronized int getManualProtectCount() {
            return manualRadii.size();
        }

        /**
         * Automatic protection counts as on whenever at least one automatic radius is stored.
         */
        public synchronized boolean autoOn() {
            return !autoRadii.isEmpty();
        }

        public synchronized void clearAutoProtect() {
            autoRadii.clear();
            autoCenters.clear();
            protectedPoints.clear();
        }

        /**
         * Appends copies of the stored automatic data to the caller's lists, including a new list
         * of new points for each protected outline.
         */
        public synchronized void getAutoProtect(List<Float> autoRadii,
                                                List<PointF> autoCenters,
                                                List<List<PointF>> protectedPoints) {
            autoRadii.addAll(this.autoRadii);
            for (PointF center : this.autoCenters) {
                autoCenters.add(new PointF(center.x, center.y));
            }
            for (List<PointF> info : this.protectedPoints) {
                List<PointF> protectedPoint = new ArrayList<>();
                for (PointF protectedPointF : info) {
                    protectedPoint.add(new PointF(protectedPointF.x, protectedPointF.y));
                }
                protectedPoints.add(protectedPoint);
            }
        }

        /**
         * Replaces both manual lists; the radii are immutable Floats, so addAll is enough for
         * them, while each center is copied.
         */
        public synchronized void updateManualCircles(List<PointF> centers, List<Float> radii) {
            this.manualRadii.clear();
            this.manualRadii.addAll(radii);
            this.manualCenters.clear();
            for (PointF center : centers) {
                this.manualCenters.add(new PointF(center.x, center.y));
            }
        }


        /**
         * Clears all three automatic lists before copying, so passing empty lists turns autoOn
         * off.
         */
        public synchronized void updateAutoProtect(List<Float> autoRadii,
                                                   List<PointF> autoCenters,
                                                   List<List<PointF>> protectedPoints) {
            this.autoRadii.clear();
            this.autoCenters.clear();
            this.protectedPoints.clear();
            this.autoRadii.addAll(autoRadii);
            for (PointF center : autoCenters) {
                this.autoCenters.add(new PointF(center.x, center.y));
            }
            for (List<PointF> protectedPoint : protectedPoints) {
                List<PointF> pointFS = new ArrayList<>();
                for (PointF pointF : protectedPoint) {
                    pointFS.add(new PointF(pointF.x, pointF.y));
                }
                this.protectedPoints.add(pointFS);
            }
        }

        @Deprecated
        public synchronized List<Float> getManualRadii() {
            return manualRadii;
        }

        @Deprecated
        public synchronized void setManualRadii(List<Float> manualRadii) {
            this.manualRadii = manualRadii;
        }

        @Deprecated
        public synchronized List<PointF> getManualCenters() {
            return manualCenters;
        }

        @Deprecated
        public synchronized void setManualCenters(List<PointF> manualCenters) {
            this.manualCenters = manualCenters;
        }

        @Deprecated
        public synchronized List<Float> getAutoRadii() {
            return autoRadii;
        }

        @Deprecated
        public synchronized void setAutoRadii(List<Float> autoRadii) {
            this.autoRadii = autoRadii;
        }

        @Deprecated
        public synchronized List<PointF> getAutoCenters() {
            return autoCenters;
        }

        @Deprecated
        public synchronized void setAutoCenters(List<PointF> autoCenters) {
            this.autoCenters = autoCenters;
        }

        @Deprecated
        public synchronized List<List<PointF>> getProtectedPoints() {
            return protectedPoints;
        }

        @Deprecated
        public synchronized void setProtectedPoints(List<List<PointF>> protectedPoints) {
            this.protectedPoints = protectedPoints;
        }

        /**
         * Runs under the item's lock and keeps the same id; the matrix, the points and the outline
         * lists are all copied, so the copy shares no mutable state with this item.
         */
        public synchronized ItemInfo instanceCopy() {
            ItemInfo copy = new ItemInfo(id, matrix);
            copy.isVertical = isVertical;
            copy.left = left;
            copy.right = right;
            copy.top = top;
            copy.bottom = bottom;
            copy.scale = scale;

            copy.manualRadii.addAll(manualRadii);
            for (PointF center : manualCenters) {
                copy.manualCenters.add(new PointF(center.x, center.y));
            }
            copy.autoRadii.addAll(autoRadii);
            for (PointF autoCenter : autoCenters) {
                copy.autoCenters.add(new PointF(autoCenter.x, autoCenter.y));
            }

            for (List<PointF> info : protectedPoints) {
                List<PointF> pointFList = new ArrayList<>();
                for (PointF pointF : info) {
                    pointFList.add(new PointF(pointF.x, pointF.y));
                }
                copy.protectedPoints.add(pointFList);
            }

            copy.adjustWidth = adjustWidth;
            copy.adjustHeight = adjustHeight;
            copy.showLeft = showLeft;
            copy.showRight = showRight;
            copy.showTop = showTop;
            copy.showBottom = showBottom;
            return copy;
        }

    }

    /**
     * Shared by every ItemInfo created through ItemInfo(int); it is pre-incremented, so ids start
     * at 1 from the default 0.
     */
    public static int itemIdGen;

    public List<ItemInfo> itemInfos = new ArrayList<>(10);

    @Deprecated
    public RoundFreeStretchInfo() {
    }

    public RoundFreeStretchInfo(int roundId) {
        super(roundId);
    }

    public void addItemInfo(ItemInfo itemInfo) {
        itemInfos.add(itemInfo);
    }

    /**
     * Ids come back in the same order as itemInfos.
     */
    public List<Integer> getItemInfoIds() {
        List<Integer> ids = new ArrayList<>(itemInfos.size());
        for (ItemInfo info : itemInfos) {
            ids.add(info.id);
        }
        return ids;
    }

    /**
     * Returns each item's own EditMatrix object, not a copy.
     */
    public List<EditMatrix> getItemInfoMatrices() {
        List<EditMatrix> matrices = new ArrayList<>(itemInfos.size());
        for (ItemInfo itemInfo : itemInfos) {
            matrices.add(itemInfo.matrix);
        }
        return matrices;
    }

    /**
     * Returns the most recently added item, or null when the list is empty.
     */
    public ItemInfo findLastItemInfo() {
        return itemInfos.isEmpty() ? null : itemInfos.get(itemInfos.size() - 1);
    }

    public List<ItemInfo> getItemInfos() {
        // itemInfos is a non-final public field, so a null check guards it; a new list is returned
        // in every case.
        return itemInfos == null ? new ArrayList<>() : new ArrayList<>(itemInfos);
    }

    /**
     * A null argument is ignored; otherwise the list is replaced by copies of the given items.
     */
    public void updateItemInfos(List<ItemInfo> itemInfos) {
        if (itemInfos == null) {
            return;
        }
        this.itemInfos.clear();
        for (ItemInfo itemInfo : itemInfos) {
            this.itemInfos.add(itemInfo.instanceCopy());
        }
    }

    @Override
    public RoundFreeStretchInfo instanceCopy() {
        RoundFreeStretchInfo roundLongLegsInfo = new RoundFreeStretchInfo(roundId);
        for (ItemInfo itemInfo : itemInfos) {
            roundLongLegsInfo.addItemInfo(itemInfo.instanceCopy());
        }
        return roundLongLegsInfo;
    }
}
