/*
 * Integer codes that identify each editing operation, grouped as constants inside an annotation
 * type. SOURCE retention drops the annotation at compile time, so it only marks int fields or
 * parameters for tools, and the constants compile as ordinary int values.
 */
package com.calvinia.muscle.editor.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 具体操作的标识
 */
@Retention(RetentionPolicy.SOURCE)
public @interface FuncType {
    /**
     * Values run from 1 to 46 with no gaps or repeats, so the next operation would take 47.
     */
    int FACE = 1;
    int BEAUTY = 2;
    int WAIST = 3;
    int STRETCH = 4;
    int LEGS_SLIM = 5;
    int FILTER = 6;
    int TONE = 7;
    int SHRINK = 8;

    int RESHAPE = 9;
    int STEREO = 10;
    int PATCH = 11;

    int CHEST = 12;
    int HIP = 13;
    int NECK = 14;

    int MATT = 15;
    int HIGHLIGHT = 16;
    int TEETH = 17;
    int SMOOTH = 18;
    int WRINKLE = 19;

    int ACNE = 20;
    int EYES = 21;
    int EVEN = 22;
    int BELLY = 23;
    int EFFECT = 24;

    int REMOVE = 25;
    int FIGURE = 26;
    int TATTOO = 27;

    int SKIN = 28;
    int CUTOUT = 29;
    int BLUR = 30;
    int CROP = 31;
    int BANGS = 32;

    int TEXTURE = 33;
    int MAKEUP = 34;
    int DETAIL = 35;
    int LEGS_STRAIGHT = 36;
    int FREE_STRETCH = 37;
    int ARMS = 38;
    int RELIGHT = 39;
    int BEAUTY_BODY = 40;
    int SLIM_FACE = 41;
    int EXPRESSION = 42;
    int CARTOON = 43;
    int ABS = 44;//腹肌
    int PECTORALS = 45;//胸肌
    int BEARD = 46;
}
