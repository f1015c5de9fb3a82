/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent hand the incoming intent to the IWXAPI,
 * which calls onReq or onResp on this activity. onResp sends login-type responses to handlerLogin.
 * On denial, cancel or any other error code, handlerLogin toasts and finishes at once. On approval
 * it shows a loading dialog while WxPayApi exchanges the returned code, and the page finishes only
 * when that exchange calls back. The loadingDialog field is shared by showLoading and onDestroy,
 * so the dialog is dismissed whenever the page is destroyed.
 */
package com.calvinia.muscle.editor.cn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prilaren.wxpay.wx.wxbillingdialog.LoadingDialog2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.vip.ToastUtil;
import app.vip.WxPayApi;

/**
 * 微信回调页面
 */
@SuppressWarnings({"StatementWithEmptyBody", "deprecation", "Convert2Lambda"})
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each new activity instance starts with api null, so the check gives one IWXAPI per
        // instance.
        if (api == null) {
            //通过WXAPIFactory工厂，获取IWXAPI的实例
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        }

        try {
            Intent intent = getIntent();
            //收到微信客户端发过来的请求
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    private void handlerLogin(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED: // 用户拒绝授权
                ToastUtil.showMessage("登录失败");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL: // 用户取消
                ToastUtil.showMessage("取消登录");
                break;
            case 0: // 用户同意
                // 如果用户同意，可以获取code
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                showLoading(true);
                WxPayApi.getInstance().exchangeCode(resp.code, result -> {
                    // The exchange can answer after the user has left the page, so a destroyed or
                    // finishing activity is left alone.
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    // Posting to the UI thread keeps the dialog dismissal and finish on the main
                    // thread, whatever thread the exchange callback arrives on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(false);
                            finish();//接口调完再调用
                        }
                    });
                });
                ToastUtil.showMessage("登录成功");
                // 登录成功时由回调关闭页面
                return;
            default:
                ToastUtil.showMessage("登录失败");
                break;
        }
        finish();
    }

    private LoadingDialog2 loadingDialog;

    // Creates the dialog lazily on first show. Hiding dismisses it and drops the reference, so the
    // next show builds a new one. Hiding when no dialog exists does nothing.
    private void showLoading(boolean show) {
        if (loadingDialog == null && show) {
            loadingDialog = new LoadingDialog2(this);
        }
        if (show) {
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open dialog so it is not left attached to a destroyed window.
        showLoading(false);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent rather than the one that started the
        // activity.
        setIntent(intent);

        if (api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Responses of any other type fall through unhandled, and the page is not finished here.
        switch (baseResp.getType()) {
            case 1: // 授权登录
                handlerLogin(baseResp);
                break;
        }
    }

}
