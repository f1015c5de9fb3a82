/*
 * Dispatches work to the main looper or to one shared cached thread pool. Most public methods are
 * aliases: the background names reach runBackground, run and the runUi/runOnMain names reach
 * runOnUiThread, and the delayed names reach runOnUiThreadDelayed. post is the exception and
 * always queues.
 */
package com.calvinia.muscle.editor.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * A cached pool creates threads as needed and reuses idle ones with no upper bound; nothing
     * here shuts it down.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runBackground(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /**
     * Runs inline when already on the main thread, so the task can finish before this returns;
     * otherwise the task is queued.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMs) {
        // The task always runs later on the main looper, never inline, even when the caller is on
        // the main thread.
        MAIN_HANDLER.postDelayed(runnable, delayMs);
    }

    /**
     * Unlike runOnUiThread, this always queues, even on the main thread, so the task runs after
     * the current message.
     */
    public static void post(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    public static void execute(Runnable runnable) { runBackground(runnable); }

    public static void runInBackground(Runnable runnable) { runBackground(runnable); }

    public static void runOnBackground(Runnable runnable) { runBackground(runnable); }

    public static void runOnWorker(Runnable runnable) { runBackground(runnable); }

    public static void run(Runnable runnable) { runOnUiThread(runnable); }

    public static void runUi(Runnable runnable) { runOnUiThread(runnable); }

    public static void runOnUi(Runnable runnable) { runOnUiThread(runnable); }

    public static void runOnMain(Runnable runnable) { runOnUiThread(runnable); }

    public static void runOnMainThread(Runnable runnable) { runOnUiThread(runnable); }

    public static void postDelayed(Runnable runnable, long delayMs) { runOnUiThreadDelayed(runnable, delayMs); }

    public static void postToUiThreadDelayed(Runnable runnable, long delayMs) { runOnUiThreadDelayed(runnable, delayMs); }

    public static void runDelayed(Runnable runnable, long delayMs) { runOnUiThreadDelayed(runnable, delayMs); }

    public static void runUiDelayed(Runnable runnable, long delayMs) { runOnUiThreadDelayed(runnable, delayMs); }

    public static void runOnUiDelayed(Runnable runnable, long delayMs) { runOnUiThreadDelayed(runnable, delayMs); }

    public static void runOnMainDelayed(Runnable runnable, long delayMs) { runOnUiThreadDelayed(runnable, delayMs); }

    public static void runOnMainThreadDelayed(Runnable runnable, long delayMs) { runOnUiThreadDelayed(runnable, delayMs); }
}
