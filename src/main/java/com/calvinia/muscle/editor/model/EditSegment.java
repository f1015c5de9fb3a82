/*
 * A span from startTime to endTime that carries one edit info and is identified by an int id from
 * IdGenerator.
 */
package com.calvinia.muscle.editor.model;

/**
 * 单次编辑片段
 */
public class EditSegment<T extends BaseEditInfo> {

    public final int id;

    public long startTime;

    public long endTime;

    public T editInfo;

    public EditSegment() {
        id = IdGenerator.genId();
    }

    public long getDuration() {
        return endTime - startTime;
    }

    /**
     * With keepId the private constructor reuses this id, otherwise a fresh id is generated; the
     * edit info is replaced by its instanceCopy result.
     */
    public EditSegment<T> instanceCopy(boolean keepId) {
        EditSegment<T> imageSegment;
        if (keepId) {
            imageSegment = new EditSegment<>(id);
        } else {
            imageSegment = new EditSegment<>();
        }
        imageSegment.startTime = startTime;
        imageSegment.endTime = endTime;
        imageSegment.editInfo = editInfo == null ? null : (T) editInfo.instanceCopy();
        return imageSegment;
    }

    /**
     * @param time  时间
     * @return  处在这个范围内
     */
    public boolean timeWithin(long time) {
        return startTime <= time && time <= endTime;
    }

    public boolean withinPeriod(long startTime, long endTime) {
        // Overlap test with inclusive ends: [100, 200] against [200, 300] gives true.
        return this.startTime <= endTime && this.endTime >= startTime;
    }

    private EditSegment(int id) {
        this.id = id;
    }
}
