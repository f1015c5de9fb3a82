/*
 * Reads booleans from one process-wide MMKV instance with a fixed ID, opened lazily; getBoolean
 * and getBooleanValue behave the same way.
 */
package com.calvinia.muscle.editor.prefs;

import com.tencent.mmkv.MMKV;

/**
 * 基于 MMKV 的轻量 Preference 替代封装
 */
public class MmkvStore {
    private static MMKV store;

    /**
     * Synchronized so that concurrent first calls open the instance only once; callers check for
     * null before taking the lock.
     */
    private static synchronized void ensureStore() {
        if (store == null) {
            try {
                store = MMKV.mmkvWithID("fragmentary_data");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public static boolean getBoolean(String key, boolean defValue){
        if (store == null) {
            ensureStore();
        }
        return store.decodeBool(key, defValue);
    }

    public static boolean getBooleanValue(String key, boolean defValue){
        if (store == null) {
            ensureStore();
        }
        return store.decodeBool(key, defValue);
    }
}
