/*
 * Singleton that drives WeChat login, payment, logout, VIP record queries and gift redemption.
 * Outgoing actions go either to the WeChat app through the OpenSDK IWXAPI, or to the pay server
 * via post. post flattens a request into a map, sends it and hands back resultCode and the data
 * node. Outcomes go to the one WxPayCallback set by setCallback and are skipped when none is set;
 * some methods also take their own callback. init must run before WeChat is reachable. payingSku
 * carries the pending sku from pay to onPayResp.
 */
package app.vip;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prilaren.feedback.http.HttpError;
import com.prilaren.feedback.http.NetworkClient;
import com.prilaren.utils.JsonUtil;
import com.prilaren.wxpay.wx.wechatpay1.bean.RedeemRequest;
import com.prilaren.wxpay.wx.wechatpay1.bean.RedeemResponse;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxLoginRequest;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxLogoutRequest;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxOrderRequest;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxOrderResponse;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxRecordRequest;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxRecordResponse;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxUserInfo;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxVipItem;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WeChat login and WeChat Pay client: the OpenSDK for the WeChat app, the own pay server for orders and VIP records.
 */
public class WxPayApi {

    /**
     * Used both to register with the OpenSDK and as appId in every pay request.
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    // base address of the pay/login server; tests point it at a loopback server
    public static String baseUrl = "https://pay.muscle-editor.example/";

    /**
     * A default mapper: unlike TextArtApi's, unknown response fields make treeToValue throw, and
     * callers then treat the reply as a failure.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final WxPayApi instance = new WxPayApi();

    /**
     * Only the application context is kept, so this long-lived singleton does not hold on to an
     * Activity.
     */
    private Context context;
    private IWXAPI api;
    /**
     * A single listener: setting a new one replaces the old. Every result path checks it for null,
     * because it may be unset.
     */
    private WxPayCallback callback;
    /**
     * The sku of the order handed to WeChat, read and cleared by onPayResp. A second pay before
     * the response arrives overwrites it.
     */
    private String payingSku;

    public interface WxPayCallback {
        void onRecords(List<WxVipItem> items);

        void onRecordsError();

        void onPaySuccess(String sku);

        void onPayFailed(String sku);

        void onPayCancel();

        void onLoginSuccess();

        void onLoginFailed();

        void onUserInfo();

        void onAuthFailed();

        void onLogoutSuccess();

        void onLogoutError();

        void onStateChanged(boolean ready);

        void onRedeemResult(int code, boolean success);

        void onGiftRedeemed(String goodsId, boolean success);
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * resultCode is -1 for a network error, an unreadable reply or a missing field; otherwise it
     * is the server's value.
     */
    private interface ServerCallback {
        void onResult(int resultCode, JsonNode data);
    }

    public static WxPayApi getInstance() {
        return instance;
    }

    /**
     * Until this runs, api is null, so isWxInstalled is false and pay and sendAuthRequest fail at
     * once. registerApp binds APP_ID for later sendReq calls.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        api = WXAPIFactory.createWXAPI(this.context, APP_ID, false);
        api.registerApp(APP_ID);
    }

    public WxPayCallback getCallback() {
        return callback;
    }

    public void setCallback(WxPayCallback callback) {
        this.callback = callback;
    }

    /**
     * False both before init and when WeChat is missing.
     */
    public boolean isWxInstalled() {
        return api != null && api.isWXAppInstalled();
    }

    private String deviceCode() {
        return UserStore.getInstance().getUserUuid();
    }

    private String unionId() {
        return UserStore.getInstance().getWeixinUnionId();
    }

    /**
     * Refreshes the stored login with the server; false when no WeChat account is bound.
     */
    public boolean autoLogin() {
        // Skips the server when no union id is stored, whether it is null or the empty string that
        // logout leaves behind.
        if (TextUtils.isEmpty(unionId())) {
            return false;
        }
        login();
        return true;
    }

