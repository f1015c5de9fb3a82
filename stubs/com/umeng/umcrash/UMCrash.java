// Stand-in for Umeng crash reporting: does nothing.
package com.umeng.umcrash;

public class UMCrash {

    public static void setAppVersion(String version, String subVersion, String buildId) {
    }
}
