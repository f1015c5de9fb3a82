/*
 * Login prompt dialog. The close button only dismisses. The login button proceeds only once the
 * embedded AgreementView is ticked, then dismisses and asks VipManager to refresh. No caller hook
 * is offered, so the outcome is visible only through that refresh.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.ViewIds;
import app.vip.VipManager;

public class LoginGuideDialog extends BaseDialog {


    private TextView closeButton;
    private FrameLayout loginButton;


    public LoginGuideDialog(Activity context) {
        // Width is the screen width minus 60 dp. On a 1080 px screen at density 3.0, that is 1080
        // - 180 = 900 px.
        super(context, LayoutIds.dialog7, (int) (context.getResources().getDisplayMetrics().widthPixels -
                context.getResources().getDisplayMetrics().density * 60),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false,
                true);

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
            }
        });
        loginButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // A false result means the agreement was not ticked and the view shook, so the
                // dialog stays open.
                if(!tips.shakeIfUnchecked()){
                    return;
                }
                dismiss();
                VipManager.getInstance().resetRefresh();
            }
        });

    }
    @Override
    public void show() {
        super.show();
    }

}
