/*
 * Sets up debug-only crash and hang reporting. When init gets true, it registers a proxy with a
 * capturer library found by reflection, and calls on that proxy carrying a Throwable go to
 * CrashRecorder. It also starts a watchdog thread that detects a stalled main thread and reports
 * that thread's stack. A lifecycle callback keeps the last resumed activity's name in a shared
 * volatile field, which the watchdog attaches to each hang report.
 */
package app.crash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CrashDebugger {
    /**
     * Written on the main thread in onActivityResumed and read by the watchdog thread; volatile
     * makes the latest name visible there. It stays null until the first resume.
     */
    private static volatile String currentActivity;

    // Watchdog: posts a tick to the main thread every 5 s; an unchanged counter means the main thread is blocked.
    private static void startAnrMonitor(Application application){
        new  Thread(new Runnable() {
            private volatile int tickCount = 0;
            // Holds the tick value at the last report, so one stall yields one report; starting at
            // -1 lets the first stall be reported even at tick 0.
            private volatile int lastAnrTick = -1;

            @SuppressLint("HandlerLeak")
            private Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    tickCount++;
                }
            };

            @Override
            public void run() {
                while (true) {
                    int currentTick = tickCount;
                    handler.sendMessage(Message.obtain());

                    // An interrupt is caught and the loop goes on, so interrupting this thread
                    // does not stop it.
                    try {
                        Thread.currentThread().sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (tickCount == currentTick) {
                        // Example: a snapshot of 7 with the count still 7 after 5 s reports and
                        // sets lastAnrTick to 7. While the stall lasts, later passes see 7 again
                        // and stay silent; only after a tick is handled and a new stall begins is
                        // another report sent.
                        if (tickCount != lastAnrTick) {
                            Log.e("CrashDebugger", "run: ANR happened");
                            lastAnrTick = tickCount;

                            Thread mainThread = Looper.getMainLooper().getThread();
                            try {
                                CrashRecorder.getInstance().reportAnr(currentActivity,mainThread.getStackTrace());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }).start();
        // Only the resumed callback does work; it points currentActivity at the last activity to
        // come to the front.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity.getClass().getCanonicalName();

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * Every call on the proxy lands here; only a Throwable in the first argument is acted on.
     * reportCrash only queues work, so the 500 ms sleep holds the calling thread while the
     * recorder's worker can record and save the entry.
     */
    private static class CrashCollectorHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (args == null || args.length == 0) {
                Log.e("CrashDebugger", "invoke: args is null");
                return null;
            }
            if (args[0] instanceof Throwable) {
                Throwable throwable = (Throwable) args[0];
                CrashRecorder.getInstance().reportCrash(throwable,null);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    // Registers a proxy CrashCollector with the capturer library, looked up by reflection.
    private static void installCapturer() {
        try {
            {
                CrashCollectorHandler handler = new CrashCollectorHandler();
                // If the capturer classes are absent, the exception is caught below, nothing is
                // installed, and init still starts the watchdog.
                Class<?> crashCollectorClass = Class.forName("com.prilaren.capturer.CrashCollector");
                Object proxy = Proxy.newProxyInstance(crashCollectorClass.getClassLoader(), new Class[]{crashCollectorClass}, handler);

                Class<?> capturerClass = Class.forName("com.prilaren.capturer.Capturer");
                Method methodCapturerInit = capturerClass.getDeclaredMethod("init", crashCollectorClass);
                // The Class object is passed as receiver, which Method.invoke ignores only for a
                // static init; an instance method would throw here and be caught.
                methodCapturerInit.invoke(capturerClass, proxy);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Does nothing unless isDebug is true, and installs the capturer before starting the watchdog.
     */
    public static void init(boolean isDebug, Application application) {

        if (!isDebug) {
            return;
        }
        installCapturer();
        startAnrMonitor(application);
    }
}
