package com.calvinia.muscle.editor.view;

import android.util.SparseArray;

import com.xw.repo.BubbleSeekBar;

public final class SeekBarLabelFormatter2 implements BubbleSeekBar.CustomSectionTextArray {
    public static final SeekBarLabelFormatter2 INSTANCE = new SeekBarLabelFormatter2();

    private SeekBarLabelFormatter2() {
    }

    @Override
    public final SparseArray onCustomize(int i, SparseArray sparseArray) {
        VideoExportView.access$8800(i, sparseArray);
        return sparseArray;
    }
}
