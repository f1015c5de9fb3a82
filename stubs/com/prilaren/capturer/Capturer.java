// Stand-in for the maker's crash capturer library (not served): hands uncaught throwables to a collector.
package com.prilaren.capturer;

public class Capturer {

    public static void init(CrashCollector collector) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            collector.onCrash(throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
