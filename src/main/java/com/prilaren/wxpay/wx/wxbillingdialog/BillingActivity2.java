/*
 * Base activity for the payment flow. It reacts to pay and login results delivered over the event
 * bus and shows the matching result dialog. It registers with the bus in onStart and unregisters
 * in onStop, or in onPause once the activity is finishing. The ignored flag, set by IgnoreEvent,
 * suppresses both pay results and the resume-time check driven by pendingPayCheck. The
 * wxLoginPending flag, set when the user chooses to bind after paying, lengthens the delay before
 * the VIP list dialog. Subclasses must supply onRetryPay and may override onDialogAction or
 * finishActivity to change how dialogs end the flow.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.os.Bundle;

import com.prilaren.wxpay.billing.event.IgnoreEvent;
import com.prilaren.wxpay.billing.event.WxLoginEvent;
import com.prilaren.wxpay.billing.event.WxPayEvent;

import app.debug.event.DebugEventTracker;
import app.res.DrawableRes;
import app.vip.MainThreadRunner;
import app.vip.VipManager;
import app.dorratra.BillingHelper;
import app.dorratra.EventBusProvider;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BillingActivity2 extends AppCompatActivity {
    /**
     * Public so that subclasses can set it. It is cleared on every resume and on each pay result.
     */
    public boolean pendingPayCheck = false;
    private boolean ignored;
    /**
     * Set only when the user accepts binding after a successful payment. onResume reads it to
     * choose a 200 ms delay instead of 0 ms.
     */
    private boolean wxLoginPending = false;

    /**
     * Closing this warning ends the activity through onDialogAction(1). Confirming starts a
     * refresh and keeps the activity open.
     */
    private void showWxLoginDialog() {
        LoginWarnDialog dialog = new LoginWarnDialog(this);
        dialog.setListener(new LoginWarnDialog.LoginWarnListener() {
            @Override
            public void onClose() {
                onDialogAction(1);
            }

            @Override
            public void onConfirm() {
                VipManager.getInstance().resetRefresh();
            }
        });
        dialog.show();
    }

    protected void showPayResult( WxPayEvent event) {
        // A result code of 0 means success; any other code takes the failure branch.
        boolean success = event.resultCode == 0;
        boolean wxBinded = VipManager.getInstance().isBoundWeixin();
        // There are three outcomes: paid and bound shows a single done button, paid but unbound
        // offers binding, and failure offers a retry.
        if (success && wxBinded) {

            //【付费成功弹窗】
            PayDialog dialog = new PayDialog(this);
            dialog.setIconRes(DrawableRes.wxpay_pop_icon_paydone);
            dialog.setTitle("支付成功");
            dialog.setTipText("可在设置页面管理你的VIP功能。");
            dialog.setDoneText("好的");
            dialog.setListener(new PayDialog.PayDialogListener() {
                @Override
                public void onCloseClick() {
                }

                @Override
                public void onYesClick() {
                }

                @Override
                public void onDoneClick() {
                    onDialogAction(0);
                }
            });

            dialog.show();

            DebugEventTracker.logVersionEvent("paypage_success_popup", "1.0");

        } else if (success) {

            PayDialog dialog = new PayDialog(this);
            dialog.setIconRes(DrawableRes.wxpay_pop_icon_paydone);
            dialog.setTitle("支付成功");
            dialog.setTipText("绑定微信账号，可以在重装应用后，帮你找回VIP服务。");
            dialog.setCloseText("以后再说");
            dialog.setYesText("绑定微信");
            dialog.setShowAgreement(true);
            dialog.setShowTwoButtons(true);
            dialog.setYesIconRes(DrawableRes.wxpay_pop_icon_wechat);

            // Declining to bind here doesn't end the activity; it opens the login warning dialog
            // instead.
            dialog.setListener(new PayDialog.PayDialogListener() {
                @Override
                public void onCloseClick() {
                    showWxLoginDialog();
                }

                @Override
                public void onYesClick() {
                    // Recorded before the refresh, so the next resume uses the longer delay before
                    // the VIP list.
                    wxLoginPending = true;
                    VipManager.getInstance().resetRefresh();
                }

                @Override
                public void onDoneClick() {
                }
            });

            dialog.show();
            DebugEventTracker.logVersionEvent("paypage_success_popup", "1.0");

        } else {
            PayDialog dialog = new PayDialog(this);
            dialog.setIconRes(DrawableRes.pop_img_puechasefailed_2);
            dialog.setTitle("支付失败");
            dialog.setTipText("哎呀支付失败了，你需要继续支付吗？");
            dialog.setCloseText("取消");
            dialog.setYesText("再试一次");
            dialog.setShowTwoButtons(true);
            dialog.setListener(new PayDialog.PayDialogListener() {
                @Override
                public void onCloseClick() {

                }

                @Override
                public void onYesClick() {
                    // Retry is delegated to the subclass; the cancel button only dismisses.
                    onRetryPay();
                }

                @Override
                public void onDoneClick() {
                }
            });
            dialog.show();

        }
    }

    public boolean isFinishingOrDestroyed() {
        return isFinishing() || isDestroyed();
    }

    /**
     * The base implementation ignores which and always finishes.
     */
    protected void onDialogAction(final int which) {
        finishActivity();
    }

    protected abstract void onRetryPay();

    protected void finishActivity() {
        finish();
    }

    protected void unregisterBus() {
        EventBusProvider.getEventBus().unregister(this);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The item fetch is skipped until VipManager reports it is initialized.
        if (VipManager.getInstance().isInitialized()) {
            VipManager.getInstance().fetchVipItems(null);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onIgnoreEvent(final IgnoreEvent event) {
        // Delivered on the main thread, so it is ordered with the lifecycle callbacks that read
        // the flag.
        ignored = event.ignore;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here as well as in onStop keeps bus events from reaching an activity that
        // is already finishing.
        if (isFinishing()) {
            unregisterBus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingPayCheck && !ignored) {
            // The runnable checks again that the activity is alive and the flag is set, because
            // the 100 ms delay can span a finish or destroy.
            MainThreadRunner.runDelayed(() -> {
                if (!this.isDestroyed() && !this.isFinishing() && pendingPayCheck) {
                    VipManager.getInstance().showVipListDialogDelayed(BillingActivity2.this, wxLoginPending ? 200 : 0);
                }
            }, 100);
        }
        pendingPayCheck = false;

    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus rejects registering the same subscriber twice, so this check guards repeated
        // onStart calls.
        if (!EventBusProvider.getEventBus().isRegistered(BillingActivity2.this)) {
            EventBusProvider.getEventBus().register(BillingActivity2.this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxLogin(WxLoginEvent event) {
        // A login counts only with code 0 and user info present. The dialog shown finishes the
        // activity when it is dismissed.
        boolean login = event.resultCode == 0 && event.wxUserInfo != null;
        if (login && BillingHelper.getInstance().isPaymentReady()) {
            BillingHelper.getInstance()
                    .showWxDialogWithListener(this, dialogInterface -> finishActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onWxPay(WxPayEvent event) {
        // A delivered result replaces the resume-time check.
        pendingPayCheck = false;
        if (!ignored) {
            showPayResult(event);
        }
    }


}
