/*
 * Stores small persisted flags and counters, such as whether a tip was already shown, under the
 * constant keys below. They live in one MMKV instance with ID status_data. The instance is opened
 * lazily: each read or write first calls initKv if the store is not open yet.
 */
package com.calvinia.muscle.editor.model;

import com.tencent.mmkv.MMKV;

public class StatusData {

    public static final String FUNC_SHOWED_MULTI_FACE_SELECT = "showMultiFaceSelect";
    public static final String FUNC_SHOWED_MULTI_BODY_SELECT = "showMultiBodySelect";
    public static final String FUNC_RESHAPE_RESIZE_TUTORIAL = "showedReshapeResizeTutorial";
    public static final String FUNC_CHANGE_DETECT_MODE_NEVER_POP = "changeDetectModeNeverPop";
    public static final String FUNC_CHANGE_DETECT_MODE_POP_COUNT = "changeDetectModePopCount";
    public static final String FUNC_BEAUTY_SKIN_MOVED_TIP = "showedBeautySkinMovedTip";
    public static final String FUNC_BODY_SLIM_SELECT_TIP = "showedBodySlimSelectTip";
    public static final String FUNC_BEAUTY_TUNING_TIP = "showedBeautyTuningTip";
    public static final String FUNC_FACE_SHAPE_SELECT_TIP = "showedFaceShapeSelectTip";
    public static final String FUNC_BEAUTY_SKIN_TIP = "showedBeautySkinTip";
    public static final String FUNC_BEAUTY_BODY_SELECT_TIP = "showedVideoBeautyBodySelectTip";
    public static final String FUNC_BEAUTY_BLUR_TIP = "showedBeautyBlurTip";
    public static final String FUNC_BEAUTY_ONEKEY_ANIM = "beautyOneKeyAnimCount";

    private static MMKV mmkv;

    /**
     * Returns false when opening the store failed instead of reading the key.
     */
    public static boolean containKey(String key) {
        if (mmkv == null) {
            initKv();
        }
        return mmkv != null && mmkv.containsKey(key);
    }

    public static boolean getBoolean(String key, boolean def) {
        if (mmkv == null) {
            initKv();
        }
        return mmkv.decodeBool(key, def);
    }

    public static int getInt(String key, int def) {
        if (mmkv == null) {
            initKv();
        }
        return mmkv.decodeInt(key, def);
    }

    /**
     * Synchronized and rechecked inside so that concurrent first callers open the store only once.
     * An exception leaves mmkv null, so a later call tries again.
     */
    private synchronized static void initKv() {
        if (mmkv == null) {
            try {
                mmkv = MMKV.mmkvWithID("status_data");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public static boolean putBoolean(String key, boolean val) {
        if (mmkv == null) {
            initKv();
        }
        return mmkv.encode(key, val);
    }

    public static boolean putInt(String key, int val) {
        if (mmkv == null) {
            initKv();
        }
        return mmkv.encode(key, val);
    }

    /**
     * Does not open the store, so if nothing has opened it yet the call does nothing.
     */
    public static void removeKey(String key) {
        if (mmkv == null) {
            return;
        }
        mmkv.remove(key);
    }

}
