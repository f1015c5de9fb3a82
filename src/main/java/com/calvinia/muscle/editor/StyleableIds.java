/*
 * Attribute id arrays for three custom views, each sorted ascending. Unlike int constants, these
 * arrays are shared objects read at run time.
 */
package com.calvinia.muscle.editor;

public final class StyleableIds {
    public static final int[] AdjustSeekBar = {2130772084, 2130772111, 2130772137, 2130772138, 2130772141, 2130772148, 2130772237, 2130772238, 2130772264, 2130772278};
    public static final int[] CustomProgressView = {2130772049, 2130772050, 2130772244, 2130772248, 2130772254, 2130772265, 2130772267};
    public static final int[] RoundConstraintLayout = {2130772255};
}
