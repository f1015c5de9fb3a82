/*
 * Holds a fixed pair of integer identifiers exposed as a public array, read by index.
 */
package com.calvinia.muscle.editor.agreement;

public class ToolbarIconIds {

    public static final int[] iconIds = {
            2131166321,
            2131166322
    };
}
