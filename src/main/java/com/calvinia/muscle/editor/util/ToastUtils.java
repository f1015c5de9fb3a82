/*
 * Shows toasts from any thread by posting to the UI thread through ThreadUtils. One shared Toast
 * is reused, so a new message replaces the text of the last one instead of queuing a second toast.
 * The shared instance is created lazily and is touched only inside the posted runnables.
 */
package com.calvinia.muscle.editor.util;

import android.content.Context;
import android.widget.Toast;

import com.calvinia.muscle.editor.App;


public class ToastUtils {

    /**
     * Read once when the class loads, so App.appContext must be set before ToastUtils is first
     * used.
     */
    private static final Context appContext = App.appContext;

    private static Toast toast;

    public static Toast createToast() {
        return Toast.makeText(appContext, "", Toast.LENGTH_SHORT);
    }

    public static void showShortResToast(int resId) {
        showResToast(resId, Toast.LENGTH_SHORT);
    }

    public static void showResToast(int resId, int duration) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any Throwable, such as an unknown resource id, is printed and dropped, so the
                // caller never sees it.
                try {
                    if (toast == null) {
                        toast = createToast();
                    }
                    toast.setDuration(duration);
                    toast.setText(resId);
                    toast.show();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void showShortToast(CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void showToast(final CharSequence text, final int duration) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (toast == null) {
                        toast = createToast();
                    }
                    toast.setDuration(duration);
                    toast.setText(text);
                    toast.show();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
