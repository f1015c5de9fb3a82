/*
 * Plays one-shot vibrations through a system Vibrator that is fetched lazily and cached,
 * swallowing any failure.
 */
package com.calvinia.muscle.editor.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.calvinia.muscle.editor.App;

import static android.os.Build.VERSION.SDK_INT;

/**
 * 振动工具函数合集
 */
public class VibrationUtils {
    private static Vibrator vibrator;

    public static void vibrateShort() {
        vibrate(30);
    }


    public static void vibrate(long milliseconds) {
        try {
            if (vibrator == null) {
                vibrator = (Vibrator) App.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Stops any vibration still running before the new one starts.
            vibrator.cancel();
            // API 26 and later use a one-shot VibrationEffect at default amplitude; older versions
            // use the duration-only overload.
            if (SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect oneShot = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
                vibrator.vibrate(oneShot);
            } else {
                vibrator.vibrate(milliseconds);
            }
        } catch (Throwable e) {
            DebugAssert.reportInDebug(e);
        }
    }
}
