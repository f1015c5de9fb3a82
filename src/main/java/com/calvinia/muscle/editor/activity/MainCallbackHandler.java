/*
 * Handles the two buttons of a ConfirmDialog2 shown for MainActivity: confirming only dismisses
 * the dialog, while cancelling opens the app-store page for the app's own package name and then
 * dismisses it.
 */
package com.calvinia.muscle.editor.activity;

import android.app.Activity;

import com.calvinia.muscle.editor.dialog.ConfirmDialog2;

import store.StoreLauncher;

class MainCallbackHandler implements ConfirmDialog2.ButtonListener {
    final MainActivity owner;
    final ConfirmDialog2 dialog;

    MainCallbackHandler(MainActivity owner, ConfirmDialog2 dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        dialog.dismiss();
    }

    @Override
    public void onCancel() {
        Activity activity = owner;
        StoreLauncher.openAppStore(activity, activity.getPackageName());
        dialog.dismiss();
    }
}
