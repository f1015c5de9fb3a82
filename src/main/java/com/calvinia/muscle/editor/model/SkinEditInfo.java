/*
 * Holds a skin color edit as a color string, an intensity that defaults to 1 and a viewerColor
 * flag.
 */
package com.calvinia.muscle.editor.model;

import android.text.TextUtils;

public class SkinEditInfo extends BaseEditInfo {

    public boolean viewerColor;

    public String colorString;
    public float intensity = 1.f;


    /**
     * Copies the three skin values but keeps this object's own targetIndex, unlike instanceCopy.
     */
    public void changeIntensity(SkinEditInfo editInfo) {
        colorString = editInfo.colorString;
        intensity = editInfo.intensity;
        viewerColor = editInfo.viewerColor;
    }

    /**
     * Treated as invalid when no color is set or the intensity is within 1e-5 of zero.
     */
    public boolean invalid() {
        if (TextUtils.isEmpty(colorString)) {
            return true;
        }
        return Math.abs(intensity - 0) < 1e-5f;
    }

    public boolean isBlacken() {
        return "#B37B64".equals(colorString);
    }

    public boolean isWhiten() {
        return "#FFFFFF".equals(colorString);
    }

    @Override
    public SkinEditInfo instanceCopy() {
        SkinEditInfo editInfo = new SkinEditInfo();
        editInfo.targetIndex = targetIndex;
        editInfo.colorString = colorString;
        editInfo.intensity = intensity;
        editInfo.viewerColor = viewerColor;
        return editInfo;
    }
}
