/*
 * Integer codes 1 to 7 for the kind of recognition a feature needs; 0 is not one of the codes.
 */
package com.calvinia.muscle.editor.bean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LandmarkType {
    public static final int NONE = 1; // 不需要识别
    public static final int FACE = 2; // face识别
    public static final int BODY = 3; // body识别
    public static final int SEGMENTATION = 4; // 基本分割识别
    public static final int COMPOUND_BS = 5;
    public static final int COMPOUND_FS = 6;
    public static final int HAIR = 7; // hair

    /**
     * Source retention means this marker is dropped at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Values {

    }
}
