/*
 * Static accessors for flags and counters kept in the user_data store; each call opens the store
 * first and falls back to a fixed value when it is unavailable.
 */
package com.calvinia.muscle.editor;

public class UserSettings extends UserDataStore {

    /**
     * Returns the new count after saving it: a stored 0, or no entry, becomes 1, and a stored 4
     * becomes 5; with no store it returns 1 and saves nothing.
     */
    public static int incrementSaveWorkTime() {
        openStore();
        int saveWorkTime = 1;
        if (null != store) {
            saveWorkTime = store.decodeInt("save_work_time", 0);
            saveWorkTime++;
            store.encode("save_work_time", saveWorkTime);
        }
        return saveWorkTime;
    }

    public static boolean isAgreeIndividuation() {
        openStore();
        if (null != store) {
            // Defaults to true when the key was never written, but false when the store could not
            // be opened.
            return store.decodeBool("agree_individuation", true);
        }
        return false;
    }

    public static boolean isAgreePolicies() {
        openStore();
        if (null != store) {
            return store.decodeBool("agree_policies", false);
        }
        return false;
    }

    public static boolean isUserRateUs() {
        openStore();
        if (null != store) {
            return store.decodeBool("user_rate_us", false);
        }
        return false;
    }

    // Returns the stored count and saves the next one
    public static int incrementUserSaveTime() {
        openStore();
        int userSaveTime = 1;
        if (null != store) {
            int savedTime = store.decodeInt("user_save_time", 1);
            // A stored Integer.MAX_VALUE is treated as 1, so the call returns 1 and saves 2
            // instead of overflowing on the increment.
            if (savedTime != Integer.MAX_VALUE) {
                userSaveTime = savedTime;
            }
            store.putInt("user_save_time", userSaveTime + 1);
        }
        return userSaveTime;
    }

    public static void setAgreeIndividuation(boolean agree) {
        openStore();
        if (null != store) {
            store.encode("agree_individuation", agree);
        }
    }

    public static void acceptPolicies() {
        openStore();
        if (null != store) {
            store.encode("agree_policies", true);
        }
    }

    public static void markUserRated() {
        openStore();
        if (null != store) {
            store.putBoolean("user_rate_us", true);
        }
    }
}
