/*
 * Singleton label source for BubbleSeekBar sections that makes section index n show entry n of
 * VideoExportView.FRAME_RATES as text.
 */
package com.calvinia.muscle.editor.view;

import android.util.SparseArray;

import com.xw.repo.BubbleSeekBar;

public final class SeekBarLabelFormatter2 implements BubbleSeekBar.CustomSectionTextArray {
    public static final SeekBarLabelFormatter2 INSTANCE = new SeekBarLabelFormatter2();

    private SeekBarLabelFormatter2() {
    }

    @Override
    public final SparseArray onCustomize(int i, SparseArray sparseArray) {
        // Clearing first drops labels left over from earlier calls.
        sparseArray.clear();
        for (int index = 0; index < VideoExportView.FRAME_RATES.size(); index++) {
            sparseArray.put(index, String.valueOf(VideoExportView.FRAME_RATES.get(index)));
        }
        return sparseArray;
    }
}
