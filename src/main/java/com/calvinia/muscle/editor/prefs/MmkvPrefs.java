/*
 * Wraps a named MMKV instance that is opened lazily on first use. Every accessor is synchronized
 * on the wrapper and calls ensureOpen first. If opening fails, reads return the caller's default
 * and writes are dropped, and the next call tries to open it again.
 */
package com.calvinia.muscle.editor.prefs;

import com.calvinia.muscle.editor.util.DebugAssert;
import com.tencent.mmkv.MMKV;

/**
 * 基于 MMKV 的轻量 Preference 替代封装
 */
public class MmkvPrefs {
    private final String name;
    private MMKV store;

    public MmkvPrefs(String name) {
        this.name = name;
    }

    /**
     * A failure is passed to DebugAssert.reportInDebug and store stays null, so callers get false
     * rather than an exception.
     */
    private synchronized boolean ensureOpen() {
        if (store == null) {
            try {
                store = MMKV.mmkvWithID(name);
            } catch (Throwable t) {
                DebugAssert.reportInDebug(t);
            }
        }
        return store != null;
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        // The default covers both a missing key and a store that could not be opened.
        if (ensureOpen()) return store.getBoolean(key, defValue);
        return defValue;
    }

    public synchronized long getLong(String key, long defValue) {
        if (ensureOpen()) return store.getLong(key, defValue);
        return defValue;
    }

    public synchronized String getString(String key, String defValue) {
        if (ensureOpen()) return store.getString(key, defValue);
        return defValue;
    }

    public synchronized void putBoolean(String key, boolean value) {
        if (ensureOpen()) store.putBoolean(key, value);
    }

    public synchronized void putLong(String key, long value) {
        if (ensureOpen()) store.putLong(key, value);
    }

    public synchronized void putString(String key, String value) {
        if (ensureOpen()) store.putString(key, value);
    }
}
