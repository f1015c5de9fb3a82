/*
 * Bridges VipManager callbacks to the app: results of login, payment, redeem and record queries
 * update BillingCache and are republished as events on the shared EventBus. Creating the single
 * instance registers the callback with VipManager, so getInstance must run before any results are
 * expected. Record lists are folded into one VipState and cached. When events carry a VIP state,
 * resolveVipState picks the first effective one among the main, rate and reward states. Public
 * methods mostly forward to VipManager, while logout clears the cached login and notifies
 * observers.
 */
package app.dorratra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.prilaren.wxpay.billing.bean.VipState;
import com.prilaren.wxpay.billing.event.RedeemEvent;
import com.prilaren.wxpay.billing.event.RestoreEvent;
import com.prilaren.wxpay.billing.event.VipUpdateEvent;
import com.prilaren.wxpay.billing.event.WxBindEvent;
import com.prilaren.wxpay.billing.event.WxLoginEvent;
import com.prilaren.wxpay.billing.event.WxPayEvent;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxUserInfo;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxVipItem;

import app.vip.VipManager;
import app.vip.WxPayApi;

import java.util.List;

public class BillingHelper {
    private static final class InstanceHolder {
        private static final BillingHelper instance = new BillingHelper();
    }

    /**
     * Field initializers, including callback, run before this constructor body, so the listener
     * passed here is not null even though it is declared below.
     */
    private BillingHelper() {
        // Register callback
        VipManager.getInstance().setStatusListener(callback);
    }

    /**
     * Each handler logs and translates one outcome; in the posted events, code 0 marks success, -1
     * failure and, for payment, -2 cancel.
     */
    private final WxPayApi.WxPayCallback callback = new WxPayApi.WxPayCallback() {
        @Override
        public void onRecords(List<WxVipItem> items) {
            Log.d("BillingHelper", "onQueryPurchaseFinished: ");
            saveVipRecords(items);
        }

        @Override
        public void onRecordsError() {
            Log.d("BillingHelper", "onQueryPurchaseFailed: ");
            postVipUpdate();
        }

        @Override
        public void onPaySuccess(String items) {
            Log.d("BillingHelper", "onPurchaseSuccess: ");
            clearPendingPurchase();
            EventBusProvider.getEventBus().post(new WxPayEvent(0, items));
        }

        @Override
        public void onLoginSuccess() {
            Log.d("BillingHelper", "onWxBindSuccess: ");
            EventBusProvider.getEventBus().post(new WxBindEvent(0));
        }

        // Login is set before postLoginEvent runs, because that method reports a null user unless
        // the cached flag is true and a profile is stored.
        @Override
        public void onUserInfo() {
            Log.d("BillingHelper", "onWxLoginSuccess: ");
            BillingCache.getInstance().setLogin(true);
            BillingCache.getInstance().setUserInfo(VipManager.getInstance().getUserInfo());
            postLoginEvent(0);
            clearPendingPurchase();
        }

        @Override
        public void onRedeemResult(int code, boolean success) {
            EventBusProvider.getEventBus().post(new RedeemEvent(code, success));
        }

        @Override
        public void onPayCancel() {
            Log.d("BillingHelper", "onPurchaseCancel: ");
            EventBusProvider.getEventBus().post(new WxPayEvent(-2));
        }

        @Override
        public void onLogoutError() {
            Log.d("BillingHelper", "onWxUnBindFail: ");
        }

        // Clears only the main VIP state; the rate and reward states stay cached, so
        // resolveVipState can still return them.
        @Override
        public void onLogoutSuccess() {
            Log.d("BillingHelper", "onWxUnBindSuccess: ");
            BillingCache.getInstance().setLogin(false);
            BillingCache.getInstance().clearVipState();
            BillingCache.getInstance().setUserInfo(null);
            clearPendingPurchase();
        }

        @Override
        public void onStateChanged(boolean ready) {
            EventBusProvider.getEventBus().post(new RestoreEvent(ready ? 0 : -1));
        }

        @Override
        public void onPayFailed(String items) {
            Log.d("BillingHelper", "onPurchaseFail: ");
            EventBusProvider.getEventBus().post(new WxPayEvent(-1, items));
        }

        @Override
        public void onGiftRedeemed(String code, boolean success) {
            clearPendingPurchase();
            EventBusProvider.getEventBus().post(new RedeemEvent(code, success));
        }

        // The flag and the profile are cleared first, so the posted login event carries a null
        // user.
        @Override
        public void onAuthFailed() {
            Log.d("BillingHelper", "onWxLoginFail: ");
            BillingCache.getInstance().setLogin(false);
            BillingCache.getInstance().setUserInfo(null);
            postLoginEvent(-1);
        }

        @Override
        public void onLoginFailed() {
            Log.d("BillingHelper", "onWxBindFail: ");
            EventBusProvider.getEventBus().post(new WxBindEvent(-1));
        }
    };

