package com.calvinia.muscle.editor.view;

import android.util.SparseArray;

import com.xw.repo.BubbleSeekBar;

public final class SeekBarLabelFormatter1 implements BubbleSeekBar.CustomSectionTextArray {
    public static final SeekBarLabelFormatter1 INSTANCE = new SeekBarLabelFormatter1();

    private SeekBarLabelFormatter1() {
    }

    @Override
    public final SparseArray onCustomize(int i, SparseArray sparseArray) {
        VideoExportView.access$8700(i, sparseArray);
        return sparseArray;
    }
}
