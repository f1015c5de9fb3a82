/*
 * Wraps TipDialog so title and message can be set in one chained expression; each setter forwards
 * to TipDialog and returns this dialog.
 */
package com.prilaren.album.dialog;

import android.content.Context;

import com.calvinia.muscle.editor.dialog.TipDialog;

public class CommonTipDialog extends TipDialog {

    public CommonTipDialog(Context context) {
        super(context);
    }

    public CommonTipDialog setTitleText(String title) {
        setTitle(title);
        return this;
    }

    public CommonTipDialog setMessageText(String message) {
        setMessage(message);
        return this;
    }
}
