/*
 * One undo/redo step in round mode: the step id goes to EditStep, together with the edited round
 * and a RoundImage that records only the snapshot image's file path and size, not a bitmap.
 * castEditRound lets callers read the round with the info type they expect.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.model.EditStep;

/**
 * @describe 分轮次后，编辑的步骤：分轮次后：编辑轮次+每轮次情况快照
 */
public class RoundStep extends EditStep {

    public EditRound round;//编辑轮次
    public RoundImage roundImage;//轮次快照

    /**
     * @describe 请使用{@link #RoundStep(int, EditRound, RoundImage)}
     */
    @Deprecated
    public RoundStep() {
    }

    public RoundStep(int stepId, EditRound<? extends RoundBaseInfo> round, RoundImage roundImage) {
        super(stepId);
        this.round = round;
        this.roundImage = roundImage;
    }

    /**
     * @describe 分轮次：每个轮次快照不保存bitmap，只保存生成快照的图片路径
     */
    public static class RoundImage {

        public String path;
        public int width;
        public int height;//宽高

        @Deprecated
        public RoundImage() {
        }

        public RoundImage(String path, int width, int height) {
            this.path = path;
            this.width = width;
            this.height = height;
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends RoundBaseInfo> EditRound<T> castEditRound() {
        // Unchecked cast: generics are erased, so a wrong T is not caught here but later, as a
        // ClassCastException where an element is used as T.
        return (EditRound<T>) round;
    }

}
