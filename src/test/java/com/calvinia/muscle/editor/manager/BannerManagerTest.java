/*
 * Publishes banner configs on a loopback CDN and checks how BannerManager picks them up: which
 * banners survive filtering, how new pictures are downloaded and what tapping a banner does. The
 * server is shared by the whole class, and its dispatcher answers published pictures first, then
 * published text, and otherwise the app's own assets. publish writes both the banner list and a
 * version file, and tests wait until the stored bannerVersion matches before checking anything.
 * After each test the published maps are cleared, the stored version and the downloaded config
 * file are removed, and banners are refreshed, so the next test sees the shipped set.
 */
package com.calvinia.muscle.editor.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.bean.BannerConfig;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.ConfirmDialog2;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import app.vip.WxPayApi;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class BannerManagerTest {

    /**
     * The config path is also the key in published and, minus its folder, the file name kept in
     * ConfigManager.configDir.
     */
    private static final String BANNERS = "config/banner_config_beta_2.json";

    private static MockWebServer cdn;
    /** Files published on the loopback CDN over the app's own assets. */
    private static final Map<String, String> published = new ConcurrentHashMap<>();
    /**
     * Keeps binary bodies apart from the text bodies in published; this map is checked first.
     */
    private static final Map<String, byte[]> publishedPictures = new ConcurrentHashMap<>();

    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start();
        // Pay requests are pointed at the same loopback server.
        WxPayApi.baseUrl = cdn.url("/pay/").toString();
        // Keeps the existing dispatcher so unpublished paths still receive the app's own assets.
        final Dispatcher assets = cdn.getDispatcher();
        cdn.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Drops the leading slash so paths match the relative keys used in the maps.
                String path = request.getRequestUrl().encodedPath().substring(1);
                if (publishedPictures.containsKey(path)) {
                    return new MockResponse().setBody(new Buffer().write(publishedPictures.get(path)));
                }
                String body = published.get(path);
                return body != null ? new MockResponse().setBody(body) : assets.dispatch(request);
            }
        });
    }

    @AfterClass
    public static void stopCdn() throws Exception {
        cdn.shutdown();
    }

    @After
    public void backToShippedBanners() {
        published.clear();
        publishedPictures.clear();
        // Resetting the stored version to 0 and deleting the downloaded file makes refreshBanners
        // fall back to the shipped banners.
        ConfigManager.putInt("bannerVersion", 0);
        new File(ConfigManager.configDir, "banner_config_beta_2.json").delete();
        BannerManager.refreshBanners();
    }

    /**
     * extra must be empty or end with a comma, since it is pasted straight before the bannerBeans
     * key.
     */
    private static String group(String extra, String... banners) {
        StringBuilder beans = new StringBuilder();
        for (String banner : banners) {
            beans.append(beans.length() > 0 ? "," : "").append(banner);
        }
        return "{" + extra + "\"bannerBeans\":[" + beans + "]}";
    }

    private static String banner(String name, int menuId, int type) {
        return banner(name, menuId, type, "banner_body.png");
    }

    private static String banner(String name, int menuId, int type, String image) {
        // Every banner has one image with no delay and no fade.
        return "{\"name\":\"" + name + "\",\"menuId\":" + menuId + ",\"bannerType\":" + type
                + ",\"mediaType\":\"IMAGE\",\"images\":[{\"image\":\"" + image + "\",\"delay\":0,\"fadeDuration\":0}]}";
    }

    private static void publish(int version, String... groups) {
        StringBuilder config = new StringBuilder("[");
        for (String group : groups) {
            config.append(config.length() > 1 ? "," : "").append(group);
        }
        published.put(BANNERS, config.append("]").toString());
        // The version file is what announces the new banner version, so it is written together
        // with the banner list.
        published.put("config/version_config.json", "{\"showRateUs\":true,\"bannerVersion\":" + version + "}");
    }

    private static void awaitBannerVersion(int version) {
        Flow.await(() -> ConfigManager.getInt("bannerVersion", 0) == version);
    }

    @Test
    public void newerCdnBannersReplaceTheShippedOnesByAppVersionAndCountry() throws Exception {
        publish(5,
                group("\"minVersionCode\":13,\"maxVersionCode\":0,", banner("future", 1, 0)),
                group("\"minVersionCode\":1,\"maxVersionCode\":0,", banner("everywhere", 1, 0)),
                group("\"minVersionCode\":1,\"maxVersionCode\":20,\"countries\":[\"us\"],", banner("local", 2, 0)),
                group("\"minVersionCode\":1,\"maxVersionCode\":11,\"countries\":[\"US\"],", banner("old", 2, 0)));

        Flow.home();
        // Opening home triggers the download, so the test waits until version 5 has been stored.
        awaitBannerVersion(5);

        List<BannerConfig.BannerBean> banners = BannerManager.loadBanners();
        // Of the four published groups only the "local" banner is loaded.
        assertEquals(1, banners.size());
        assertEquals("local", banners.get(0).name);
        // The stored config must equal the published text exactly, both compared as UTF-8 strings.
        assertEquals(new String(published.get(BANNERS).getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8),
                new String(java.nio.file.Files.readAllBytes(
                        new File(ConfigManager.configDir, "banner_config_beta_2.json").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void updatedBannersShowTheirNewPicturesFromTheCdn() throws Exception {
        // Real PNG bytes from the shipped assets are served under a new name, so the test can
        // compare the download byte for byte.
        publishedPictures.put("banner/banner_new.png",
                Files.readAllBytes(new File("src/main/assets/banner/banner_face.png").toPath()));
        publish(7, group("\"minVersionCode\":1,\"maxVersionCode\":0,", banner("new", 2, 0, "banner_new.png")));
        Activity splash = Flow.home();
        awaitBannerVersion(7);
        File picture = new File(BannerManager.getBannerPath("banner_new.png"));
        // The picture download happens after the version update, so the test also waits until the
        // file exists.
        Flow.await(picture::isFile);

        MainActivity.start(splash);
        MainActivity home = (MainActivity) Flow.next(splash);
        ViewPager2 pager = (ViewPager2) ((ViewGroup) home.findViewById(R.id.displayView)).getChildAt(0);
        // Walks displayView, then the ViewPager2, its RecyclerView and the first page, down to
        // that page's ImageView.
        ImageView image = (ImageView) ((ViewGroup) ((RecyclerView) pager.getChildAt(0)).getChildAt(0)).getChildAt(0);
        Flow.await(() -> image.getDrawable() != null);

        assertEquals(View.VISIBLE, image.getVisibility());
        assertArrayEquals(publishedPictures.get("banner/banner_new.png"), Files.readAllBytes(picture.toPath()));
    }

    @Test
    public void proBannersAreHiddenAndOneForAMenuThisVersionLacksAsksToUpdate() throws Exception {
        // One banner has bannerType 1 and the other has menuId 9999.
        publish(6, group("\"minVersionCode\":1,\"maxVersionCode\":0,",
                banner("pro_only", 1, 1), banner("unknown", 9999, 0)));
        Activity splash = Flow.home();
        awaitBannerVersion(6);
        // Storage permissions are granted before the tap.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        MainActivity.start(splash);
        MainActivity home = (MainActivity) Flow.next(splash);
        ViewPager2 pager = (ViewPager2) ((ViewGroup) home.findViewById(R.id.displayView)).getChildAt(0);
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        // the banner pages itself along every 2.8 s: a user taps it once it has moved and stands still
        for (int w = 0; w < 40 && !pager.isFakeDragging(); w++) {
            Flow.idle(100);
        }
        // Then waits up to 40 more steps until the drag is over and the list has stopped
        // scrolling.
        for (int w = 0; w < 40 && (pager.isFakeDragging() || list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE); w++) {
            Flow.idle(100);
        }
        View item = list.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
        // Lets 450 ms of wall-clock time pass before the tap.
        long end = System.currentTimeMillis() + 450;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(90);
        }
        Flow.click(item);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The tapped banner brings up ConfirmDialog2.
        assertTrue(dialog instanceof ConfirmDialog2 && dialog.isShowing());
        Flow.click(dialog.findViewById(R.id.tvBtnOk));
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
    }
}
