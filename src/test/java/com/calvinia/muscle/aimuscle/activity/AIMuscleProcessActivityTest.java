/*
 * Runs AIMuscleProcessActivity against AiServer, which records uploads, submitted tasks and
 * requested paths, and can be made to fail. setUp writes an 800x1000 skin-toned JPEG photo and a
 * 512x512 white PNG mask, then starts the server and home. startProcessing launches the page with
 * that input. The happy path uploads a zip of both files, submits a task with a prompt, polls and
 * downloads the result, then opens the result page. Failures on upload, download or the task
 * itself show the fail dialog, whose retry uploads again and whose cancel goes to the album. Back
 * asks first, then goes to the album.
 */
package com.calvinia.muscle.aimuscle.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.calvinia.muscle.aimuscle.AiServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.AlbumActivity;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.cn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import ai.processor.ProcessInput;

@RunWith(RobolectricTestRunner.class)
public class AIMuscleProcessActivityTest {

    private AiServer ai;
    private MainActivity home;
    /**
     * Built fresh in setUp, so each test starts with new photo and mask files of the same content.
     */
    private ProcessInput input;

    @Before
    public void setUp() throws Exception {
        input = input();
        ai = AiServer.start();
        home = Flow.home();
    }

    @After
    public void tearDown() throws Exception {
        ai.shutdown();
    }

    /**
     * Photo and mask get different sizes and formats, 800x1000 JPEG and 512x512 PNG, so the upload
     * and result checks can tell them apart.
     */
    private ProcessInput input() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Bitmap photo = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 150, 120));
        File photoFile = new File(dir, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bitmap mask = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.WHITE);
        File maskFile = new File(dir, "mask.png");
        try (FileOutputStream out = new FileOutputStream(maskFile)) {
            mask.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ProcessInput input = new ProcessInput();
        input.name = photoFile.getPath();
        input.path = maskFile.getPath();
        return input;
    }

    private Activity startProcessing() throws Exception {
        AIMuscleProcessActivity.start(home, input);
        // Returns the activity that home launched, not home itself.
        return Flow.next(home);
    }

    @Test
    public void uploadsSubmitsPollsAndOpensTheResult() throws Exception {
        Activity process = startProcessing();

        // The page runs upload, submit, poll and download by itself; a queued next activity marks
        // the end of that chain.
        Flow.await(() -> shadowOf(process).peekNextStartedActivity() != null);

        Intent next = shadowOf(process).getNextStartedActivity();
        assertEquals(AIMuscleImageEditActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(process.isFinishing());
        // Exactly one upload, so a retry or duplicate upload would fail the test.
        assertEquals(1, ai.uploads.size());
        byte[] zip = ai.uploads.values().iterator().next();
        // The zip must hold the photo as src.jpg first and the mask as mask.png second.
        assertEquals(Arrays.asList("src.jpg", "mask.png"), ai.zipEntries(zip));
        String taskId = ai.tasks.keySet().iterator().next();
        // The submitted task must carry a non-empty prompt.
        assertTrue(ai.tasks.get(taskId).path("prompt").asText().length() > 0);
        File result = new File(next.getStringExtra("resultPath"));
        assertTrue(result.isFile());
        // The saved result must be byte-for-byte what the server served, with no re-encoding.
        assertTrue(Arrays.equals(ai.resultImage(taskId), Files.readAllBytes(result.toPath())));
        Bitmap bitmap = BitmapFactory.decodeFile(result.getPath());
        assertEquals(512, bitmap.getWidth());
        // 512x640 keeps the photo's 4:5 shape: 800/1000 = 512/640 = 0.8.
        assertEquals(640, bitmap.getHeight());
        // The server's free card count stands at 2 after this one run.
        assertEquals(2, ai.freeCards);
    }

    @Test
    public void serverErrorOnUploadShowsFailDialogAndRetryUploadsAgain() throws Exception {
        // While listed, requests to this path fail, so upload fails before any submit.
        ai.failing.add("textart/upload");
        Activity process = startProcessing();

        String title = process.getString(R.string.failprocess_title);
        Flow.await(() -> AiServer.findText(process, title) != null);
        assertFalse(ai.requested("textart/submit"));

        ai.failing.clear();
        Flow.click(AiServer.findText(process, process.getString(R.string.failprocess_btn_try)));
        // Tapping retry closes the dialog at once, before the new upload finishes.
        assertNull(AiServer.findText(process, title));
        // Failing was cleared, so the retried upload succeeds and is the first one recorded.
        Flow.await(() -> ai.uploads.size() == 1);
    }

    @Test
    public void failedResultDownloadShowsFailDialog() throws Exception {
        // Failing the result download path lets upload, submit and polling succeed but stops the
        // last step.
        ai.failing.add("r/");
        Activity process = startProcessing();

        String title = process.getString(R.string.failprocess_title);
        Flow.await(() -> AiServer.findText(process, title) != null);
        // No result page starts after a failed download.
        assertNull(shadowOf(process).peekNextStartedActivity());
    }

    @Test
    public void taskErrorFromServerShowsFailDialogAndCancelGoesBackToAlbum() throws Exception {
        // The server reports the task itself as failed on polling, after a successful upload and
        // submit.
        ai.taskError = "bad image";
        Activity process = startProcessing();

        String title = process.getString(R.string.failprocess_title);
        Flow.await(() -> AiServer.findText(process, title) != null);
        // The error arrives from the result poll, so that path must have been requested.
        assertTrue(ai.requested("textart/result"));
        Flow.click(AiServer.findText(process, process.getString(R.string.failprocess_btn_cancel)));

        Intent next = shadowOf(process).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AlbumActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeLeavingToTheAlbum() throws Exception {
        Activity process = startProcessing();

        // Back only opens the exit popup; the page stays open until the user confirms.
        Flow.click(process.findViewById(R.id.ivBtnBack));
        assertNotNull(AiServer.findText(process, process.getString(R.string.exitpop_title)));
        assertFalse(process.isFinishing());
        // The popup's yes button is found through the activity's decor view.
        Flow.click(process.getWindow().getDecorView().findViewById(R.id.tv_yes));

        assertEquals(AlbumActivity.class.getName(),
                shadowOf(process).getNextStartedActivity().getComponent().getClassName());
    }
}
