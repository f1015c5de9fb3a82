/*
 * Shows a short toast using the shared application context from AppContext.
 */
package app.vip;

import android.os.Looper;
import android.widget.Toast;

import com.prilaren.utils.AppContext;

public class ToastUtil {
    public static void showMessage(String msg) {
        // A thread without a Looper cannot show a toast directly, so the call is moved to the main
        // thread.
        if (Looper.myLooper() == null) {
            MainThreadRunner.runOnMainThread(() -> Toast.makeText(AppContext.context, msg, Toast.LENGTH_SHORT).show());
        } else {
            Toast.makeText(AppContext.context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
