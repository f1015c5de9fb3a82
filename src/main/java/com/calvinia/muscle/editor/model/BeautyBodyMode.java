/*
 * Int constants for the body-shape modes; NONE (0) disables reshaping.
 */
package com.calvinia.muscle.editor.model;

public @interface BeautyBodyMode {
    int NONE = 0;
    int NATURE = 1;
    int PEAR = 2;
    int BANANA = 3;
    int TOP = 4;
}
