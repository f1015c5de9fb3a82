/*
 * Singleton label source for BubbleSeekBar sections that makes section index n show entry n of
 * VideoExportView.RESOLUTIONS.
 */
package com.calvinia.muscle.editor.view;

import android.util.SparseArray;

import com.xw.repo.BubbleSeekBar;

public final class SeekBarLabelFormatter1 implements BubbleSeekBar.CustomSectionTextArray {
    public static final SeekBarLabelFormatter1 INSTANCE = new SeekBarLabelFormatter1();

    private SeekBarLabelFormatter1() {
    }

    @Override
    public final SparseArray onCustomize(int i, SparseArray sparseArray) {
        // Clearing first drops labels left over from earlier calls.
        sparseArray.clear();
        for (int index = 0; index < VideoExportView.RESOLUTIONS.size(); index++) {
            sparseArray.put(index, VideoExportView.RESOLUTIONS.get(index));
        }
        return sparseArray;
    }
}
