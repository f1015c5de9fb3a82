/*
 * Holds a rate-us flag and integer versions for banners and several configs, with defaults of
 * false and 0.
 */
package com.calvinia.muscle.editor.bean;

public class VersionBean {
    public boolean showRateUs;
    public int bannerVersion;
    public int aimuscleConfigVersion;
    public int absConfigVersion;
    public int pectoralsConfigVersion;
    public int beardConfigVersion;
    public int tattooConfigVersion;
}
