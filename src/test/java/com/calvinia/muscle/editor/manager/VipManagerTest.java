/*
 * Checks that VipManager grants VIP only after a successful WeChat payment event and drops it
 * again on a VipUpdateEvent. Payment events are posted on EventBusProvider's bus, while the
 * resulting BuySuccessEvents are collected by a subscriber registered on EventBus.getDefault().
 * The finally block unregisters the subscriber and resets VIP whether or not the assertions
 * passed, so no state leaks into other tests.
 */
package com.calvinia.muscle.editor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.MainActivityTest;
import com.calvinia.muscle.editor.event.BuySuccessEvent;
import com.prilaren.wxpay.billing.event.VipUpdateEvent;
import com.prilaren.wxpay.billing.event.WxPayEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.dorratra.EventBusProvider;
import app.vip.WxPayApi;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class VipManagerTest {

    private static MockWebServer cdn;

    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start();
        // Pay requests are pointed at the loopback server for the whole class.
        WxPayApi.baseUrl = cdn.url("/pay/").toString();
    }

    @AfterClass
    public static void stopCdn() throws Exception {
        cdn.shutdown();
    }

    /**
     * Records every BuySuccessEvent it receives, in order, so the test can inspect failures as
     * well as successes.
     */
    public static class Purchases {
        final List<BuySuccessEvent> events = new ArrayList<>();

        @Subscribe
        public void onBuy(BuySuccessEvent event) {
            events.add(event);
        }
    }

    @Test
    public void onlyASuccessfulPaymentMakesTheUserVip() {
        Flow.home();
        // VipManager must be ready before events are posted, or they would not change its state.
        MainActivityTest.awaitVipManager();
        Purchases purchases = new Purchases();
        EventBus.getDefault().register(purchases);
        try {
            assertFalse(VipManager.getInstance().isVip());

            EventBusProvider.getEventBus().post(new WxPayEvent(-2, "manlook_vip_year_1c917bbfa9fed865"));
            // An error code of -2 leaves the user without VIP.
            assertFalse(VipManager.getInstance().isVip());

            EventBusProvider.getEventBus().post(new WxPayEvent(0, "manlook_vip_year_1c917bbfa9fed865"));
            // Code 0 makes the user VIP as soon as the post returns.
            assertTrue(VipManager.getInstance().isVip());

            // Each payment event yields one BuySuccessEvent: first a failure, then a success.
            assertEquals(2, purchases.events.size());
            assertFalse(purchases.events.get(0).isSuccess());
            assertTrue(purchases.events.get(1).isSuccess());
            // For the year product the success event carries the key "year".
            assertEquals("year", purchases.events.get(1).getKey());
        } finally {
            EventBus.getDefault().unregister(purchases);
            // Code 0 with no data clears VIP, as the check after the finally block shows.
            EventBusProvider.getEventBus().post(new VipUpdateEvent(0, null));
        }
        assertFalse(VipManager.getInstance().isVip());
    }
}
