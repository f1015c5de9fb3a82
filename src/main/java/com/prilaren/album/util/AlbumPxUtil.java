/*
 * Converts density-independent pixels to whole pixels using the screen density of the given
 * context.
 */
package com.prilaren.album.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class AlbumPxUtil {

    public static int dp2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to nearest: 5 dp at density 1.5 is 7.5, giving 8.
        return (int) (dpValue * getDisplayMetrics(context).density + 0.5f);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
