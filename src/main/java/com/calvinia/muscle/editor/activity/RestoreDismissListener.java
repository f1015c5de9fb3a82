/*
 * Dismiss listener for a dialog that logs the restore_success value 1.0 each time it closes; it
 * does not store the SettingActivity passed in.
 */
package com.calvinia.muscle.editor.activity;

import android.content.DialogInterface;

import com.calvinia.muscle.editor.manager.EventLogger;

class RestoreDismissListener implements DialogInterface.OnDismissListener {
    RestoreDismissListener(SettingActivity settingActivity) {
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        EventLogger.logValue("restore_success", "1.0");
    }
}
