/*
 * Neck edit data with three intensity values; adjusted reports whether any of them is nonzero, and
 * changeIntensity and instanceCopy clone the array so copies never share it with their source.
 */
package com.calvinia.muscle.editor.model;

public class NecksEditInfo extends BaseEditInfo {

    public float[] intensity = new float[3];

    public NecksEditInfo() {
        this(1);
    }

    /**
     * count is unused; the array size comes from the field initializer or from a cloned source.
     */
    public NecksEditInfo(int count) {
    }

    public boolean adjusted() {
        for (float it : intensity) {
            if (it != 0) {
                return true;
            }
        }
        return false;
    }

    public void changeIntensity(NecksEditInfo necksEditInfo) {
        intensity = necksEditInfo.intensity.clone();
    }

    @Override
    public NecksEditInfo instanceCopy() {
        NecksEditInfo necksEditInfo = new NecksEditInfo();
        necksEditInfo.targetIndex = this.targetIndex;
        necksEditInfo.intensity = this.intensity.clone();
        return necksEditInfo;
    }
}
