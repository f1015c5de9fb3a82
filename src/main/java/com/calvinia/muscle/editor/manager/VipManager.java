/*
 * Tracks whether the user currently has VIP status, through a single shared instance. init
 * registers it on EventBusProvider's bus and initializes billing. After that, VipUpdateEvent and
 * WxPayEvent update isVip, and the manager posts VipChangeEvent or BuySuccessEvent on the default
 * EventBus for the UI. getVipType maps the four known product ids to a plan name.
 */
package com.calvinia.muscle.editor.manager;

import android.content.Context;

import app.dorratra.BillingCache;
import app.dorratra.BillingHelper;
import app.dorratra.EventBusProvider;

import com.prilaren.wxpay.billing.bean.VipState;
import com.prilaren.wxpay.billing.event.VipUpdateEvent;
import com.prilaren.wxpay.billing.event.WxPayEvent;
import com.calvinia.muscle.editor.event.BuySuccessEvent;
import com.calvinia.muscle.editor.event.VipChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressWarnings({"StatementWithEmptyBody", "unused"})
public class VipManager {

    // Created lazily by getInstance with a second null check inside the lock.
    private static VipManager instance;

    // False until the first VipUpdateEvent or successful WxPayEvent arrives; later events
    // overwrite it.
    private boolean isVip = false;

    public static VipManager getInstance() {
        if (instance == null) {
            synchronized (VipManager.class) {
                if (instance == null) {
                    instance = new VipManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // The subscriber methods below receive events only after this registration.
        EventBusProvider.getEventBus().register(this);
        BillingHelper.getInstance().init(context);
    }

    public boolean isVip() {
        return isVip;
    }

    private void checkVipState() {
        VipState vipState = BillingCache.getInstance().getVipState();
        if (vipState != null) {
            vipState.isVipEffective();
        }
    }

    private void checkExpiry() {
        VipState vipState = BillingCache.getInstance().getVipState();
        if (vipState != null) {
            if (vipState.isVipEffective()) {
                // Vip has effect
                long expiredTime = vipState.expiredTime;
                // An expiry time of 0 ends the check.
                if (expiredTime == 0) {
                    return;
                }
                // Milliseconds left. 90 days is 1000*60*60*24*90 = 7,776,000,000 ms, which exceeds
                // the int range, so the product starts from 1000L and is computed as long.
                long delta = expiredTime - System.currentTimeMillis();
                if (delta < 1000L * 60 * 60 * 24 * 90) {
                    // Expires in less than 90 days
                } else if (delta == 1000L * 60 * 60 * 24 * 90) {
                    // Expires in exactly 90 days
                } else {
                }
            }
        }
    }

    public String getVipType(String sku) {
        // An unknown or null sku yields an empty string.
        if ("manlook_vip_week_782578a2ff110086".equals(sku)) {
            return "weekly";
        } else if ("manlook_vip_month_caa7c92295a46355".equals(sku)) {
            return "monthly";
        } else if ("manlook_vip_year_1c917bbfa9fed865".equals(sku)) {
            return "year";
        } else if ("manlook_vip_forever_9d15a3736b29aa53".equals(sku)) {
            return "permanent";
        }
        return "";
    }

    @Subscribe
    public void onVipUpdate(VipUpdateEvent event) {
        VipState vipState = event.vipState;
        // Any update without an effective state, including a null one, clears VIP.
        if (vipState != null && vipState.isVipEffective()) {
            isVip = true;
        } else {
            isVip = false;
        }
        checkVipState();
        checkExpiry();

        // 检测完VIP信息之后，通知UI更新
        EventBus.getDefault().post(new VipChangeEvent());
    }

    @Subscribe
    public void onPurchased(WxPayEvent event) {
        // resultCode 0 counts as success and grants VIP. Other codes leave isVip unchanged, but
        // BuySuccessEvent is still posted with success false.
        if (event.resultCode == 0) {
            isVip = true;
        }
        EventBus.getDefault().post(new BuySuccessEvent(event.resultCode == 0, event.sku));
    }

}
