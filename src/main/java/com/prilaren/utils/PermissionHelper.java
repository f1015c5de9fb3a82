/*
 * Checks and requests the permission to draw over other apps.
 */
package com.prilaren.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionHelper {

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        // Opens the system overlay settings screen for this package; the outcome arrives in
        // onActivityResult with requestCode, where hasOverlayPermission must be checked again.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }
}
