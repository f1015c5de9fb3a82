/*
 * Login prompt dialog that lets callers attach plain click listeners to its close and login
 * buttons. Close always dismisses, then forwards the click. Login first requires the AgreementView
 * to be ticked, then dismisses and forwards. Both listeners are optional and are read at click
 * time, so they can be set before or after show.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.ViewIds;

public class WxLoginDialog extends BaseDialog {


    private TextView closeButton;
    private FrameLayout loginButton;
    private View.OnClickListener closeClickListener;
    private View.OnClickListener loginClickListener;

    public WxLoginDialog(Context context) {
        super(context, LayoutIds.dialog6, (int) (context.getResources().getDisplayMetrics().widthPixels -
                context.getResources().getDisplayMetrics().density * 60),
                ViewGroup.LayoutParams.WRAP_CONTENT, false,
                true);

    }
    /**
     * Returns this for chaining. A null listener leaves close as a plain dismiss.
     */
    public WxLoginDialog setCloseListener( View.OnClickListener listener) {
        this.closeClickListener = listener;
        return this;
    }
    /**
     * A null listener makes a ticked login press only dismiss.
     */
    public WxLoginDialog setLoginListener( View.OnClickListener listener) {
        this.loginClickListener = listener;
        return this;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeButton=findViewById(ViewIds.btn_close);
        loginButton=findViewById(ViewIds.btn_wxlogin);
        AgreementView tips=findViewById(ViewIds.rlTips);

        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                dismiss();
                if(closeClickListener!=null){
                    closeClickListener.onClick(v);
                }
            }
        });

        loginButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // An unticked agreement shakes and returns, so neither dismiss nor the login
                // listener runs.
                if(!tips.shakeIfUnchecked()){
                    return;
                }
                // The dialog is dismissed before the callback, so the listener runs with the
                // dialog already closing.
                dismiss();
                if(loginClickListener!=null){
                    loginClickListener.onClick(v);
                }
            }
        });

    }
    @Override
    public void show() {
        super.show();
    }

}