    /**
     * A null or empty list clears the main state. Otherwise, any item whose item field equals vip
     * makes isVip true for the whole list. In both cases observers receive a VipUpdateEvent.
     */
    private void saveVipRecords(List<WxVipItem> items) {
        if (items == null || items.size() == 0) {
            BillingCache.getInstance().clearVipState();
        } else {
            boolean isVip = false;
            long futureTime = -1;
            for (WxVipItem item : items) {
                if (!isVip && !"vip".equals(item.item)) {
                    isVip = false;
                } else {
                    isVip = true;
                }
                // A zero expiry replaces the current value, and so does any value above it; for
                // expiries 100, 300, 200 the result is 300.
                if (item.expiredTime == 0 || item.expiredTime > futureTime) {
                    futureTime = item.expiredTime;
                }
            }
            VipState state = new VipState();
            state.isVip = isVip;
            state.expiredTime = futureTime;
            state.records = items;
            BillingCache.getInstance().setVipState(state);
        }
        postVipUpdate();
    }

    /**
     * Checks the main, rate and reward states in that order and returns the first one that
     * isVipEffective. If none is, it returns the main state, which may be null or expired.
     */
    private VipState resolveVipState() {
        VipState state = BillingCache.getInstance().getVipState();
        if (state != null && state.isVipEffective()) {
            return state;
        }
        // The load helpers also delete a stored state that is no longer effective, so reading here
        // can change the store.
        VipState rateState = loadRateVipState();
        if (rateState != null && rateState.isVipEffective()) {
            return rateState;
        }
        VipState rewardState = loadRewardVipState();
        if (rewardState != null && rewardState.isVipEffective()) {
            return rewardState;
        }
        return state;
    }

    public static BillingHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns the state even when it was just deleted, so the caller still runs its own
     * isVipEffective check.
     */
    private VipState loadRateVipState() {
        final VipState state = BillingCache.getInstance().getRateVipState();
        if (state != null && !state.isVipEffective()) {
            BillingCache.getInstance().setRateVipState(null);
        }
        return state;
    }

    private VipState loadRewardVipState() {
        final VipState state = BillingCache.getInstance().getRewardVipState();
        if (state != null && !state.isVipEffective()) {
            BillingCache.getInstance().setRewardVipState(null);
        }
        return state;
    }

    /**
     * The user in the event is non-null only when the cached flag is true and a profile exists;
     * the VIP state comes from resolveVipState at posting time.
     */
    private void postLoginEvent(int code) {
        WxUserInfo user = BillingCache.getInstance().getUserInfo();
        if (!BillingCache.getInstance().isLogin() || user == null) {
            user = null;
        }
        Log.e("BillingHelper", "updateLoginState: postEvent " + " " + code);
        EventBusProvider.getEventBus().post(new WxLoginEvent(code, user, resolveVipState()));
    }

    private void postVipUpdate() {
        EventBusProvider.getEventBus().post(new VipUpdateEvent(0, resolveVipState()));
    }

    /**
     * Starts a refresh unless the user is logged in and the VIP status check passes.
     */
    public void refreshVip() {
        // The user counts as logged in only with both the flag and a profile. checkVipStatus is
        // called only in that case, and a false result from it also leads to startPurchase.
        final boolean isLogin = BillingCache.getInstance().isLogin() && BillingCache.getInstance().getUserInfo() != null;
        boolean isTimeout = true;
        if (isLogin) {
            isTimeout = VipManager.getInstance().checkVipStatus();
        }
        if (!isLogin || !isTimeout) {
            startPurchase();
        }
    }

    /**
     * Notify observers of current login state.
     */
    public void postCurrentLogin() {
        postLoginEvent(0);
    }

    /**
     * Calls fetchVipItems with null; this runs after payment success, login, logout, gift
     * redemption and init.
     */
    public void clearPendingPurchase() {
        VipManager.getInstance().fetchVipItems(null);
    }

    /**
     * Initializes the billing backend and publishes the cached VIP state.
     */
    public void init(Context context) {
        // postVipUpdate reads the cached states, so observers see the stored VIP status right
        // after init.
        VipManager.getInstance().init(context);
        postVipUpdate();
        clearPendingPurchase();
    }

    /**
     * @return whether the user is currently logged in
     */
    public boolean isLoggedIn() {
        return BillingCache.getInstance().isLogin();
    }

    public boolean isPaymentReady() {
        return VipManager.getInstance().isInitialized();
    }

    public boolean isRestoring() {
        return VipManager.getInstance().isMemberActive();
    }

    /**
     * Only forwards the key to setAccessToken; nothing is cached or posted here.
     */
    public void redeemCode(String key) {
        VipManager.getInstance().setAccessToken(key);
    }

    /**
     * Show payment dialog.
     */
    public void showWxDialog(Activity activity) {
        showWxDialogWithListener(activity, null);
    }

    /**
     * Show payment dialog with a dismiss listener.
     */
    public void showWxDialogWithListener(Activity activity, DialogInterface.OnDismissListener listener) {
        VipManager.getInstance().showVipPayDialog(activity, listener);
    }

    public void startPurchase() {
        VipManager.getInstance().resetRefresh();
    }

    /**
     * Clears the local login state and notifies observers.
     */
    public void logout() {
        // Unlike onLogoutSuccess, this leaves the main VIP state cached. The posted event has code
        // 0 and a null user.
        BillingCache.getInstance().setLogin(false);
        BillingCache.getInstance().setUserInfo(null);
        VipManager.getInstance().resetVipState();
        postLoginEvent(0);
    }
}
