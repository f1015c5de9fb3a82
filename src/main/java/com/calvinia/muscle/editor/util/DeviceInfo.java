/*
 * Reads device facts for the app: Java heap headroom, system RAM, hardware name, free external
 * storage, model and locale. The hardware name and total RAM are computed once and kept in static
 * fields, so later calls return the first result. The memory and storage figures are read fresh on
 * every call. The methods that query ActivityManager need App.appContext to be set before they
 * run.
 */
package com.calvinia.muscle.editor.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.calvinia.muscle.editor.App;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

public class DeviceInfo {

    /**
     * Holds the last result of getTotalMemoryGb; zero means it has not been computed yet.
     */
    private static int cachedCpuCoreCount;

    /**
     * Heap still obtainable, in MiB: the unallocated room (max minus total) plus the free space
     * inside the current heap. Example: max 512 MiB, total 200 MiB and free 50 MiB give 362.
     */
    public static long freeJavaHeapMb() {
        return (long) ((Runtime.getRuntime().maxMemory()
                - Runtime.getRuntime().totalMemory()
                + Runtime.getRuntime().freeMemory()) / 1048576F);
    }

    public static float availableSystemMemoryGb() {
        ActivityManager am = (ActivityManager) App.appContext.
                getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // availMem is in bytes, and three divisions by 1024 give GiB; for example, 1610612736
        // bytes gives 1.5.
        return memoryInfo.availMem / 1024f / 1024f / 1024f;
    }

    private static String cachedHardware;

    /**
     * Return the hardware this device
     *
     * @return Hardware name
     */
    public static String getHardware() {
        if (cachedHardware != null) return cachedHardware;
        try {
            FileReader proc = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(proc);
            String line;
            // Every line is scanned, so the last line containing "Hardware" wins; the value kept
            // is the text after the first colon.
            while ((line = br.readLine()) != null) {
                if (line.contains("Hardware")) {
                    cachedHardware = line.split(":")[1];
                }
            }
            br.close();
        } catch (Exception ignored) {
        } finally {
            if (cachedHardware == null) cachedHardware = Build.HARDWARE;
        }
        if (cachedHardware != null) {
            // Removes every "vendor" substring and the surrounding spaces; this runs only on the
            // first call, because a cached value returns early.
            cachedHardware = cachedHardware.replace("vendor", "").trim();
        }
        return cachedHardware;
    }

    public static int getTotalMemoryGb() {
        // A computed value of 0 fails this check, so it is recomputed on each call.
        if (cachedCpuCoreCount > 0) return cachedCpuCoreCount;
        int gb = 2;
        if (Build.VERSION.SDK_INT >= 16) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager am =
                    (ActivityManager) App.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(memoryInfo);
            // Decimal gigabytes rounded to nearest: 3,900,000,000 bytes gives 3.9, which rounds to
            // 4.
            gb = Math.round(memoryInfo.totalMem * 1f / 1000 / 1000 / 1000);
        } else {
            String path = "/proc/meminfo";
            try {
                FileReader fileReader = new FileReader(path);
                BufferedReader br = new BufferedReader(fileReader, 2048);
                String firstLine = br.readLine();
                // The first line holds a label, a number in kB and a unit, so token 1 is the size;
                // any parse failure keeps the default of 2.
                String[] arrayOfString = firstLine.split("\\s+");
                for (String num : arrayOfString) {
                    Log.i(firstLine, num + "\t");
                }
                int totalMemorySize = Integer.valueOf(arrayOfString[1]);
                br.close();
                // Converts kB to GiB and truncates: 3809520 kB is about 3.63, giving 3.
                gb = (int) (totalMemorySize * 1f / 1024 / 1024);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cachedCpuCoreCount = gb;
        return gb;
    }

    public static long getAvailableStorageBytes() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return blockSize * availableBlocks;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any error this reports unlimited space, so a check that the needed bytes are at most
        // the returned value passes.
        return Long.MAX_VALUE;
    }

    public static boolean isFeatureDisabled() {
        return false;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Whether the default locale is Chinese with the display country China.
     */
    public static boolean isChineseLocale() {
        // The country is compared by its display name in the default locale, so it matches only
        // when that name renders as exactly this text.
        return Locale.getDefault().getLanguage()
                .equals(Locale.CHINESE.getLanguage())
                && "中国".equals(Locale.getDefault().getDisplayCountry());
    }

}
