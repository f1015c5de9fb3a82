/*
 * Skin-tone settings for one round: a color string, an intensity that starts at 1.0 and a
 * viewerColor flag. invalid, isEmpty, isWhiten and isBlacken classify the current color, and
 * updateInfo and instanceCopy move the three values between objects.
 */
package com.calvinia.muscle.editor.model.image;

import android.text.TextUtils;

/**
 * @describe 肤色信息
 */
public class RoundSkinInfo extends RoundBaseInfo {

    public String colorString;//颜色
    public float intensity = 1.0f;//强度
    public boolean viewerColor;

    /**
     * @describe 请使用{@link #RoundSkinInfo(int)}
     */
    @Deprecated
    public RoundSkinInfo() {
    }

    public RoundSkinInfo(int roundId) {
        super(roundId);
    }

    @Override
    public RoundSkinInfo instanceCopy() {
        RoundSkinInfo info = new RoundSkinInfo(roundId);
        info.colorString = this.colorString;
        info.intensity = this.intensity;
        info.viewerColor = viewerColor;
        return info;
    }

    /**
     * @return 是否无效的肤色信息
     */
    public boolean invalid() {
        if (TextUtils.isEmpty(colorString)) {
            return true;
        }
        // Also invalid when intensity is within 0.00001 of zero: 0.000005 counts as off, 0.0001
        // does not.
        return Math.abs(intensity - 0f) < 0.00001f;
    }

    /**
     * @return 是否在应用变白
     */
    public boolean isWhiten() {
        // Exact, case-sensitive string match, so a lowercase form of the same value returns false;
        // isBlacken works the same way.
        return "#FFFFFF".equals(colorString);
    }

    /**
     * @return 是否在应用变黑
     */
    public boolean isBlacken() {
        return "#B37B64".equals(colorString);
    }

    /**
     * 没应用肤色名称为空
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(colorString);
    }

    /**
     * Copies only the three skin values; this object's roundId stays as it was.
     */
    public void updateInfo(RoundSkinInfo info) {
        colorString = info.colorString;
        intensity = info.intensity;
        viewerColor = info.viewerColor;
    }
}
