package app.vip;

import android.os.Looper;
import android.widget.Toast;

import com.prilaren.utils.ContextHolder;

public class ToastUtil {
    public static void showMessage(String msg) {
        if (Looper.myLooper() == null) {
            MainThreadRunner.runOnMainThread(() -> Toast.makeText(ContextHolder.appContext, msg, Toast.LENGTH_SHORT).show());
        } else {
            Toast.makeText(ContextHolder.appContext, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
