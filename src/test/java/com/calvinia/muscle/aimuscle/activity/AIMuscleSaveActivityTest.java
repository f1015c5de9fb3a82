/*
 * Checks the save page AIMuscleSaveActivity, which gets a photo path and a result path, with a new
 * AiServer and home screen for each test. The jpeg helper writes solid-color 600x800 JPEGs into
 * the cache dir. One test taps next, answers the storage permission request as granted by hand,
 * and expects the album to open and the page to close. The other waits for the page to write two
 * images and announce them through media-scan broadcasts. It then checks that both sit in the
 * gallery folder and that an unpaid user is offered watermark removal.
 */
package com.calvinia.muscle.aimuscle.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.calvinia.muscle.aimuscle.AiServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.AlbumActivity;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.manager.MediaFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AIMuscleSaveActivityTest {

    private AiServer ai;
    private MainActivity home;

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
     * Writes a 600x800 bitmap filled with color as a quality-90 JPEG in the cache dir and returns
     * its path; photo and result get different colors so the two files differ.
     */
    private static String jpeg(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    @Test
    public void nextAsksForStorageAndOpensTheAlbumOnceGranted() throws Exception {
        AIMuscleSaveActivity.start(home, jpeg("photo.jpg", Color.GRAY), jpeg("result.jpg", Color.DKGRAY));
        Activity save = Flow.next(home);

        View next = save.findViewById(R.id.ivNext);
        // The next button gets its click listener only after the page has loaded, so an earlier
        // tap would do nothing.
        Flow.await(next::hasOnClickListeners);
        Flow.click(next);
        // The tap asks for storage permission first, so the page must still be open.
        assertFalse(save.isFinishing());

        ShadowActivity.PermissionsRequest request = shadowOf(save).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED for each
        // requested permission.
        int[] granted = new int[request.requestedPermissions.length];
        // Robolectric does not answer permission requests itself, so the result is delivered to
        // the page by hand with the request's own code and permissions.
        save.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Lets the page handle the grant and start the album before the checks.
        Flow.idle(300);

        assertEquals(AlbumActivity.class.getName(), shadowOf(save).getNextStartedActivity().getComponent().getClassName());
        assertTrue(save.isFinishing());
    }

    @Test
    public void unpaidUserGetsWatermarkedPairSavedToGallery() throws Exception {
        AIMuscleSaveActivity.start(home, jpeg("photo.jpg", Color.GRAY), jpeg("result.jpg", Color.DKGRAY));
        Activity save = Flow.next(home);

        List<String> scanned = new ArrayList<>();
        // Broadcasts pile up in the application shadow, so each poll rebuilds the list from
        // scratch and waits until exactly two scan requests have been sent.
        Flow.await(() -> {
            scanned.clear();
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                    scanned.add(intent.getData().getPath());
                }
            }
            return scanned.size() == 2;
        });

        // The gallery folder is the parent of a fresh photo path from MediaFiles, where saved
        // files are expected to land.
        File gallery = new File(MediaFiles.newPhotoPath()).getParentFile();
        for (String path : scanned) {
            File file = new File(path);
            // Each announced file must exist and be non-empty.
            assertTrue(file.isFile() && file.length() > 0);
            assertEquals(gallery, file.getParentFile());
        }
        // An unpaid user is offered the remove-watermark button.
        assertEquals(View.VISIBLE, save.findViewById(R.id.tvBtnRemoveWaterMask).getVisibility());
    }
}
