// Stand-in for XPopup's BasePopupView (com.lxj:xpopup, not served): a full-screen dialog holding the popup's content.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasePopupView {

    protected final Context context;
    private Dialog dialog;

    protected BasePopupView(Context context) {
        this.context = context;
    }

    protected abstract View createContentView();

    public BasePopupView show() {
        if (dialog == null) {
            dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(createContentView(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        dialog.show();
        return this;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
