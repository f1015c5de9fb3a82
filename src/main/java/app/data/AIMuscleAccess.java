/*
 * Decides whether the AI feature may run and reports the answer through a callback. checkAccess
 * refreshes the cached notices, moves to the main thread, asks for network agreement through
 * confirmAgreement, lets NoticeHelper block with a notice, then queries the remote card balance
 * and answers true only when some uses are left. When the balance is zero it opens an upgrade
 * dialog through showUpgradeDialog. The other static methods expose VIP, login and session state,
 * and the config params for the mode set by setMode. The agreement flag in AppPrefs and the static
 * mode field are the state shared across calls.
 */
package app.data;

import android.app.Activity;

import com.calvinia.muscle.aimuscle.config.AIMuscleConfigManager;
import com.calvinia.muscle.aimuscle.config.AIMuscleConfigParams;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.VipManager;

import androidx.core.util.Consumer;

import app.dorratra.BillingHelper;
import app.vip.MainThreadRunner;
import app.vip.UserStore;
import app.dialog.NetAgreeDialog;
import app.dialog.NetworkErrorDialog;
import app.dialog.ProUserCardNoEnoughDialog;
import app.dialog.UserCardNoEnoughDialog;
import app.server.TextArtApi;

public class AIMuscleAccess {

    /**
     * Static and shared by every caller: getConfigParams reads whatever setMode last stored, and
     * it stays 0 until setMode is first called.
     */
    private static int mode;

    public static int getTrialLimit() {
        return 3;
    }

    /**
     * If the activity is destroyed or finishing at either main-thread check, the callback is never
     * called. On every other path it is called exactly once, with true only when the balance is
     * above zero.
     */
    public static void checkAccess(Activity activity, Consumer<Boolean> callback) {
        // The refresh starts before the main-thread hop, but showNotice below reads whatever
        // NoticeHelper has cached at that moment.
        NoticeHelper.getInstance().refresh();
        MainThreadRunner.runOnMainThread(() -> {
            if (activity.isDestroyed() || activity.isFinishing()) {// 已退出则返回
                return;
            }
            EventLogger.logValue("aienhancer_album_import_withbody", "1.2");
            confirmAgreement(activity, agreed -> {
                if (!agreed) {
                    callback.accept(false);
                    return;
                }
                // 公告提示，使用公告的放行逻辑
                if (NoticeHelper.getInstance().showNotice(activity, isVip())) {
                    callback.accept(false);
                    return;
                }
                // The query result is posted back to the main thread before any dialog is shown,
                // and the activity is checked again because it may have closed while the request
                // was running.
                TextArtApi.getInstance().queryProCard(proCardInfoVO -> {
                    MainThreadRunner.runOnMainThread(() -> {
                        if (activity.isDestroyed() || activity.isFinishing()) {// 已退出则返回
                            return;
                        }
                        int left = 0;
                        // VIP users count vipGift and other users count free, and extraBuy is
                        // added for both; with extraBuy 1, vipGift 3 and free 0, a VIP gets 4 and
                        // a non-VIP gets 1.
                        if (proCardInfoVO != null) {
                            left = proCardInfoVO.extraBuy +
                                    (isVip() ? proCardInfoVO.vipGift : proCardInfoVO.free);
                        } else {
                            // A null response is treated as a network failure, so the balance is
                            // never computed.
                            new NetworkErrorDialog(activity).show();
                            EventLogger.logValue("loadingpage_networkerror", "1.2");
                            callback.accept(false);
                            return;
                        }
                        // A balance of zero or less refuses access and shows the upgrade prompt
                        // that fits the user's VIP state.
                        if (left > 0) {
                            callback.accept(true);
                        } else {
                            showUpgradeDialog(activity);
                            callback.accept(false);
                        }
                    });
                });
            });
        });
    }

    public static boolean isEnabled() {
        return true;
    }

    public static void setMode(int mode) {
        AIMuscleAccess.mode = mode;
    }

    public static AIMuscleConfigParams getConfigParams() {
        return AIMuscleConfigManager.getAIMuscleConfigParams(mode);
    }

    public static boolean isLogin() {
        return BillingHelper.getInstance().isLoggedIn();
    }

    public static String getSessionKey() {
        // init runs on every call so that the union id is read from a store bound to the
        // application context.
        UserStore.getInstance().init(App.appContext);
        return UserStore.getInstance().getWeixinUnionId();
    }

    public static boolean isVip() {
        return VipManager.getInstance().isVip();
    }

    public static int getVipState() {
        return isVip() ? 1 : 0;
    }

    /**
     * VIP users get a plain notice with no purchase path. Other users get a dialog whose unlock
     * action opens the billing screen, and each choice logs its own event.
     */
    public static void showUpgradeDialog(Activity activity) {
        if (isVip()) {
            new ProUserCardNoEnoughDialog(activity).show();
            EventLogger.logValue("nothirtyuse_pop", "1.2");
            return;
        }
        UserCardNoEnoughDialog upgradeProDialog = new UserCardNoEnoughDialog(activity);
        upgradeProDialog.setCloseAction(() -> {
            EventLogger.logValue("nofreeuse_pop_cancel", "1.2");
        });
        upgradeProDialog.setUnlockProAction(() -> {
            BillingActivity.startWithType(activity, 15);
            EventLogger.logValue("nofreeuse_pop_pro", "1.2");
        });
        upgradeProDialog.show();
        EventLogger.logValue("nofreeuse_pop", "1.2");
    }

    /**
     * A stored agreement skips the dialog and answers true at once. Confirming stores the flag, so
     * later calls pass straight through. Cancelling stores nothing, so the dialog appears again on
     * the next call.
     */
    public static void confirmAgreement(Activity activity, Consumer<Boolean> consumer) {
        if (AppPrefs.isNetAgreed()) {
            consumer.accept(true);
            return;
        }
        NetAgreeDialog netAgreeDialog = new NetAgreeDialog(activity);
        netAgreeDialog.setListener(new NetAgreeDialog.NetAgreeListener() {
            @Override
            public void onConfirm() {
                AppPrefs.setNetAgreed(true);
                consumer.accept(true);
            }

            @Override
            public void onCancel() {
                consumer.accept(false);
            }
        });
        netAgreeDialog.show();
    }

}
