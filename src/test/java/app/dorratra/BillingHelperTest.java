/*
 * Each test optionally gives the billing server a record expiring at a chosen time for this
 * device's user id. It then starts the home screen and waits for two VIP update events. Finally it
 * checks VipManager, the cached VIP state or the settings screen.
 */
package app.dorratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.calvinia.muscle.editor.BillingServer;
import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.activity.SettingActivity;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.manager.VipManager;
import com.prilaren.wxpay.billing.bean.VipState;
import com.prilaren.wxpay.billing.event.VipUpdateEvent;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.vip.UserStore;
import okhttp3.mockwebserver.MockWebServer;

/** The VIP state the app derives at start from the billing server's records of this device. */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    private MockWebServer cdn;
    private BillingServer billing;
    private final Updates updates = new Updates();

    /**
     * Counts VIP updates; priority -1 places it after default-priority subscribers of the same
     * thread mode, so the app's own handlers have run when the count rises.
     */
    public static class Updates {
        /**
         * Written by event delivery and read from the waiting test, hence volatile.
         */
        volatile int count;

        @Subscribe(priority = -1)
        public void onVipUpdate(VipUpdateEvent event) {
            count++;
        }
    }

    @Before
    public void startServers() throws Exception {
        cdn = CdnServer.start();
        billing = BillingServer.start();
        // Registered before any app start so no update is missed, and unregistered afterwards
        // since the bus is shared.
        EventBusProvider.getEventBus().register(updates);
    }

    @After
    public void stopServers() throws Exception {
        EventBusProvider.getEventBus().unregister(updates);
        cdn.shutdown();
        billing.server.shutdown();
    }

    private MainActivity startWithRecord(Long expiredTime) {
        // The user store must be initialised first so the user id exists to grant the record
        // against.
        UserStore.getInstance().init(RuntimeEnvironment.getApplication());
        if (expiredTime != null) {
            billing.grant(UserStore.getInstance().getUserUuid(), expiredTime);
        }
        MainActivity home = Flow.home();
        // The start is treated as settled once at least two VIP updates have arrived.
        Flow.await(() -> updates.count >= 2);
        return home;
    }

    private SettingActivity settings(MainActivity home) {
        Flow.click(home.findViewById(R.id.ivBtnSetting));
        return (SettingActivity) Flow.next(home);
    }

    @Test
    public void freeUserIsRefusedVipAndOfferedTheUpgrade() {
        SettingActivity settings = settings(startWithRecord(null));

        assertFalse(VipManager.getInstance().isVip());
        assertEquals(View.GONE, settings.findViewById(R.id.rlVipPro).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlBtnUpdateToPro).getVisibility());
    }

    @Test
    public void expiredRecordIsNotVip() {
        // A record that ended a day ago.
        startWithRecord(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));

        VipState state = BillingCache.getInstance().getVipState();
        // The cached state still marks a VIP record, but it is not effective, and VipManager
        // follows effectiveness.
        assertTrue(state.isVip);
        assertFalse(state.isVipEffective());
        assertFalse(VipManager.getInstance().isVip());
    }

    @Test
    public void paidRecordIsVipAndSettingsShowTheExpiryDate() {
        long expires = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30);
        SettingActivity settings = settings(startWithRecord(expires));

        assertTrue(VipManager.getInstance().isVip());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlVipPro).getVisibility());
        // The expected text embeds the expiry as yyyy/MM/dd in the default time zone.
        String date = new SimpleDateFormat("yyyy/MM/dd").format(new Date(expires));
        assertEquals(settings.getString(R.string.cn_user_level_limited_vip, date),
                ((TextView) settings.findViewById(R.id.tv_user_level)).getText().toString());
    }
}
