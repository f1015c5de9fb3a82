/*
 * Lazily opens one shared MMKV store with ID user_data for subclasses; if opening throws, store
 * stays null and the next call tries again.
 */
package com.calvinia.muscle.editor;

import com.tencent.mmkv.MMKV;

public class UserDataStore {

    protected static MMKV store;

    protected static synchronized void openStore() {
        if (null == store) {
            try {
                store = MMKV.mmkvWithID("user_data");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

}
