/*
 * Maps the default locale to a numeric language id and splits Chinese by country into mainland,
 * Taiwan and Hong Kong/Macau.
 */
package com.calvinia.muscle.editor.util;

import java.util.Locale;

public class LanguageUtils {

    // 1 other/English, 2 zh-CN, 3 zh-TW, 4 de, 5 pt, 6 es, 7 ko, 8 zh-HK, 9 fr, 10 ru, 12 ja
    public static int getLanguageId() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // The language is compared exactly, while the country checks ignore case; no language maps
        // to 11, and any unlisted language gives 1.
        switch (language) {
            case "zh":
                if ("TW".equalsIgnoreCase(country)) {
                    return 3;
                }
                if ("HK".equalsIgnoreCase(country) || "MO".equalsIgnoreCase(country)) {
                    return 8;
                }
                return 2;
            case "de":
                return 4;
            case "pt":
                return 5;
            case "es":
                return 6;
            case "ko":
                return 7;
            case "fr":
                return 9;
            case "ru":
                return 10;
            case "ja":
                return 12;
            default:
                return 1;
        }
    }

    /**
     * True for every Chinese variant, unlike getLanguageId, which tells them apart.
     */
    public static boolean isChinese() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}
