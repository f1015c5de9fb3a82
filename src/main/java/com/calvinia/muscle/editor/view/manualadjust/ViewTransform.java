/*
 * Mutable scale and translation state starting at scale 1 with no offset; multiplyScale and
 * translate accumulate onto the current values, while setScale overwrites the scale.
 */
package com.calvinia.muscle.editor.view.manualadjust;

public class ViewTransform {

    private float scale;
    private float translateX;
    private float translateY;

    public ViewTransform() {
        this(1, 0, 0);
    }

    public void multiplyScale(float multiplier) {
        // Compounds: multiplying by 2 then 0.5 restores the original scale, while 0 pins it at 0
        // for every later multiply.
        scale *= multiplier;
    }

    public void translate(float deltaX, float deltaY) {
        translateX += deltaX;
        translateY += deltaY;
    }

    public float getScale() {
        return scale;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public ViewTransform(float scale, float translateX, float translateY) {
        this.scale = scale;
        this.translateX = translateX;
        this.translateY = translateY;
    }

}
