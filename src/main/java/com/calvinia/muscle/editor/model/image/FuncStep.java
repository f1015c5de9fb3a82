/*
 * Records one function's edit step within a round, aimed at one person by index.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.model.EditStep;

/**
 * 某轮次中某个功能的编辑步骤
 */
public class FuncStep extends EditStep {

    public EditRound round;
    public int person;//编辑作用的人的序号

    public FuncStep(int editType, EditRound<? extends RoundBaseInfo> round, int person) {
        super(editType);
        this.round = round;
        this.person = person;
    }

    /**
     * 转换{@link FuncStep#round}的对象
     * @param <T> 想被转之后的对象
     * @return 转换对象
     */
    public <T extends RoundBaseInfo> EditRound<T> castEditRound() {
        // The cast through the raw type is unchecked, so a wrong T fails only later, with a
        // ClassCastException where editInfo is read as T.
        return (EditRound<T>) (EditRound) round;
    }
}
