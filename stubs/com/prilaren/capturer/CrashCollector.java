// Stand-in for the maker's crash capturer library (not served): receives each uncaught throwable.
package com.prilaren.capturer;

public interface CrashCollector {

    void onCrash(Throwable throwable);
}
