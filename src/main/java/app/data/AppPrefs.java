/*
 * Static wrappers over one MmkvPrefs store named "aimuscle_data". The long and string accessors
 * pass the caller's key straight through. Two boolean flags, a re-edit tip and a network
 * agreement, use fixed keys and read false until they are set.
 */
package app.data;

import com.calvinia.muscle.editor.prefs.MmkvPrefs;

public class AppPrefs {
    /**
     * Every method reads and writes this one store, so key names must stay distinct across all
     * callers.
     */
    private static final MmkvPrefs store = new MmkvPrefs("aimuscle_data");

    public static long getLong(String key, long defValue) {
        return store.getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return store.getString(key, defValue);
    }

    public static boolean isReeditTipShown() {
        return store.getBoolean("AIMUSCLE_REEDIT_TIP", false);
    }

    public static boolean isNetAgreed() {
        return store.getBoolean("AIMUSCLE_NET_AGREE", false);
    }

    public static void putLong(String key, long value) {
        store.putLong(key, value);
    }

    public static void putString(String key, String value) {
        store.putString(key, value);
    }

    public static void setNetAgreed(boolean value) {
        store.putBoolean("AIMUSCLE_NET_AGREE", value);
    }

    public static void setReeditTipShown(boolean value) {
        store.putBoolean("AIMUSCLE_REEDIT_TIP", value);
    }
}
