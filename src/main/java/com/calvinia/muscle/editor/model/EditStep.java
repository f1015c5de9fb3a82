/*
 * Abstract base for edit steps; stores only an integer edit type.
 */
package com.calvinia.muscle.editor.model;

/**
 * 编辑步骤的抽象父类
 */
public abstract class EditStep {

    public int editType;

    @Deprecated
    public EditStep() {
    }

    public EditStep(int editType) {
        this.editType = editType;
    }
}
