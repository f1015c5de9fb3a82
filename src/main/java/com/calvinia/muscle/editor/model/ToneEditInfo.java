/*
 * Maps integer keys to float progress values for one target. instanceCopy gives the copy its own
 * map holding the same entries.
 */
package com.calvinia.muscle.editor.model;

import android.util.ArrayMap;

import java.util.Map;

public class ToneEditInfo extends BaseEditInfo {

    public final Map<Integer, Float> toneProgress = new ArrayMap<>();

    @Override
    public ToneEditInfo instanceCopy() {
        ToneEditInfo copy = new ToneEditInfo();
        copy.targetIndex = targetIndex;
        copy.toneProgress.putAll(toneProgress);
        return copy;
    }
}
