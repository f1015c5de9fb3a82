/*
 * Records one edit step for a menu and person, together with its segment list, and answers id
 * queries over those segments.
 */
package com.calvinia.muscle.editor.model;

import java.util.List;

public class SegmentStep<T extends BaseEditInfo> extends EditStep {

    public int person;
    public int menuId;
    public List<EditSegment<T>> segments;

    @Deprecated
    public SegmentStep() {
    }

    public SegmentStep(int id, int menuId, List<EditSegment<T>> segments, int person) {
        super(id);
        this.segments = segments;
        this.person = person;
        this.menuId = menuId;
    }

    /**
     * Returns the largest segment id, or -1 when segments is null or empty. Ids below -1 never
     * replace the starting value.
     */
    public int getMaxSegmentId() {
        if (segments == null) {
            return -1;
        }
        int tmpId = -1;
        for (EditSegment<T> segment : segments) {
            if (segment.id > tmpId) {
                tmpId = segment.id;
            }
        }
        return tmpId;
    }

    /**
     * A linear scan that returns false when segments is null, as it is after the no-argument
     * constructor.
     */
    public boolean isExistId(int segId) {
        if (segments == null) {
            return false;
        }
        for (EditSegment<T> segment : segments) {
            if (segment.id == segId) {
                return true;
            }
        }
        return false;
    }

}
