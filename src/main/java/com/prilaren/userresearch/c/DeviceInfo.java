/*
 * Static helpers that describe the device and its locale as strings. getOsName chooses between two
 * naming schemes by probing with reflection: isHarmony checks for a class and its loader, and
 * getHarmonyVersion reads a system property through getSystemProperty. The locale helpers read the
 * default Locale at each call, so they follow changes to it.
 */
package com.prilaren.userresearch.c;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceInfo {

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsName() {
        // Prefix and version are joined with no space, e.g. release "13" gives "Android13"; an
        // empty version gives just "Harmony".
        if (isHarmony()) {
            String version = getHarmonyVersion();
            return "Harmony" + version;
        }
        return "Android" + Build.VERSION.RELEASE;
    }


    public static String getHarmonyVersion() {
        String version = getSystemProperty("hw_sc.build.platform.version", "");
        return version;
    }

    /**
     * Calls the static get(String) of android.os.SystemProperties by reflection; an empty result
     * or any throwable yields defaultValue.
     */
    private static String getSystemProperty(String key, String defaultValue) {
        try {
            @SuppressLint("PrivateApi")
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getDeclaredMethod("get", String.class);
            String value = (String) method.invoke(spClz, key);
            if (TextUtils.isEmpty(value)) {
                value = defaultValue;
            }
            return value;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultValue;
    }


    public static boolean isHarmony() {
        boolean harmon = false;
        try {
            @SuppressLint("PrivateApi") final Class<?> abilityClass = Class.forName("ohos.aafwk.ability.Ability");
            // True only when the class is found and its loader has no parent; any exception, such
            // as the class being absent, leaves false.
            harmon = abilityClass.getClassLoader() != null && abilityClass.getClassLoader().getParent() == null;
        } catch (Exception ignore) {

        }
        return harmon;
    }

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        return locale.toString();
    }

    public static String getCountry2() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }


    // Indonesian may be reported with the legacy code "in"; return "id" instead.
    public static String getLanguageCode() {
        Locale locale = Locale.getDefault();
        String lanCode;
        // Chinese stays plain "zh" for TW and HK and becomes "zh-CN" for any other country or
        // none, e.g. zh_SG gives "zh-CN".
        if (locale.getLanguage().equals("zh")) {
            if (locale.getCountry().equals("TW")) {
                lanCode = locale.getLanguage();
            } else if (locale.getCountry().equals("HK")) {
                lanCode = locale.getLanguage();
            } else {
                lanCode = locale.getLanguage() + "-" + "CN";
            }
        } else if (locale.getLanguage().equals("in")) {
            lanCode = "id";
        } else {
            lanCode = locale.getLanguage();
        }

        return lanCode;
    }

}
