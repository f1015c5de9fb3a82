/*
 * Coordinates membership checks and the dialogs around them, delegating login, payment and record
 * queries to the WxPayApi singleton and reading the stored WeChat binding from UserStore. init
 * must be called first so that both singletons receive a context. Both show methods display a
 * loading dialog and fetch items through WxPayApi.queryRecords. On the main thread they then
 * dismiss it and choose a follow-up dialog from the result and from whether a union ID is stored.
 * Two flags are shared: needRefresh, which is read once through consumeNeedRefresh, and
 * skipNextDialog, which suppresses the next result dialog of showVipPayDialog.
 */
package app.vip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.utils.JsonUtil;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxUserInfo;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxVipItem;
import com.prilaren.wxpay.wx.wxbillingdialog.ConfirmBillingDialog;
import com.prilaren.wxpay.wx.wxbillingdialog.LoadingDialog2;
import com.prilaren.wxpay.wx.wxbillingdialog.OkBillingDialog;
import com.prilaren.wxpay.wx.wxbillingdialog.RetestBillingDialog;
import com.prilaren.wxpay.wx.wxbillingdialog.SimpleOkDialog;
import com.prilaren.wxpay.wx.wxbillingdialog.WxLoginBillingDialog;
import com.prilaren.wxpay.wx.wxbillingdialog.WxLoginDialog;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class VipManager {
    private boolean initialized = false;
    private boolean needRefresh = false;
    /**
     * When true, the next completed fetch in showVipPayDialog shows no result dialog, and the flag
     * is cleared.
     */
    private boolean skipNextDialog = false;

    private static class SingletonHolder {
        private static final VipManager instance = new VipManager();
    }

    public static VipManager getInstance() {
        return SingletonHolder.instance;
    }

    public boolean checkVipStatus() {
        return WxPayApi.getInstance().autoLogin();
    }

    /**
     * Parses the stored WeChat info JSON into WxUserInfo and returns null when parsing throws an
     * IOException.
     */
    public WxUserInfo getUserInfo() {
        WxUserInfo wxUserInfo = null;
        try {
            wxUserInfo = JsonUtil.readValue(UserStore.getInstance().getWeixinInfo(), new TypeReference<WxUserInfo>() {
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        return wxUserInfo;
    }

    public void init(Context context) {
        WxPayApi.getInstance().init(context);
        UserStore.getInstance().init(context);
        initialized = true;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean isBoundWeixin() {
        String weixinUnionId = UserStore.getInstance().getWeixinUnionId();
        return !TextUtils.isEmpty(weixinUnionId);
    }

    /**
     * Read-once flag: returns the current value and clears it, so a second call returns false
     * until the flag is set again.
     */
    public boolean consumeNeedRefresh() {
        boolean oldNeedRefresh = needRefresh;
        needRefresh = false;
        return oldNeedRefresh;
    }

    public boolean isMemberActive() {
        return WxPayApi.getInstance().isWxInstalled();
    }

    public void setAccessToken(String accessToken) {
        WxPayApi.getInstance().pay(accessToken);
    }

    public void fetchVipItems(final VipCallback vipCallback) {
        WxPayApi.getInstance().queryRecords(vipCallback);
    }

    /**
     * After a delay of l milliseconds, a non-empty list leads to WxLoginDialog when no union ID is
     * stored, or to SimpleOkDialog otherwise. A null or empty list only dismisses the loading
     * dialog, and a failed fetch shows OkBillingDialog at once.
     */
    public void showVipListDialogDelayed(final Activity activity, final long l) {
        final LoadingDialog2 dialog = new LoadingDialog2(activity);
        dialog.show();
        VipManager.getInstance().fetchVipItems(new VipCallback() {
            @Override
            public void onVipItemsLoaded(final List<WxVipItem> vipItems) {
                // The activity is checked before posting and again when the delayed task runs,
                // because it may finish during the delay.
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                MainThreadRunner.runDelayed(() -> {
                    if (activity.isDestroyed() || activity.isFinishing()) {
                        return;
                    }

                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    // 获取成功后展示结果弹窗
                    boolean ok = vipItems != null && vipItems.size() != 0;

                    if (ok) {
                        String unionId = UserStore.getInstance().getWeixinUnionId();
                        if (TextUtils.isEmpty(unionId)) {
                            WxLoginDialog wxLoginDialog = new WxLoginDialog(activity);
                            // The close button gets the listener that opens LoginGuideDialog, and
                            // the login button gets the one that calls resetRefresh.
                            wxLoginDialog.setCloseListener(new OpenBillingClickListener(this, activity));
                            wxLoginDialog.setLoginListener(new CloseClickListener(this));
                            wxLoginDialog.show();
                        } else {
                            new SimpleOkDialog(activity).show();
                        }
                    }
                }, l);
            }

            @Override
            public void onVipItemsFailed() {
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }

                MainThreadRunner.runOnMainThread(() -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    new OkBillingDialog(activity).show();
                });
            }
        });
    }

    /**
     * Any unexpired item shows ConfirmBillingDialog with the optional dismiss listener. Otherwise
     * the user sees WxLoginBillingDialog when no union ID is stored, or RetestBillingDialog when
     * one is.
     */
    public void showVipPayDialog(final Activity activity, final DialogInterface.OnDismissListener onDismissListener) {
        final LoadingDialog2 loadingDialog = new LoadingDialog2(activity);
        loadingDialog.show();

        VipManager.getInstance().fetchVipItems(new VipCallback() {
            @Override
            public void onVipItemsLoaded(final List<WxVipItem> vipItems) {
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }

                MainThreadRunner.runOnMainThread(() -> {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    boolean isVip = false;  // 是否存在未过期的会员项
                    if (vipItems != null) {
                        // Stops at the first unexpired item; for example, items that are expired,
                        // active, then expired make isVip true at the second item. A null or empty
                        // list leaves it false.
                        for (WxVipItem vipItem : vipItems) {
                            isVip = !vipItem.isExpired();
                            if (isVip) {
                                break;
                            }
                        }
                    }
                    // Returning here also skips the state callback below, whereas the failure path
                    // still reports false.
                    if (skipNextDialog) {
                        skipNextDialog = false;
                        return;
                    }

                    String unionId = UserStore.getInstance().getWeixinUnionId();
                    if (TextUtils.isEmpty(unionId)) {
                        // 用户未绑定微信
                        if (isVip) {
                            final ConfirmBillingDialog billingDialog = new ConfirmBillingDialog(activity);
                            if (onDismissListener != null) {
                                billingDialog.setOnDismissListener(onDismissListener);
                            }
                            billingDialog.show();
                        } else {
                            // 未找到有效会员，提示登录弹窗
                            new WxLoginBillingDialog(activity).show();
                        }
                    } else {
                        if (isVip) {
                            final ConfirmBillingDialog billingDialog = new ConfirmBillingDialog(activity);
                            if (onDismissListener != null) {
                                billingDialog.setOnDismissListener(onDismissListener);
                            }
                            billingDialog.show();
                        } else {
                            // 未找到有效会员，提示重新检测弹窗
                            final RetestBillingDialog retestBillingDialog = new RetestBillingDialog(activity);
                            // Retest reruns this whole method with the same activity and listener,
                            // which shows a new loading dialog.
                            retestBillingDialog.setRetestListener(v -> showVipPayDialog(activity, onDismissListener));
                            retestBillingDialog.show();
                        }
                    }
                    if (WxPayApi.getInstance().getCallback() != null) {
                        // The reported state is whether any items came back at all; a list holding
                        // only expired items reports true.
                        boolean vip = vipItems != null && vipItems.size() != 0;
                        WxPayApi.getInstance().getCallback().onStateChanged(vip);
                    }
                });
            }

            @Override
            public void onVipItemsFailed() {
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }

                MainThreadRunner.runOnMainThread(() -> {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (skipNextDialog) {
                        skipNextDialog = false;
                        return;
                    }
                    new OkBillingDialog(activity).show();
                });

                // This runs on the fetch callback's thread, outside the posted task, so it fires
                // even when skipNextDialog suppresses the dialog.
                if (WxPayApi.getInstance().getCallback() != null) {
                    WxPayApi.getInstance().getCallback().onStateChanged(false);
                }
            }
        });
    }

    public void setStatusListener(final WxPayApi.WxPayCallback callback) {
        WxPayApi.getInstance().setCallback(callback);
    }

    public void resetRefresh() {
        setNeedRefresh(false);
    }

    /**
     * Every call also sends a new WxPayApi auth request, including calls made through
     * resetRefresh.
     */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
        WxPayApi.getInstance().sendAuthRequest();
    }

    public void setRefreshAndSkip(boolean needRefresh, boolean skipNextDialog) {
        this.needRefresh = needRefresh;
        // Both flags are set from needRefresh, so skipNextDialog becomes true exactly when a
        // refresh is requested.
        this.skipNextDialog = needRefresh;
        WxPayApi.getInstance().sendAuthRequest();
    }

    public void resetVipState() {
        WxPayApi.getInstance().logout();
    }

    /**
     * Result of a record query; the handlers here accept a null or empty list and post their UI
     * work to the main thread themselves.
     */
    public interface VipCallback {
        void onVipItemsLoaded(List<WxVipItem> list);

        void onVipItemsFailed();
    }
}
