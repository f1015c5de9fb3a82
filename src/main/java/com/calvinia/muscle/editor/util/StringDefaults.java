/*
 * Returns value unless it is null, in which case defaultValue; empty strings pass through
 * unchanged.
 */
package com.calvinia.muscle.editor.util;

public class StringDefaults {

    public static String orDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

}
