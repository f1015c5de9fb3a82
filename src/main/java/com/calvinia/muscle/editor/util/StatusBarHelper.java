/*
 * Adjusts an Activity's status bar through the window colour and the decor view's system UI flags.
 * On API 23 and above, setLightStatusBar paints the bar white and sets only the light-status flag;
 * because setSystemUiVisibility overwrites the whole flag set, this clears any layout flags set
 * earlier by resetStatusBar. Below API 23, setLightStatusBar does nothing.
 */
package com.calvinia.muscle.editor.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

public class StatusBarHelper {

    /**
     * 将状态栏颜色设为亮色（白色），并且文字颜色设为深色（适配 Android 6.0+）
     *
     * @param activity 需要设置状态栏的 Activity
     */
    public static void setLightStatusBar(Activity activity) {
        // Android 6.0 开始支持设置状态栏文字颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 设置状态栏为亮色（白色）
            activity.getWindow().setStatusBarColor(Color.WHITE);

            // 设置状态栏文字颜色为深色
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );
        }
    }

    /**
     * 状态栏背景透明，布局延伸到状态栏下方（Android 6.0+ 文字颜色为深色）
     *
     * @param activity 需要设置状态栏的 Activity
     */
    public static void resetStatusBar(Activity activity){
        int uiOptions;

        // The light-status-bar flag exists only from API 23, so older versions get just the two
        // layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets content draw under the status bar
            // while keeping the reported insets steady when the bars show or hide.
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;  // 设置浅色状态栏
        } else {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);  // 设置状态栏背景为透明
    }
}
