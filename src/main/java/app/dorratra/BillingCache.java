/*
 * Persists the login flag, the user profile and three separate VIP states in one MMKV store,
 * keeping each object as a JSON string under its own key. A single lazily created instance reads
 * the login flag and the user profile in its constructor, so later isLogin calls are answered from
 * memory, while the VIP getters parse the stored JSON on every call. Setters serialize with
 * JsonUtil and write through the editor. A parse or serialize failure is printed and becomes a
 * null result or a skipped write.
 */
package app.dorratra;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.utils.JsonUtil;
import com.prilaren.wxpay.billing.bean.VipState;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxUserInfo;
import com.tencent.mmkv.MMKV;

import java.io.IOException;

public class BillingCache {
    /**
     * Every key used below lives in this one named store, so opening a different ID would hide all
     * previously saved values.
     */
    private MMKV store = MMKV.mmkvWithID("wx_userinfo");
    /**
     * Mirrors the is_login key; it is volatile so a flag set on one thread is seen by readers on
     * other threads.
     */
    private volatile boolean loggedIn;
    private WxUserInfo userInfo;

    public static BillingCache getInstance() {
        return InstanceHolder.instance;
    }

    private void restoreState() {
        loggedIn = store.getBoolean("is_login", false);
        getVipState();
        userInfo = getUserInfo();
    }

    /**
     * Only the vip_state key is reset; rate_vip_state and reward_vip_state keep their values.
     */
    public void clearVipState() {
        store.edit().putString("vip_state", null).apply();
    }

    public VipState getRateVipState() {
        String json = store.getString("rate_vip_state", null);
        if (json == null) return null;
        try {
            return JsonUtil.readValue(json, new TypeReference<VipState>() {});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public VipState getRewardVipState() {
        String json = store.getString("reward_vip_state", null);
        if (json == null) return null;
        try {
            return JsonUtil.readValue(json, new TypeReference<VipState>() {});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the in-memory profile when it is set; otherwise it parses the stored userInfo JSON
     * on each call without assigning the result to the field.
     */
    public WxUserInfo getUserInfo() {
        if (userInfo != null) return userInfo;
        String json = store.getString("userInfo", null);
        if (json == null) return null;
        try {
            return JsonUtil.readValue(json, new TypeReference<WxUserInfo>() {});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public VipState getVipState() {
        String json = store.getString("vip_state", null);
        if (json == null) return null;
        try {
            return JsonUtil.readValue(json, new TypeReference<VipState>() {});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Private so that the holder below creates the only instance; restoring here means the first
     * getInstance call triggers the store reads.
     */
    private BillingCache() {
        restoreState();
    }

    public boolean isLogin() {
        return loggedIn;
    }

    /**
     * A null info writes null under userInfo and clears the field. If serialization throws, that
     * happens before putString, so neither the store nor the field changes.
     */
    public void setUserInfo(WxUserInfo info) {
        String json = null;
        try {
            json = info != null ? JsonUtil.writeValueAsString(info) : null;
            store.edit().putString("userInfo", json).apply();
            userInfo = info;
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public void setLogin(boolean loggedIn) {
        this.loggedIn = loggedIn;
        store.edit().putBoolean("is_login", loggedIn).apply();
    }

    public void setRateVipState(VipState state) {
        String json = null;
        try {
            json = state != null ? JsonUtil.writeValueAsString(state) : null;
            store.edit().putString("rate_vip_state", json).apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public void setRewardVipState(VipState state) {
        String json = null;
        try {
            json = state != null ? JsonUtil.writeValueAsString(state) : null;
            store.edit().putString("reward_vip_state", json).apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public void setVipState(VipState state) {
        String json = null;
        try {
            json = state != null ? JsonUtil.writeValueAsString(state) : null;
            store.edit().putString("vip_state", json).apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The holder class is loaded on the first getInstance call, which gives lazy creation whose
     * initialization the JVM runs once.
     */
    private static class InstanceHolder {
        public static final BillingCache instance = new BillingCache();
    }

}
