/*
 * Serves the app's billing and WeChat login calls from in-memory maps on a local MockWebServer.
 * start installs a dispatcher that reads the path and JSON body and builds the answer under the
 * instance lock. It also points WxPayApi at the server and resets VipManager's event-bus
 * registration and the app's login state. The test seeds data through addWechatUser, grant and
 * addGift, and reads back orders, paths and called. answer covers auth, login, logout, order,
 * record and redeem, each wrapped by result in a resultCode plus optional data. fromWechat builds
 * the Intent the WeChat app would deliver to the app's entry activity.
 */
package com.calvinia.muscle.editor;

import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.dorratra.BillingCache;
import app.dorratra.EventBusProvider;
import app.vip.WxPayApi;
import com.calvinia.muscle.editor.manager.VipManager;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.RuntimeEnvironment;

/**
 * Loopback stand-in for the billing and login server behind WxPayApi.baseUrl. It keeps accounts, orders, VIP records
 * and gift codes, and answers from them. Every device starts unpaid: only {@link #grant} or a gift code the test adds
 * gives a VIP record.
 */
public final class BillingServer {

    /**
     * One shared Jackson mapper serves all instances for parsing bodies and writing answers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public final MockWebServer server = new MockWebServer();
    /**
     * VIP records keyed by owner, a device code or a union id; wx/record reads both.
     */
    private final Map<String, List<ObjectNode>> records = new HashMap<>();
    /**
     * WeChat profiles keyed by the authorization code that wx/auth receives.
     */
    private final Map<String, ObjectNode> wechatUsers = new HashMap<>();
    /**
     * Device code to the union id logged in on it; written by login, removed by logout.
     */
    private final Map<String, String> bindings = new HashMap<>();
    /**
     * Gift code to the goods id that redeeming it reports.
     */
    private final Map<String, String> gifts = new HashMap<>();
    /**
     * Codes already redeemed; each code works once.
     */
    private final Set<String> usedGifts = new HashSet<>();
    /**
     * Every order created, in order; ids are numbered from this list's size.
     */
    public final List<JsonNode> orders = new ArrayList<>();
    /**
     * Every request path seen, leading slash removed, in arrival order.
     */
    public final List<String> paths = new ArrayList<>();

    /** Starts the server and points the app at it; the app process state of an earlier test is dropped. */
    public static BillingServer start() throws IOException {
        BillingServer billing = new BillingServer();
        billing.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // Drops the leading slash, so /wx/order becomes wx/order as the switch
                    // expects.
                    String path = request.getRequestUrl().encodedPath().substring(1);
                    // A body that is not valid JSON throws IOException and is answered with 400.
                    JsonNode body = MAPPER.readTree(request.getBody().readUtf8());
                    // MockWebServer dispatches on its own threads, so this takes the same lock as
                    // the synchronized test methods.
                    synchronized (billing) {
                        billing.paths.add(path);
                        return new MockResponse().setBody(MAPPER.writeValueAsString(billing.answer(path, body)));
                    }
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        billing.server.start();
        // The app builds its endpoint URLs from this base, which ends in a slash.
        WxPayApi.baseUrl = billing.server.url("/").toString();
        // Unregistering VipManager keeps an earlier test's subscription from reacting to this
        // test's events.
        if (EventBusProvider.getEventBus().isRegistered(VipManager.getInstance())) {
            EventBusProvider.getEventBus().unregister(VipManager.getInstance());
        }
        // Clears the cached login and user info from any earlier test, so the app begins as a
        // guest.
        BillingCache.getInstance().setLogin(false);
        BillingCache.getInstance().setUserInfo(null);
        return billing;
    }

    /** A WeChat account whose authorization code is {@code code}. */
    public synchronized void addWechatUser(String code, String unionId, String nickname) {
        ObjectNode user = MAPPER.createObjectNode();
        user.put("unionid", unionId);
        user.put("nickname", nickname);
        // The openid is derived from the union id, so a union id u1 gives o_u1.
        user.put("openid", "o_" + unionId);
        wechatUsers.put(code, user);
    }

    /** The test's own purchase: a VIP record for a device code or union id, expiring at {@code expiredTime} (0 = never). */
    public synchronized void grant(String owner, long expiredTime) {
        ObjectNode record = MAPPER.createObjectNode();
        record.put("item", "vip");
        record.put("expiredTime", expiredTime);
        // Records add up per owner; several grants give several VIP records.
        records.computeIfAbsent(owner, k -> new ArrayList<>()).add(record);
    }

