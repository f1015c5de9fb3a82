/*
 * Pairs a kind code with a color string; each is-method compares type against one of the five
 * constants, so a bean matches at most one and a type outside 0 to 4 makes all five return false.
 */
package com.calvinia.muscle.editor.bean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SkinColorBean {
    public static final int COLOR = 0;
    public static final int NONE = 1;
    public static final int COLOR_PICKER = 2;
    public static final int COLOR_PALETTE = 3;
    public static final int VIEWER_COLOR = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkinColorType {
    }

    /**
     * The constructor stores any int as given; nothing limits it to the declared constants.
     */
    public int type;
    public String color;

    public SkinColorBean(int type, String color) {
        this.type = type;
        this.color = color;
    }

    public boolean isColor(){
        return type == COLOR;
    }

    public boolean isNone(){
        return type == NONE;
    }

    public boolean isColorPalette(){
        return type == COLOR_PALETTE;
    }

    public boolean isColorPicker(){
        return type == COLOR_PICKER;
    }

    public boolean isViewerColor(){
        return type == VIEWER_COLOR;
    }
}
