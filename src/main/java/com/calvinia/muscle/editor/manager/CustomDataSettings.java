/*
 * Keeps detection settings in static fields backed by an MMKV store named custom_data; init()
 * opens the store and loads the saved values, falling back to 3 faces, 3 bodies and detect mode 0.
 */
package com.calvinia.muscle.editor.manager;

import com.tencent.mmkv.MMKV;

/**
 * 本地设置
 */

public class CustomDataSettings {
    public static int detectMode = 0;
    public static int maxFace = 3;
    public static int maxBody = 3;
    /**
     * Never read from or written to the store, so it stays at 4 unless code assigns it.
     */
    public static int detectThreadCount = 4;
    private static MMKV mmkv;

    public static void init() {
        initMmkv();
        loadMaxFace();
        loadMaxBody();
        loadDetectMode();
    }

    private static synchronized void initMmkv() {
        if (mmkv == null) {
            try {
                mmkv = MMKV.mmkvWithID("custom_data");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public static void setDetectMode(int detectMode) {
        if (mmkv == null) {
            initMmkv();
        }
        mmkv.putInt("detectMode", detectMode);
        // Reloading after the write keeps the static field in step with the stored value.
        loadDetectMode();
    }

    public static void loadDetectMode() {
        if (mmkv == null) {
            initMmkv();
        }
        detectMode = mmkv.getInt("detectMode", 0);
    }

    public static void loadMaxBody() {
        if (mmkv == null) {
            initMmkv();
        }
        maxBody = mmkv.getInt("maxBody", 3);
    }

    public static void loadMaxFace() {
        if (mmkv == null) {
            initMmkv();
        }
        maxFace = mmkv.getInt("maxFace", 3);
    }
}
