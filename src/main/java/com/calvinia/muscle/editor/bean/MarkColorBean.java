/*
 * Holds one colour string, readable directly or through getColor.
 */
package com.calvinia.muscle.editor.bean;

public class MarkColorBean {
    public String color;

    public String getColor() {
        return color;
    }
}
