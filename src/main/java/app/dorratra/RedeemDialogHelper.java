/*
 * Drives the redeem dialogs from one eagerly created instance that holds the currently shown
 * RedeemDialog. showDialog opens the input dialog and sends entered codes to WxPayApi.redeemGift.
 * updateDialogMessage writes an error into that dialog while it is showing, and redeem closes it
 * and then shows a success or login prompt. The dialog reference is dropped on dismiss, so the
 * message and dismiss calls do nothing once the dialog is gone.
 */
package app.dorratra;

import android.app.Activity;
import android.content.Context;

import com.prilaren.wxpay.wx.wechatpay1.bean.ResponseBase;
import com.prilaren.wxpay.wx.wxbillingdialog.LoginWarnDialog;
import com.prilaren.wxpay.wx.wxbillingdialog.RedeemDialog;
import com.prilaren.wxpay.wx.wxbillingdialog.RedeemSuccessDialog;
import com.prilaren.wxpay.wx.wxbillingdialog.LogoutDialog;

import com.calvinia.muscle.editor.cn.R;
import app.vip.VipManager;
import app.vip.WxPayApi;

public class RedeemDialogHelper {
    private static final RedeemDialogHelper instance = new RedeemDialogHelper();

    /**
     * Set by showDialog and cleared by the dismiss listener; null means no redeem dialog is open.
     */
    private RedeemDialog dialog;

    public static RedeemDialogHelper getInstance() {
        return instance;
    }

    /**
     * Confirming calls resetRefresh, the same call startPurchase makes; closing does nothing.
     */
    private void showRetryDialog(Context context) {
        LoginWarnDialog loginWarnDialog = new LoginWarnDialog(context);
        loginWarnDialog.setListener(new LoginWarnDialog.LoginWarnListener() {
            @Override
            public void onConfirm() {
                VipManager.getInstance().resetRefresh();
            }

            @Override
            public void onClose() {

            }
        });
        loginWarnDialog.show();
    }

    /**
     * Maps a product ID to a duration code and then to a string resource; any other ID gives -1
     * and an empty tip.
     */
    public String getRedeemTip(Activity activity, String productId) {
        final int validDuration;
        switch (productId) {
            case "manlook_vip_week_782578a2ff110086":
                validDuration = 2;
                break;
            case "manlook_vip_month_caa7c92295a46355":
                validDuration = 0;
                break;
            case "manlook_vip_year_1c917bbfa9fed865":
                validDuration = 1;
                break;
            case "manlook_vip_forever_9d15a3736b29aa53":
                validDuration = 3;
                break;
            default:
                validDuration = -1;
                break;
        }

        switch (validDuration) {
            case 2:
                return activity.getString(R.string.wxpay_redeem_tip_weekly);
            case 0:
                return activity.getString(R.string.wxpay_redeem_tip_month);
            case 1:
                return activity.getString(R.string.wxpay_redeem_tip_year);
            case 3:
                return activity.getString(R.string.wxpay_redeem_tip_forever);
            default:
                return "";
        }
    }

    /**
     * The two listed ResponseBase codes show that entry's data text; any other code shows the
     * network error string.
     */
    public void updateDialogMessage(Activity activity, int returnCode) {
        // 弹窗内报错消息打印
        if (dialog != null && dialog.isShowing()) {
            if (returnCode == ResponseBase.INVALID_CODE.getResultCode()) {
                dialog.setMessage(ResponseBase.INVALID_CODE.getData());
            } else if (returnCode == ResponseBase.CODE_EXCHANGED.getResultCode()) {
                dialog.setMessage(ResponseBase.CODE_EXCHANGED.getData());
            } else {
                dialog.setMessage(activity.getString(R.string.network_error));
            }
        }
    }

    /**
     * A logged-in user gets refreshVip and a success dialog with the product tip. Otherwise a
     * LogoutDialog asks first, and cancelling it leads to the retry dialog.
     */
    public void redeem(Activity activity, String vipName, String productId) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (BillingHelper.getInstance().isLoggedIn()) {
            BillingHelper.getInstance().refreshVip();
            new RedeemSuccessDialog(activity, vipName, getRedeemTip(activity, productId)).show();
        } else {
            new LogoutDialog(activity, vipName, new LogoutDialog.LogoutListener() {
                @Override
                public void onConfirm() {
                    BillingHelper.getInstance().refreshVip();
                }

                @Override
                public void onCancel() {
                    showRetryDialog(activity);
                }
            }).show();
        }
    }

    public void showDialog(Activity activity) {
        dialog = new RedeemDialog(activity, code -> {
            // Codes entered after the activity is finishing or destroyed are dropped instead of
            // sent.
            if (activity.isFinishing() || activity.isDestroyed()) {
            } else {
                WxPayApi.getInstance().redeemGift(code);
            }
        });
        // The lambda parameter shadows the field, but clearDialogRef still resets the field
        // itself.
        dialog.setOnDismissListener(dialog -> clearDialogRef());
        dialog.show();
    }

    public void clearDialogRef() {
        dialog = null;
    }
}
