/*
 * Shows short text messages through one reused Toast, posting the work through MainThreadRunner so
 * that callers may use any thread.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

import app.vip.MainThreadRunner;

public class ToastHelper {
    private static Toast toast;

    public static Toast createToast(Context context) {
        return Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public static void show(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(final Context context, final CharSequence text, final int duration) {
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The toast is created once, with the first caller's context, and reused
                    // afterwards, so each call resets the text and duration of that same toast and
                    // shows it again.
                    if (toast == null) {
                        toast = createToast(context);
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
