/*
 * Runs CdnManager against the loopback AiServer, which also serves CDN files put into its files
 * map. A successful start fetches the app's version file, saves it, then fetches the cdn2 host
 * file and stores both hosts in preferences. A failing version fetch stops before cdn2, and
 * request errors are counted toward rotating the user agent.
 */
package app.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calvinia.muscle.aimuscle.AiServer;
import com.calvinia.muscle.editor.Flow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CdnManagerTest {

    private AiServer cdn;
    private Application app;
    /**
     * Stays null until the init callback runs, which is what the failure test waits for.
     */
    private final AtomicReference<Boolean> fetched = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        cdn = AiServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Restored because the first test turns the test host off and CdnManager holds the flag
        // statically.
        CdnManager.useTestHost = true;
        cdn.shutdown();
    }

    /** Past the manager's 30 ms error throttle. */
    private static void pause() {
        try {
            // Sleeps past the throttle on the wall clock before idling; an interrupt is re-flagged
            // on the thread rather than lost.
            Thread.sleep(40);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Flow.idle(40);
    }

    @Test
    public void versionFileIsSavedTagsUrlsAndCdn2HostIsKeptForTheNextStart() throws Exception {
        // The version file maps config/a.json to version 7; the cdn2 file names the two hosts that
        // end up in preferences.
        cdn.files.put("muscle/gzy/v.json", "{\"config/a.json\":\"7\"}");
        cdn.files.put("gzy/cdn2.json", "{\"dispatch\":\"dispatch.example\",\"src\":\"src.example\"}");

        CdnManager.getInstance().init("muscle.json", "", "gzy", null, (ok, version) -> fetched.set(ok));
        // Waits on the saved host preference, not on the callback, since the hosts come from the
        // later cdn2 fetch.
        Flow.await(() -> app.getSharedPreferences("cdn_sp_file", 0).contains("online_src_url"));

        assertEquals(Boolean.TRUE, fetched.get());
        assertTrue(cdn.requested("gzy/cdn2.json"));
        assertEquals("{\"config/a.json\":\"7\"}", new String(Files.readAllBytes(
                new File(app.getFilesDir(), "saved_self_v.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("https://src.example/", app.getSharedPreferences("cdn_sp_file", 0).getString("online_src_url", null));
        assertEquals("https://dispatch.example/",
                app.getSharedPreferences("cdn_sp_file", 0).getString("online_dispatch_url", null));
        CdnManager.useTestHost = false;
        // With the test host off, a path listed in the saved version file gets ?v= and its
        // version, e.g. config/a.json gives ...muscle/config/a.json?v=7, while an unlisted path
        // gets no query.
        assertTrue(CdnManager.getInstance().buildUrl(true, "config/a.json").endsWith("muscle/config/a.json?v=7"));
        assertFalse(CdnManager.getInstance().buildUrl(true, "config/b.json").contains("?v="));
    }

    @Test
    public void versionServerErrorReportsFailureAndSavesNothing() {
        cdn.failing.add("muscle/gzy/v.json");

        CdnManager.getInstance().init("muscle.json", "", "gzy", null, (ok, version) -> fetched.set(ok));
        Flow.await(() -> fetched.get() != null);

        assertEquals(Boolean.FALSE, fetched.get());
        assertFalse(new File(app.getFilesDir(), "saved_self_v.json").exists());
        assertFalse(cdn.requested("gzy/cdn2.json"));
    }

    @Test
    public void serverErrorsPastTenExhaustTheHostsWhileNotFoundAndBurstsDoNotCount() {
        CdnManager manager = CdnManager.getInstance();
        manager.init("muscle.json", "", "gzy", null, null);
        String userAgent = manager.getUserAgent();

        // Twenty 404s are expected not to count toward the error limit.
        for (int i = 0; i < 20; i++) {
            pause();
            manager.onRequestError(null, 404, null);
        }
        for (int i = 0; i < 10; i++) {
            pause();
            // The second call of each pair falls inside the throttle, so each pair counts once:
            // ten counted server errors in all.
            manager.onRequestError(null, 500, null);
            manager.onRequestError(null, 500, null);
        }
        assertEquals(userAgent, manager.getUserAgent());

        // no backup host is known here, so the next server error exhausts the list and rotates the user agent
        pause();
        manager.onRequestError(null, 503, null);
        assertNotEquals(userAgent, manager.getUserAgent());
    }
}
