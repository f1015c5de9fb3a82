/*
 * Robolectric tests of the album screen opened from the home screen. They cover picking photos and
 * videos, sample media listed first, folder filtering, camera capture and its refusal, previews,
 * the pro banner and VIP state, back, an empty album, an unreadable video and the storage
 * permission request. A fake media store, installed before each test, holds the phone's media, and
 * one mock CDN server serves the whole class. Static helpers do the common steps: they open the
 * album from a home button after granting storage and clearing the tap throttle, wait for loading
 * to end, switch tabs by drawing frames, find grids and text, and take the next started activity
 * of a given type.
 */
package com.calvinia.muscle.editor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.imagepanel.ImageEditActivity;
import com.calvinia.muscle.editor.bean.BaseEditMedia;
import com.calvinia.muscle.editor.bean.ImageEditMedia;
import com.calvinia.muscle.editor.bean.ModelBean;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.ConfirmDialog2;
import com.calvinia.muscle.editor.manager.ModelRepository;
import com.calvinia.muscle.editor.util.Throttle;
import com.prilaren.album.FakeMediaStore;
import com.prilaren.album.activity.BaseFragment;
import com.prilaren.album.activity.MediasActivity;
import com.prilaren.album.activity.PreviewActivity;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.album.dialog.CommonTipDialog;
import com.prilaren.wxpay.billing.bean.VipState;
import com.prilaren.wxpay.billing.event.VipUpdateEvent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import app.dorratra.EventBusProvider;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    /** The sample photos and video the app ships under assets/model, listed before the phone's own. */
    private static final int SAMPLE_PHOTOS = 2;
    /**
     * Grid positions below these counts hold samples, so the phone's first photo or video sits at
     * index SAMPLE_PHOTOS or SAMPLE_VIDEOS.
     */
    private static final int SAMPLE_VIDEOS = 1;

    /**
     * Shared by the whole class: started once before the first test and shut down after the last.
     */
    private static MockWebServer cdn;
    private FakeMediaStore store;

    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start();
    }

    @AfterClass
    public static void stopCdn() throws Exception {
        cdn.shutdown();
    }

    @Before
    public void setUp() {
        // Installed again before each test; tests add the phone's photos and videos to it before
        // opening the album.
        store = FakeMediaStore.install();
    }

    /** Throttle keeps the wall-clock time of the last tap in a static field, across the tests of one JVM. */
    static void resetThrottle() {
        try {
            // The field is static, so setLong takes null as its target. Zero clears the recorded
            // tap, and a missing or inaccessible field fails the test with IllegalStateException.
            Field last = Throttle.class.getDeclaredField("lastElapsedTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static AlbumActivity openAlbum(int buttonId) {
        return openAlbum(Flow.home(), buttonId);
    }

    static AlbumActivity openAlbum(MainActivity home, int buttonId) {
        // Both storage permissions are granted before the tap, so the album loads at once instead
        // of asking, as it does in the permission tests below.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared before the tap so that a tap left over from an earlier test cannot throttle this
        // one.
        resetThrottle();
        Flow.click(home.findViewById(buttonId));
        // Flow.next gives the activity that home started; loaded then waits for its media.
        return loaded((AlbumActivity) Flow.next(home));
    }

    static AlbumActivity loaded(AlbumActivity album) {
        // Loading is over once the loading overlay is no longer visible. The further idle lets the
        // pages lay out their items before tests count or tap them.
        Flow.await(() -> album.findViewById(com.prilaren.album.R.id.rlLoading).getVisibility() != View.VISIBLE);
        Flow.idle(100);
        return album;
    }

    /**
     * Taps the Photos or Videos tab. The pager's smooth scroll moves only when it is drawn; Robolectric draws no
     * window, so the screen is drawn once a frame here, as a device does, until the page is in place.
     */
    static void showTab(AlbumActivity album, int tabId) {
        Flow.click(album.findViewById(tabId));
        View screen = album.getWindow().getDecorView();
        ViewPager pager = album.findViewById(com.prilaren.album.R.id.medias_pager);
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // At most 60 frames of 16 ms, about a second. The loop stops once scrollX reaches the
        // page's offset, e.g. page 1 of a 1080-wide pager at scrollX 1080.
        for (int i = 0; i < 60 && pager.getScrollX() != pager.getCurrentItem() * pager.getWidth(); i++) {
            screen.draw(frame);
            Flow.idle(16);
        }
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals text exactly;
     * returns null if none matches.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the media grid of the page whose fragment id matches, such as
     * MediasActivity.ID_MENU_IMAGE. Fails with an AssertionError when no such page has been added.
     */
    static RecyclerView grid(AlbumActivity album, int fragmentId) {
        for (Fragment fragment : album.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && ((BaseFragment) fragment).getFragmentId() == fragmentId) {
                return fragment.getView().findViewById(com.prilaren.album.R.id.rv_medias);
            }
        }
        throw new AssertionError("no page " + fragmentId);
    }

    /** The next activity of {@code type} that {@code from} starts, once its background work is done. */
    static Intent started(Activity from, Class<?> type) {
        // A one-element array, so the lambda can hand back what it finds.
        Intent[] found = new Intent[1];
        Flow.await(() -> {
            Intent next;
            // Takes started intents from the shadow's queue in order. Intents of other types are
            // taken and dropped, and await calls this again until a match appears.
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void pickPhotoOpensPhotoEditor() throws Exception {
        // new.png, given the larger last argument, is expected first among the phone's photos,
        // right after the samples and ahead of old.png.
        store.addImage("Camera", "old.png", 40, 30, 100);
        File photo = store.addImage("Camera", "new.png", 64, 96, 200);
        AlbumActivity album = openAlbum(R.id.rlBtnImportVideo);
        RecyclerView photos = grid(album, MediasActivity.ID_MENU_IMAGE);
        assertEquals(SAMPLE_PHOTOS + 2, photos.getAdapter().getItemCount());

        Flow.click(photos.getChildAt(SAMPLE_PHOTOS));

        Intent intent = started(album, ImageEditActivity.class);
        ImageEditMedia media = intent.getParcelableExtra("editMedia");
        // The editor receives the picked file's path and its stored size, 64 by 96.
        assertEquals(photo.getPath(), media.originalUri);
        assertEquals(64, media.originalWidth);
        assertEquals(96, media.originalHeight);
    }

    @Test
    public void sampleMediaComeFirstAndASamplePhotoOpensTheEditor() throws Exception {
        store.addImage("Camera", "mine.png", 64, 96, 200);
        store.addVideo("Movies", "mine.mp4", 640, 360, 5000, 200);
        AlbumActivity album = openAlbum(R.id.rlBtnImportVideo);
        RecyclerView photos = grid(album, MediasActivity.ID_MENU_IMAGE);
        // The phone video is not counted among the photos: the grid holds the samples plus the one
        // phone photo.
        assertEquals(SAMPLE_PHOTOS + 1, photos.getAdapter().getItemCount());
        showTab(album, com.prilaren.album.R.id.tvSelectorVideos);
        RecyclerView videos = grid(album, MediasActivity.ID_MENU_VIDEO);
        assertEquals(SAMPLE_VIDEOS + 1, videos.getAdapter().getItemCount());
        // The first video slot is the sample, marked by its iv_try badge.
        assertEquals(View.VISIBLE, videos.getChildAt(0).findViewById(com.prilaren.album.R.id.iv_try).getVisibility());
        // Back to Photos, so the photo page is the one shown when its first item is tapped.
        showTab(album, com.prilaren.album.R.id.tvSelectorPhotos);

        Flow.click(photos.getChildAt(0));

        ImageEditMedia media = started(album, ImageEditActivity.class).getParcelableExtra("editMedia");
        assertTrue(media.useModel);
        // Child 0 is a sample, so the editor gets a file from the model folder with useModel set,
        // not mine.png.
        assertTrue(media.originalUri.contains("/model/model_photo_"));
        assertEquals(96, media.originalWidth);
    }

    @Test
    public void pickVideoOpensVideoCrop() throws Exception {
        store.addImage("Camera", "photo.png", 40, 30, 300);
        File video = store.addVideo("Movies", "clip.mp4", 1280, 720, 12000, 200);
        // Opened from the body button; the crop screen here also receives a featureIntent extra.
        AlbumActivity album = openAlbum(R.id.rlBtnEnhanceBody);
        showTab(album, com.prilaren.album.R.id.tvSelectorVideos);
        RecyclerView videos = grid(album, MediasActivity.ID_MENU_VIDEO);
        assertEquals(SAMPLE_VIDEOS + 1, videos.getAdapter().getItemCount());

        Flow.click(videos.getChildAt(SAMPLE_VIDEOS));

        Intent intent = started(album, CropActivity.class);
        VideoEditMedia media = intent.getParcelableExtra("editMedia");
        assertEquals(video.getPath(), media.originalUri);
        assertEquals(1280, media.originalWidth);
        // The store takes the duration in milliseconds and the media carries microseconds: 12000
        // ms * 1000 = 12,000,000 us.
        assertEquals(12000L * 1000, media.durationUs);
        assertNotNull(intent.getParcelableExtra("featureIntent"));
    }

    @Test
    public void folderPickerShowsOnlyThatFolder() throws Exception {
        store.addImage("Camera", "a.png", 40, 30, 100);
        store.addImage("Camera", "b.png", 40, 30, 200);
        store.addImage("Screenshots", "c.png", 30, 60, 300);
        AlbumActivity album = openAlbum(R.id.rlBtnRetouchSelfie);
        // All folders are shown at first: both samples plus the three phone photos from two
        // folders.
        assertEquals(SAMPLE_PHOTOS + 3, grid(album, MediasActivity.ID_MENU_IMAGE).getAdapter().getItemCount());
        View folderPanel = album.findViewById(com.prilaren.album.R.id.ll_folders_panel);

        // The top bar opens the folder panel.
        Flow.click(album.findViewById(com.prilaren.album.R.id.view_top_menus_all));
        assertEquals(View.VISIBLE, folderPanel.getVisibility());
        RecyclerView folders = album.findViewById(com.prilaren.album.R.id.rv_folders);
        View screenshots = null;
        for (int i = 0; i < folders.getChildCount(); i++) {
            TextView name = folders.getChildAt(i).findViewById(com.prilaren.album.R.id.tv_name);
            // Rows are matched by the start of their name text; the last matching row is kept.
            if (name != null && name.getText().toString().startsWith("Screenshots")) {
                screenshots = folders.getChildAt(i);
            }
        }
        Flow.click(screenshots);

        // Only c.png remains, since neither the samples nor the Camera photos are in Screenshots.
        assertEquals(1, grid(album, MediasActivity.ID_MENU_IMAGE).getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, folderPanel.getVisibility());
        ViewGroup topBar = album.findViewById(com.prilaren.album.R.id.view_top_menus_all);
        // The top bar's first child now shows the chosen folder's name.
        assertEquals("Screenshots", ((TextView) topBar.getChildAt(0)).getText().toString());
    }

    /**
     * Runs with the fake store's Scanner installed as a shadow, alongside Robolectric's own.
     */
    @Test
    @Config(shadows = FakeMediaStore.Scanner.class)
    public void takePhotoWithCameraOpensItInTheEditor() throws Exception {
        store.addImage("Camera", "old.png", 40, 30, 100);
        AlbumActivity album = openAlbum(R.id.rlBtnImportVideo);
        // Camera permission is granted up front, so the tap goes straight to the capture intent.
        shadowOf(album.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Flow.click(album.findViewById(com.prilaren.album.R.id.iv_camera));

        // It is started for a result, so it is read from the result queue rather than through
        // started().
        Intent capture = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.calvinia.muscle.editor.cn.fileprovider", output.getAuthority());
        // The test writes the photo itself, in DCIM/Camera under the uri's last segment, as a
        // camera app would, and then returns RESULT_OK.
        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera/" + output.getLastPathSegment());
        writePng(shot, 120, 80);
        shadowOf(album).receiveResult(capture, Activity.RESULT_OK, null);

        Intent intent = started(album, ImageEditActivity.class);
        ImageEditMedia media = intent.getParcelableExtra("editMedia");
        // The editor opens the new file with the width read from it, 120.
        assertEquals(shot.getPath(), media.originalUri);
        assertEquals(120, media.originalWidth);
    }

    @Test
    public void cameraRefusedForGoodOffersTheSettings() throws Exception {
        AlbumActivity album = openAlbum(R.id.rlBtnImportVideo);

        Flow.click(album.findViewById(com.prilaren.album.R.id.iv_camera));

        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof CommonTipDialog && tip.isShowing());
        // Camera is not granted here, so the tap both shows the tip dialog and asks for
        // permissions that include CAMERA.
        String[] asked = shadowOf(album).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        // Robolectric does not answer permission requests, so the test calls the callback itself
        // with request code 1 and a denial for each of three permissions.
        album.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Flow.idle(100);

        // After the refusal the tip closes and a ConfirmDialog2 takes its place. Every queued
        // intent is then checked to confirm that no capture was started.
        assertFalse(tip.isShowing());
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof ConfirmDialog2 && settings.isShowing());
        for (Intent next; (next = shadowOf(album).getNextStartedActivity()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, next.getAction());
        }
    }

    @Test
    public void videoPreviewOpensAndQuits() throws Exception {
        File video = store.addVideo("Movies", "clip.mp4", 640, 360, 5000, 200);
        AlbumActivity album = openAlbum(R.id.rlBtnImportVideo);
        showTab(album, com.prilaren.album.R.id.tvSelectorVideos);
        // Index SAMPLE_VIDEOS is the phone's clip, after the sample video.
        View item = grid(album, MediasActivity.ID_MENU_VIDEO).getChildAt(SAMPLE_VIDEOS);

        Flow.click(item.findViewById(com.prilaren.album.R.id.iv_preview));

        // The preview screen gets an AlbumMedia under "media" rather than an edit media.
        Intent intent = started(album, PreviewActivity.class);
        AlbumMedia media = intent.getParcelableExtra("media");
        assertEquals(video.getPath(), media.getPath());
        assertEquals(640, media.width);
        // Flow.start launches the captured intent, so the preview screen itself can be checked.
        Activity preview = Flow.start(intent);
        assertEquals(View.VISIBLE, preview.findViewById(com.prilaren.album.R.id.fl_video_preview).getVisibility());
        Flow.click(preview.findViewById(com.prilaren.album.R.id.iv_quit));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void photoPreviewShowsTheViewerAndTapCloses() throws Exception {
        store.addImage("Camera", "photo.png", 64, 96, 200);
        AlbumActivity album = openAlbum(R.id.rlBtnImportVideo);
        // Child 0 is the first sample photo, since samples come before photo.png.
        View item = grid(album, MediasActivity.ID_MENU_IMAGE).getChildAt(0);

        Flow.click(item.findViewById(com.prilaren.album.R.id.iv_preview));

        Flow.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog viewer = ShadowDialog.getLatestDialog();
        // Tapping the dialog's content view closes the viewer, and no activity is started.
        Flow.click(((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0));
        assertFalse(viewer.isShowing());
        assertNull(shadowOf(album).getNextStartedActivity());
    }

    @Test
    public void proBannerOnVideosOpensBillingAndGoesAwayForVip() throws Exception {
        store.addVideo("Movies", "clip.mp4", 640, 360, 5000, 200);
        AlbumActivity album = openAlbum(R.id.rlBtnImportVideo);
        View banner = album.findViewById(com.prilaren.album.R.id.fl_top_banner);
        // Not shown on the Photos tab; it appears only after switching to Videos.
        assertNotEquals(View.VISIBLE, banner.getVisibility());

        showTab(album, com.prilaren.album.R.id.tvSelectorVideos);
        assertEquals(View.VISIBLE, banner.getVisibility());
        Flow.click(banner);
        // Read straight from the queue: the banner tap must be the very next start.
        assertEquals(BillingActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());

        // Uses MainActivityTest's helper to wait for the VIP manager before the event is posted.
        MainActivityTest.awaitVipManager();
        VipState state = new VipState();
        state.isVip = true;
        state.expiredTime = 0;
        try {
            // A VIP state with expiredTime 0, sent on the app's event bus, hides the banner.
            EventBusProvider.getEventBus().post(new VipUpdateEvent(0, state));
            Flow.idle(100);
            assertEquals(View.GONE, banner.getVisibility());
        } finally {
            // Runs even if the assertion fails, posting an event with no state after the VIP one.
            EventBusProvider.getEventBus().post(new VipUpdateEvent(0, null));
        }
    }

    @Test
    public void backReturnsHome() {
        AlbumActivity album = openAlbum(R.id.rlBtnImportVideo);

        Flow.click(album.findViewById(com.prilaren.album.R.id.iv_back));

        // The back arrow finishes the album, leaving the home screen below it.
        assertTrue(album.isFinishing());
    }

    private static void writePng(File file, int width, int height) throws Exception {
        // A blank ARGB bitmap of the given size. Quality 100 is ignored by the lossless PNG
        // encoder, and try-with-resources closes the file.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void photoAlbumOfAFeatureListsOnlyPhotosAndMarksThePick() throws Exception {
        store.addVideo("Movies", "clip.mp4", 640, 360, 5000, 300);
        File photo = store.addImage("Camera", "photo.png", 64, 96, 200);
        MainActivity home = Flow.home();
        // Only read access is granted here, unlike openAlbum, which also grants write.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        AlbumActivity.openImageAlbum(home, null, null, false);
        AlbumActivity album = loaded((AlbumActivity) Flow.next(home));

        // A feature's photo album hides the Photos/Videos selector.
        assertEquals(View.GONE, album.findViewById(com.prilaren.album.R.id.llSelector).getVisibility());
        RecyclerView photos = grid(album, MediasActivity.ID_MENU_IMAGE);
        // The phone video is left out: the grid holds the samples plus one photo.
        assertEquals(SAMPLE_PHOTOS + 1, photos.getAdapter().getItemCount());
        Flow.click(photos.getChildAt(SAMPLE_PHOTOS));
        ImageEditMedia media = started(album, ImageEditActivity.class).getParcelableExtra("editMedia");
        assertEquals(photo.getPath(), media.originalUri);
        // The FROM_NORMAL bits are masked off before comparing, so only the album-photo origin is
        // checked.
        assertEquals(BaseEditMedia.FROM_ALBUM_PHOTO, media.flags & ~BaseEditMedia.FROM_NORMAL);
    }

    @Test
    public void emptyAlbumWithoutSamplesSaysSoOnBothPages() {
        MainActivity home = Flow.home();
        // Deletes each sample's file, leaving the album nothing of its own to list; the test fails
        // if any delete fails.
        for (ModelBean model : ModelRepository.getModels()) {
            assertTrue(new File(model.path).delete());
        }
        AlbumActivity album = openAlbum(home, R.id.rlBtnImportVideo);

        // Both pages show their empty text, and the video grid has no items.
        assertNotNull(findText(album.getWindow().getDecorView(), album.getString(R.string.no_images_available)));
        assertNotNull(findText(album.getWindow().getDecorView(), album.getString(R.string.no_videos_available)));
        assertEquals(0, grid(album, MediasActivity.ID_MENU_VIDEO).getAdapter().getItemCount());
    }

    @Test
    public void unreadableVideoStaysInTheAlbumWithAnError() throws Exception {
        File video = store.addVideo("Movies", "broken.mp4", 640, 360, 5000, 200);
        // Robolectric's retriever throws for this path, so the app cannot read the video's
        // metadata.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video.getPath()),
                new IllegalArgumentException("unreadable"));
        AlbumActivity album = openAlbum(R.id.rlBtnImportVideo);
        showTab(album, com.prilaren.album.R.id.tvSelectorVideos);

        Flow.click(grid(album, MediasActivity.ID_MENU_VIDEO).getChildAt(SAMPLE_VIDEOS));

        String error = album.getString(R.string.video_read_err_tip);
        // Waits until the read error text shows. The album stays open, and no crop screen is
        // started.
        Flow.await(() -> findText(album.getWindow().getDecorView(), error) != null);
        assertFalse(album.isFinishing());
        for (Intent next; (next = shadowOf(album).getNextStartedActivity()) != null; ) {
            assertNotEquals(CropActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void albumWithoutStorageAccessAsksAndLoadsOnceGranted() throws Exception {
        store.addImage("Camera", "photo.png", 64, 96, 200);
        MainActivity home = Flow.home();
        AlbumActivity.openImageAlbum(home, null, null, false);
        AlbumActivity album = (AlbumActivity) Flow.next(home);

        String[] asked = shadowOf(album).getLastRequestedPermission().requestedPermissions;
        // Only read access is requested, and the loading overlay stays shown until the answer
        // comes.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked));
        assertEquals(View.VISIBLE, album.findViewById(com.prilaren.album.R.id.rlLoading).getVisibility());
        // The permission is granted in the shadow and then reported through the callback, as the
        // system would after the user agrees.
        shadowOf(album.getApplication()).grantPermissions(asked);
        album.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});

        loaded(album);
        assertEquals(SAMPLE_PHOTOS + 1, grid(album, MediasActivity.ID_MENU_IMAGE).getAdapter().getItemCount());
    }

    @Test
    public void videoAlbumWithoutStorageAccessLoadsOnceGrantedWithoutAskingForTheMicrophone() throws Exception {
        store.addVideo("Movies", "clip.mp4", 640, 360, 5000, 200);
        MainActivity home = Flow.home();
        AlbumActivity.openAlbumOfType(home, com.prilaren.album.bean.MediaType.VIDEO, new Intent());
        AlbumActivity album = (AlbumActivity) Flow.next(home);

        String[] asked = shadowOf(album).getLastRequestedPermission().requestedPermissions;
        shadowOf(album.getApplication()).grantPermissions(asked);
        album.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});

        // The last request is still the storage one, so granting it led to no second request, such
        // as for the microphone.
        assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(album).getLastRequestedPermission().requestedPermissions));
        loaded(album);
        assertEquals(SAMPLE_VIDEOS + 1, grid(album, MediasActivity.ID_MENU_VIDEO).getAdapter().getItemCount());
        // the album keeps its type in a static field that the editors' album reads: give it back the home's type
        AlbumActivity.openAlbumOfType(home, com.prilaren.album.bean.MediaType.ALL, new Intent());
    }
}
