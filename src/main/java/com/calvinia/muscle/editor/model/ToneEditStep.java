/*
 * Pairs an edit type with its ToneEditInfo. The deprecated constructor leaves the info null.
 */
package com.calvinia.muscle.editor.model;

public class ToneEditStep extends EditStep {

    public ToneEditInfo toneEditInfo;

    @Deprecated
    public ToneEditStep() {
    }

    public ToneEditStep(int editType, ToneEditInfo toneEditInfo) {
        super(editType);
        this.toneEditInfo = toneEditInfo;
    }
}
