/*
 * Drives AIMuscleAccess.checkAccess from the home screen against AiServer. Before network use is
 * agreed, it shows an agreement prompt whose answer is stored; after that it queries the user's
 * cards. It reports access true, false with a pro offer, or false with a network error.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calvinia.muscle.aimuscle.AiServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.cn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AIMuscleAccessTest {

    private AiServer ai;
    private MainActivity home;
    /**
     * Null until checkAccess reports, so awaiting non-null waits for the decision.
     */
    private final AtomicReference<Boolean> access = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        ai = AiServer.start();
        home = Flow.home();
    }

    @After
    public void tearDown() throws Exception {
        ai.shutdown();
    }

    /**
     * For tests that have already set the agreement, so no prompt blocks the result.
     */
    private void check() {
        AIMuscleAccess.checkAccess(home, access::set);
        Flow.await(() -> access.get() != null);
    }

    @Test
    public void firstUseAsksToAgreeAndRefusingDenies() {
        AIMuscleAccess.checkAccess(home, access::set);
        // Idles instead of awaiting because no result arrives until the prompt is answered.
        Flow.idle(100);
        assertNotNull(AiServer.findText(home, home.getString(R.string.start_net_agree_title)));

        Flow.click(home.getWindow().getDecorView().findViewById(R.id.tv_no));

        assertEquals(Boolean.FALSE, access.get());
        assertFalse(AppPrefs.isNetAgreed());
        // Refusing ends the check before any card query reaches the server.
        assertFalse(ai.requested("procard/query"));
    }

    @Test
    public void agreeingIsKeptAndAFreeCardLetsTheUserIn() {
        AIMuscleAccess.checkAccess(home, access::set);
        Flow.idle(100);
        Flow.click(home.getWindow().getDecorView().findViewById(R.id.tv_ok));
        // AiServer starts with three free cards, which is what grants access here.
        Flow.await(() -> access.get() != null);

        assertEquals(Boolean.TRUE, access.get());
        assertTrue(AppPrefs.isNetAgreed());
        assertTrue(ai.requested("procard/query"));
    }

    @Test
    public void unpaidUserWithoutCardsIsOfferedProInstead() {
        AppPrefs.setNetAgreed(true);
        // The card query then reports zero free cards.
        ai.freeCards = 0;

        check();

        assertEquals(Boolean.FALSE, access.get());
        Flow.click(AiServer.findText(home, home.getString(R.string.start_unlock_pro)));
        Intent billing = shadowOf(home).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        assertEquals(15, billing.getIntExtra("enterType", 0));
        // Clicking the offer removes it from the screen as it opens billing.
        assertNull(AiServer.findText(home, home.getString(R.string.start_unlock_pro)));
    }

    @Test
    public void quotaServerErrorShowsNetworkError() {
        AppPrefs.setNetAgreed(true);
        // A prefix, so every procard request, the card query included, gets a 500.
        ai.failing.add("procard/");

        check();

        assertEquals(Boolean.FALSE, access.get());
        assertNotNull(AiServer.findText(home, home.getString(R.string.net_error)));
    }
}
