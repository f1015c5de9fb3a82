package com.calvinia.muscle.editor.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilaren.utils.AppContext;

/**
 * Remembers which new resource packs (filters, stickers...) the user has already seen or opened.
 */
public class NewPackTracker {

    public enum PackType {
        FILTER("filter");

        public final String type;

        PackType(String type) {
            this.type = type;
        }
    }

    private static final String PREFS = "new_pack_tracker";

    private static void mark(String action, String type, String name) {
        if (AppContext.context == null) {
            return;
        }
        SharedPreferences prefs = AppContext.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(action + "_" + type + "_" + name, true).apply();
    }

    public static void markPackClicked(String type, String name) {
        mark("clicked", type, name);
    }

    public static void markPackSeen(PackType packType, String name) {
        mark("seen", packType.type, name);
    }
}
