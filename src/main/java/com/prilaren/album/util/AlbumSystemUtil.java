/*
 * Reports the device's total memory in whole gigabytes, read from the system activity service.
 */
package com.prilaren.album.util;

import android.app.ActivityManager;
import android.content.Context;

public class AlbumSystemUtil {

    // total RAM in GB
    public static int getMaxRAM(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            // 0 here means the activity service was unavailable.
            return 0;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // Decimal gigabytes rounded to nearest: 3,900,000,000 bytes gives 3.9 and returns 4.
        return Math.round(memoryInfo.totalMem / 1000f / 1000f / 1000f);
    }
}
