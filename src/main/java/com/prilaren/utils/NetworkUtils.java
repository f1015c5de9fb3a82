/*
 * Classifies the device by its default locale, country CN or language zh, compared without case;
 * no network is queried.
 */
package com.prilaren.utils;

import java.util.Locale;

public class NetworkUtils {

    public static boolean isChinaRegion() {
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    public static boolean isDomestic() {
        return "zh".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }
}
