package com.calvinia.muscle.editor.model.record;

public abstract class BaseEditRecord {
    public int version;
    public String cover; // cover of this edit action
    public long createTime; // time stamp of this edit action

    public BaseEditRecord() {
    }

    public BaseEditRecord(int version, String cover, long createTime) {
        this.version = version;
        this.cover = cover;
        this.createTime = createTime;
    }

    /**
     * Compares edit values only. No subclass shown here compares version, cover or createTime.
     */
    public abstract boolean same(BaseEditRecord record);
}