    private void login() {
        WxLoginRequest request = new WxLoginRequest();
        request.deviceCode = deviceCode();
        request.unionId = unionId();
        // The outcome reaches only the listener: resultCode 0 is success, and any other code,
        // including -1, is failure.
        post("wx/login", request, (resultCode, data) -> {
            if (callback == null) {
                return;
            }
            if (resultCode == 0) {
                callback.onLoginSuccess();
            } else {
                callback.onLoginFailed();
            }
        });
    }

    /**
     * Only sends the request. The authorization code arrives outside this class, and exchangeCode
     * takes it from there.
     */
    public void sendAuthRequest() {
        if (!isWxInstalled()) {
            if (callback != null) {
                callback.onAuthFailed();
            }
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for profile access; WeChat echoes state back in its response.
        req.scope = "snsapi_userinfo";
        req.state = "wx_login";
        api.sendReq(req);
    }

    /**
     * Exchanges the code of a WeChat authorization for the user info and binds it on the server.
     */
    public void exchangeCode(String code, final ResultCallback resultCallback) {
        // Sent as a map, which post passes on without bean conversion.
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("deviceCode", deviceCode());
        post("wx/auth", body, (resultCode, data) -> {
            WxUserInfo userInfo = null;
            if (resultCode == 0 && data != null) {
                try {
                    userInfo = MAPPER.treeToValue(data, WxUserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A missing union id counts as failure even when the server returned 0, because later
            // login, pay and record calls send it.
            if (userInfo == null || TextUtils.isEmpty(userInfo.unionid)) {
                if (callback != null) {
                    callback.onAuthFailed();
                }
                resultCallback.onResult(false);
                return;
            }
            // Stores the profile and the union id before calling login, because login reads the
            // union id back from UserStore.
            UserStore.getInstance().setWeixinInfo(JsonUtil.toJson(userInfo));
            UserStore.getInstance().setWeixinUnionId(userInfo.unionid);
            if (callback != null) {
                callback.onUserInfo();
            }
            login();
            // Success is reported right after login is started, not after it completes; login's
            // own outcome arrives later through onLoginSuccess or onLoginFailed.
            resultCallback.onResult(true);
        });
    }

    public void logout() {
        WxLogoutRequest request = new WxLogoutRequest();
        request.deviceCode = deviceCode();
        request.unionId = unionId();
        // Local WeChat data is cleared only when the server confirms. On failure it is kept, so
        // autoLogin still finds the union id.
        post("wx/logout", request, (resultCode, data) -> {
            if (resultCode == 0) {
                UserStore.getInstance().setWeixinInfo("");
                UserStore.getInstance().setWeixinUnionId("");
                if (callback != null) {
                    callback.onLogoutSuccess();
                }
            } else if (callback != null) {
                callback.onLogoutError();
            }
        });
    }

    /**
     * Orders the product on the server and hands the prepay order to the WeChat app.
     */
    public void pay(final String sku) {
        // Without WeChat, or before init, the sku fails at once and no order is created.
        if (!isWxInstalled()) {
            if (callback != null) {
                callback.onPayFailed(sku);
            }
            return;
        }
        WxOrderRequest request = new WxOrderRequest();
        request.deviceCode = deviceCode();
        request.unionId = unionId();
        request.goodsId = sku;
        post("wx/order", request, (resultCode, data) -> {
            WxOrderResponse order = null;
            if (resultCode == 0 && data != null) {
                try {
                    order = MAPPER.treeToValue(data, WxOrderResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // An order without prepayId cannot be paid, so it fails just like an error code or an
            // unreadable reply.
            if (order == null || TextUtils.isEmpty(order.prepayId)) {
                if (callback != null) {
                    callback.onPayFailed(sku);
                }
                return;
            }
            PayReq req = new PayReq();
            req.appId = APP_ID;
            req.partnerId = order.partnerId;
            req.prepayId = order.prepayId;
            req.packageValue = order.packageValue;
            req.nonceStr = order.nonceStr;
            req.timeStamp = order.timeStamp;
            req.sign = order.sign;
            // Set before sendReq so that onPayResp can name the sku, and cleared again if WeChat
            // does not take the request.
            payingSku = sku;
            if (!api.sendReq(req) && callback != null) {
                payingSku = null;
                callback.onPayFailed(sku);
            }
        });
    }

    /**
     * Result of WeChat Pay, from WXPayEntryActivity.
     */
    public void onPayResp(int errCode) {
        // Taken and cleared first, so a repeated response cannot report the same sku twice. sku is
        // null when no payment was pending.
        String sku = payingSku;
        payingSku = null;
        if (callback == null) {
            return;
        }
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            callback.onPaySuccess(sku);
        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            // A cancel passes no sku to the listener.
            callback.onPayCancel();
        } else {
            callback.onPayFailed(sku);
        }
    }

    /**
     * Queries the VIP records of this device and WeChat account.
     */
    public void queryRecords(final VipManager.VipCallback vipCallback) {
        // Both the given vipCallback and the shared listener hear the outcome, and either may be
        // null.
        WxRecordRequest request = new WxRecordRequest();
        request.deviceCode = deviceCode();
        request.unionId = unionId();
        post("wx/record", request, (resultCode, data) -> {
            WxRecordResponse response = null;
            if (resultCode == 0 && data != null) {
                try {
                    response = MAPPER.treeToValue(data, WxRecordResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Failure covers a network error, a nonzero code, missing data or a reply the mapper
            // cannot read.
            if (response == null) {
                if (vipCallback != null) {
                    vipCallback.onVipItemsFailed();
                }
                if (callback != null) {
                    callback.onRecordsError();
                }
                return;
            }
            if (vipCallback != null) {
                vipCallback.onVipItemsLoaded(response.record);
            }
            if (callback != null) {
                callback.onRecords(response.record);
            }
        });
    }

    /**
     * Sends the gift code with this device and account. Nothing is reported when no listener is
     * set.
     */
    public void redeemGift(String giftCode) {
        RedeemRequest request = new RedeemRequest(deviceCode(), unionId(), giftCode);
        post("wx/redeem", request, (resultCode, data) -> {
            if (callback == null) {
                return;
            }
            RedeemResponse response = null;
            if (resultCode == 0 && data != null) {
                try {
                    response = MAPPER.treeToValue(data, RedeemResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A failed reply reports its raw resultCode, for example -1 for a network error; a
            // parsed reply goes to onGiftRedeemed with its goods id.
            if (response == null) {
                callback.onRedeemResult(resultCode, false);
            } else {
                callback.onGiftRedeemed(response.getGoodsId(), false);
            }
        });
    }

    /**
     * A Map request is used as it is; any other request is flattened by Jackson into a map of its
     * fields.
     */
    private void post(String path, Object request, final ServerCallback serverCallback) {
        Map<String, Object> body;
        if (request instanceof Map) {
            body = (Map<String, Object>) request;
        } else {
            body = MAPPER.convertValue(request, new TypeReference<Map<String, Object>>() {
            });
        }
        NetworkClient.getInstance().requestWithBody(baseUrl + path, body, new NetworkClient.MessageListener() {
            @Override
            public void onError(HttpError error, String errorMsg) {
                // Any HTTP error becomes resultCode -1 with no data, the same as an unreadable
                // reply.
                serverCallback.onResult(-1, null);
            }

            @Override
            public void onSuccess(String result) {
                int resultCode = -1;
                JsonNode data = null;
                try {
                    JsonNode node = MAPPER.readTree(result);
                    // path with asInt(-1) gives -1 when resultCode is missing or cannot be read as
                    // a number. For example, {"data":{}} gives -1.
                    resultCode = node.path("resultCode").asInt(-1);
                    // data is null when the reply has no data field.
                    data = node.get("data");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                serverCallback.onResult(resultCode, data);
            }
        });
    }
}
