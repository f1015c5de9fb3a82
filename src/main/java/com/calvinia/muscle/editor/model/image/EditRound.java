/*
 * Pairs a round id with that round's edit data.
 */
package com.calvinia.muscle.editor.model.image;

/**
 * 表示一轮编辑
 */
public class EditRound<T extends RoundBaseInfo> {
    public int id; // 每轮编辑的序号
    public T editInfo;

    @Deprecated
    public EditRound() {
    }

    public EditRound(int id) {
        this.id = id;
    }

    public EditRound<T> instanceCopy() {
        EditRound<T> copy = new EditRound<>(id);
        // editInfo must be set before copying. The result is cast to T unchecked.
        copy.editInfo = (T) editInfo.instanceCopy();
        return copy;
    }
}
