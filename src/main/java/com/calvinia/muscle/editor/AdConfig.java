/*
 * Builds the ad settings object passed to the ad library at startup. The static block fixes the
 * variant first and derives the other two fields from it, so with VERSION_CN the ads-disabled flag
 * is false and the channel name is the package-style string.
 */
package com.calvinia.muscle.editor;

import android.content.Context;

import com.prilaren.feedback.AppVersion;

final public class AdConfig {

    private static final String channelName;
    private static final AppVersion variant;
    private static final boolean adsDisabled;

    static {
        variant = AppVersion.VERSION_CN;
        adsDisabled = variant != AppVersion.VERSION_CN;
        channelName = variant == AppVersion.VERSION_CN ?
                "com.calvinia.muscle.editor.cn" : "YOUR_APP_KEY";
    }

    /**
     * Runs the empty preparation hook, then passes fixed strings and flags plus the three static
     * values to the f.g.c constructor.
     */
    public static f.g.c createAdConfig(Context appContext) {
        prepareConfig(appContext);
        return new f.g.c(
                "YOUR_AD_UNIT_ID_1",
                "YOUR_AD_UNIT_ID_2",
                "",
                "",
                true,
                false,
                false,
                "YOUR_ADMOB_APP_ID",
                "YOUR_APP_KEY",
                "",
                "gzy",
                variant,
                channelName,
                adsDisabled,
                "com.calvinia.muscle.editor.cn"
        );
    }

    private static void prepareConfig(Context appContext) {
    }
}
