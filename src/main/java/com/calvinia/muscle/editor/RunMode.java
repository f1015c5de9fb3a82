/*
 * Run-mode constants; MODE_CURRENT set to MODE_ON makes App.isDebugBuild false.
 */
package com.calvinia.muscle.editor;

final public class RunMode {

    public static final Integer MODE_OFF = 0;
    public static final Integer MODE_ON = 1;

    public static final Integer MODE_CURRENT = MODE_ON;
}
