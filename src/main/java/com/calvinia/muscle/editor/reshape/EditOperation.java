/*
 * Lists the edit operations and groups them for callers with static predicates. Each constant
 * carries a mutable strength. Enum constants are single shared instances, so setStrength on a
 * constant changes the value every user of that constant sees.
 */
package com.calvinia.muscle.editor.reshape;

public enum EditOperation {
    RESHAPE, REFINE,
    RESIZE,
    RESTORE,
    FREEZE,
    ERASE,
    FILL,
    CLEAR;

    private float strength;

    public float getStrength() {
        return strength;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public static boolean isDeformation(EditOperation op) {
        // Deformation includes RESIZE, while isShaping below does not; RESHAPE, REFINE and RESTORE
        // belong to both groups.
        return op == RESHAPE || op == REFINE || op == RESIZE || op == RESTORE;
    }

    public static boolean isClear(EditOperation op) {
        return op == CLEAR;
    }

    public static boolean isFill(EditOperation op) {
        return op == FILL;
    }

    public static boolean isFreeze(EditOperation op) {
        return op == FREEZE;
    }

    public static boolean isResize(EditOperation op) {
        return op == RESIZE;
    }

    public static boolean isShaping(EditOperation op) {
        return op == RESHAPE || op == REFINE || op == RESTORE;
    }
}
