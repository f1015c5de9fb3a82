/*
 * Holds a process-wide listener and enabled flag in one shared instance; the holder class is
 * loaded on the first getInstance call, which gives thread-safe creation without locking.
 */
package app.vip;

import android.content.Context;

public class ResultNotifier {
    private static class SingletonHolder {
        private static final ResultNotifier instance = new ResultNotifier();
    }
    public static ResultNotifier getInstance() {
        return ResultNotifier.SingletonHolder.instance;
    }

    public Listener listener;
    public boolean enabled = false;

    public interface Listener {
        void onResult(Context context, int version);
    }
}
