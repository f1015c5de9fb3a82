/*
 * Returns true on API level 21 (Lollipop) and above, and false below it.
 */
package com.calvinia.muscle.editor.core;

import android.os.Build;

public class DeviceUtils {

    /**
     * 解码器能否直接按视频原始尺寸配置（旧系统需要按 16 对齐的尺寸逐个尝试）
     */
    public static boolean canConfigureDirectly() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
