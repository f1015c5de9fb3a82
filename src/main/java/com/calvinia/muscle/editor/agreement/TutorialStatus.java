/*
 * Remembers which tutorial keys have been shown, persisting them in the MMKV store
 * "tutorials_status" and caching keys known to be shown in a static list. Lookups check the list
 * first and then fall back to the store, which is opened lazily on first use.
 */
package com.calvinia.muscle.editor.agreement;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

public class TutorialStatus {

    private static List<String> tutorialKeys = new ArrayList<>();
    private static MMKV storage;

    private TutorialStatus() {

    }

    /**
     * An empty key always counts as not shown; otherwise only the key's presence in the store
     * counts, not its stored value.
     */
    public static boolean isTutorialShown(String key) {
        boolean shown = false;
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        if (tutorialKeys.contains(key)) {
            return true;
        }
        if (storage == null) {
            initStorage();
        }
        MMKV kv = storage;
        if (kv != null && kv.containsKey(key)) {
            shown = true;
        }
        if (shown) {
            tutorialKeys.add(key);
        }
        return shown;
    }

    private static synchronized void initStorage() {
        if (storage == null) {
            storage = MMKV.mmkvWithID("tutorials_status");
        }
    }

    public static void markTutorialShown(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (storage == null) {
            initStorage();
        }
        MMKV kv = storage;
        if (kv != null) {
            kv.putInt(key, 1);
            synchronized (TutorialStatus.class) {
                tutorialKeys.add(key);
            }
        }
    }
}