    public synchronized void addGift(String giftCode, String goodsId) {
        gifts.put(giftCode, goodsId);
    }

    public synchronized boolean called(String path) {
        return paths.contains(path);
    }

    private ObjectNode answer(String path, JsonNode body) {
        // Missing fields read as empty strings, which the login and redeem branches test for.
        String device = body.path("deviceCode").asText("");
        String unionId = body.path("unionId").asText("");
        ObjectNode data = MAPPER.createObjectNode();
        switch (path) {
            case "wx/auth": {
                ObjectNode user = wechatUsers.get(body.path("code").asText());
                // An unknown code gives -1 with no data.
                return user == null ? result(-1, null) : result(0, user);
            }
            case "wx/login":
                // Login needs a union id that belongs to a user added through addWechatUser.
                if (unionId.isEmpty() || !isKnownUser(unionId)) {
                    return result(-1, null);
                }
                // A device holds one binding; a later login on it replaces the earlier union id.
                bindings.put(device, unionId);
                return result(0, data);
            case "wx/logout":
                bindings.remove(device);
                return result(0, data);
            case "wx/order": {
                ObjectNode order = MAPPER.createObjectNode();
                // The id is taken before the add, so the first order is o1 and the nonce and sign
                // below are n1 and s1.
                order.put("orderId", "o" + (orders.size() + 1));
                order.put("goodsId", body.path("goodsId").asText());
                order.put("deviceCode", device);
                order.put("state", "UNPAID");
                orders.add(order);
                data.put("orderId", order.get("orderId").asText());
                data.put("partnerId", "1900000109");
                data.put("prepayId", "wx" + order.get("orderId").asText());
                data.put("nonceStr", "n" + orders.size());
                data.put("timeStamp", "1700000000");
                data.put("packageValue", "Sign=WXPay");
                data.put("sign", "s" + orders.size());
                return result(0, data);
            }
            case "wx/record": {
                ArrayNode list = data.putArray("record");
                // The device's records come first, then the union id's when the body names one;
                // bindings are not consulted.
                list.addAll(records.getOrDefault(device, new ArrayList<>()));
                if (!unionId.isEmpty()) {
                    list.addAll(records.getOrDefault(unionId, new ArrayList<>()));
                }
                return result(0, data);
            }
            case "wx/redeem": {
                String code = body.path("giftCode").asText();
                // An unknown gift code gives -310.
                if (!gifts.containsKey(code)) {
                    return result(-310, null);
                }
                // Set.add returns false for a code already present, so a second redeem gives -311.
                if (!usedGifts.add(code)) {
                    return result(-311, null);
                }
                // The gift becomes a never-expiring VIP record for the union id if one was sent,
                // otherwise for the device.
                grant(unionId.isEmpty() ? device : unionId, 0);
                data.put("goodsId", gifts.get(code));
                return result(0, data);
            }
            default:
                // Any other path gives -404.
                return result(-404, null);
        }
    }

    /**
     * Linear scan of every added user's union id; returns false when no user has been added.
     */
    private boolean isKnownUser(String unionId) {
        for (ObjectNode user : wechatUsers.values()) {
            if (unionId.equals(user.get("unionid").asText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps an answer as resultCode, with data added only when it is not null.
     */
    private static ObjectNode result(int code, JsonNode data) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("resultCode", code);
        if (data != null) {
            node.set("data", data);
        }
        return node;
    }

    /** The Intent with which the WeChat app hands a result to the app's {@code entry} activity. */
    public static Intent fromWechat(Class<?> entry, BaseResp resp) {
        // The SDK reads the message content, SDK version, sending package and checksum from these
        // extras.
        String content = "weixin://sendresp?appid=" + WxPayApi.APP_ID;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), entry);
        intent.putExtras(extras);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_sdkVersion", 0x27000D00);
        intent.putExtra("_mmessage_appPackage", "com.tencent.mm");
        // The checksum is computed from the same content, version number and package put above, so
        // any change to one of them must be made here too.
        intent.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0x27000D00, "com.tencent.mm"));
        return intent;
    }
}
