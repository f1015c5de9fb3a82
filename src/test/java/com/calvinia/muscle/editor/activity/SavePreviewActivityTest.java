/*
 * Robolectric tests for the result screen shown after a photo export. Each test writes a
 * watermarked file into DCIM/manlook and a clean file into the cache, then opens the screen with
 * both paths and checks what it starts: share through a chooser, billing from the watermark
 * button, the home screen's album option, and a WhatsApp share that depends on the app being
 * installed. A VIP event should make the screen save the clean copy to the gallery, and a second
 * save should ask for a rating. After every test a null VIP state is posted so the shared event
 * bus starts clean.
 */
package com.calvinia.muscle.editor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.UserSettings;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.ConfirmDialog;
import com.calvinia.muscle.editor.manager.MediaFiles;
import com.prilaren.album.FakeMediaStore;
import com.prilaren.wxpay.billing.bean.VipState;
import com.prilaren.wxpay.billing.event.VipUpdateEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.dorratra.EventBusProvider;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SavePreviewActivityTest {

    private static MockWebServer cdn;
    /**
     * Both files are replaced on every openResult call, so after the rating test's second call
     * they refer to the second copies.
     */
    private File saved;
    private File clean;

    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start();
    }

    @AfterClass
    public static void stopCdn() throws Exception {
        cdn.shutdown();
    }

    @After
    public void endVip() {
        // Runs after every test, so a VIP state posted by one test does not carry over to the
        // next.
        EventBusProvider.getEventBus().post(new VipUpdateEvent(0, null));
    }

    /** The result screen as the photo editor's export opens it: the watermarked copy in DCIM and the clean one in the cache. */
    private SavePreviewActivity openResult() throws Exception {
        // Runs before the home screen is created; the overload that takes an existing home screen
        // leaves this step to its caller.
        FakeMediaStore.alignStorage();
        return openResult(Flow.home());
    }

    private SavePreviewActivity openResult(MainActivity home) throws Exception {
        // The result of mkdirs is ignored; if the folder already exists, the write below simply
        // reuses it.
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/manlook");
        dcim.mkdirs();
        saved = new File(dcim, "result.jpg");
        clean = new File(home.getCacheDir(), "clean.jpg");
        // The files have different sizes, 4 bytes and 5 bytes, so size checks and byte comparisons
        // can tell the watermarked copy from the clean one.
        write(saved, new byte[]{1, 2, 3, 4});
        write(clean, new byte[]{5, 6, 7, 8, 9});
        Intent intent = new Intent(home, SavePreviewActivity.class);
        intent.putExtra("path", saved.getPath());
        intent.putExtra("oriPath", clean.getPath());
        intent.putExtra("width", 64);
        intent.putExtra("height", 96);
        home.startActivity(intent);
        // Returns the activity started from home, here the result screen opened by the intent
        // above.
        return (SavePreviewActivity) Flow.next(home);
    }

    private static void write(File file, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    @Test
    public void shareSendsThePhotoThroughTheChooser() throws Exception {
        SavePreviewActivity result = openResult();

        Flow.click(result.findViewById(R.id.rlBtnShare));

        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI must come from the app's file provider rather than a file path.
        assertEquals("com.calvinia.muscle.editor.cn.fileprovider", uri.getAuthority());
        try (Cursor cursor = result.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("result.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // A name of result.jpg and a size of 4 bytes show that the share sends the watermarked
            // file, not the 5-byte clean one.
            assertEquals(4, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void removeWatermarkOpensBillingForPhotos() throws Exception {
        SavePreviewActivity result = openResult();
        View remove = result.findViewById(R.id.tvBtnRemoveWaterMask);
        assertEquals(View.VISIBLE, remove.getVisibility());

        Flow.click(remove);

        Intent billing = shadowOf(result).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        // The watermark button sends billing entry type 10, while the home pro button sends 2.
        assertEquals(10, billing.getIntExtra("enterType", -1));
    }

    @Test
    public void becomingVipSavesTheCleanPhotoToTheGallery() throws Exception {
        SavePreviewActivity result = openResult();
        ViewGroup banner = result.findViewById(R.id.layout_admob_banner_ad);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The ad container starts visible but empty; after VIP it must be hidden.
        assertEquals(0, banner.getChildCount());
        MainActivityTest.awaitVipManager();
        VipState state = new VipState();
        state.isVip = true;
        // With isVip set, an expiredTime of 0 is expected to count as VIP here. In
        // MainActivityTest, by contrast, a past expiry time leaves the pro button shown.
        state.expiredTime = 0;

        EventBusProvider.getEventBus().post(new VipUpdateEvent(0, state));

        TextView saveText = result.findViewById(R.id.tvBtnSave);
        // The save runs in the background, so the test waits until the button shows the saved text
        // before checking anything else.
        Flow.await(() -> result.getString(R.string.saved).equals(saveText.getText().toString()));
        assertEquals(View.INVISIBLE, result.findViewById(R.id.tvBtnRemoveWaterMask).getVisibility());
        assertEquals(View.GONE, banner.getVisibility());
        Intent scan = shadowOf(result.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File copy = new File(scan.getData().getPath());
        assertEquals(MediaFiles.dcimDir, copy.getParent());
        // The scanned file must sit in MediaFiles.dcimDir and hold exactly the clean bytes, so the
        // gallery gets the copy without the watermark.
        assertArrayEquals(Files.readAllBytes(clean.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void nextOpensTheAlbumForAnotherPhoto() throws Exception {
        SavePreviewActivity result = openResult();
        // Storage is granted only after the result screen is open; it is in place before the home
        // screen handles the option, so the album can open at once.
        shadowOf(result.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Flow.click(result.findViewById(R.id.rlBtnNext));

        Intent main = shadowOf(result).getNextStartedActivity();
        assertEquals(1, main.getIntExtra("option", -1));
        // This is a bitwise check, so other flags may be set as well, unlike the exact comparison
        // in MainActivityTest.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Delivers the intent back to the home screen, which must then start the album.
        MainActivity home = (MainActivity) Flow.start(main);
        assertEquals(AlbumActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whatsappShareNeedsTheAppInstalled() throws Exception {
        SavePreviewActivity result = openResult();

        Flow.click(result.findViewById(R.id.rlBtnWhatsapp));
        // Without the WhatsApp package installed, the tap shows this exact toast and starts
        // nothing.
        assertEquals("Unable to find application to perform this action", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(result).getNextStartedActivity());

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(result.getPackageManager()).installPackage(whatsapp);
        Flow.click(result.findViewById(R.id.rlBtnWhatsapp));
        // Once the package is installed, the started intent wraps a send intent that is aimed at
        // that package.
        Intent send = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    @Test
    public void secondSaveAsksForARatingOnce() throws Exception {
        FakeMediaStore.alignStorage();
        MainActivity home = Flow.home();
        // Both results are opened from the same home screen, so the second open counts as the
        // second save.
        openResult(home);
        Dialog first = ShadowDialog.getLatestDialog();
        // Passes when no dialog is showing or the latest dialog is of another type; only a visible
        // rating dialog fails it.
        assertFalse(first instanceof ConfirmDialog && first.isShowing());

        SavePreviewActivity second = openResult(home);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof ConfirmDialog && rate.isShowing());
        Flow.click(rate.findViewById(R.id.tvRateUs));

        Intent store = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
        // Tapping "rate us" opens the store page for this package and records that the user has
        // rated the app.
        assertTrue(UserSettings.isUserRateUs());
    }
}
