/*
 * Covers the mask step of AI muscle, with a new AiServer and home screen for each test. An image
 * helper writes solid-color JPEG or PNG files to the cache dir. One test checks that
 * PhotoUtils.makeMask writes a mask file for a flagged photo. Another goes from the no-body page
 * to the manual mask editor, whose create button stays disabled before any painting. The last
 * starts the mask editor with an already painted hand mask, taps create, and checks what is sent
 * on to the processing page and that a processing-card query reached the server.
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
import android.graphics.Color;
import android.widget.ImageView;

import com.calvinia.muscle.aimuscle.AiServer;
import com.calvinia.muscle.editor.Flow;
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

import ai.processor.ProcessInput;
import app.data.AppPrefs;
import app.data.PhotoUtils;

@RunWith(RobolectricTestRunner.class)
public class AIMuscleNoBodyActivityTest {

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
     * Writes a w x h bitmap filled with one color in the given format at quality 90 into the cache
     * dir and returns its path; PNG ignores the quality value because it is lossless.
     */
    private static String image(String name, int w, int h, int color, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file.getPath();
    }

    @Test
    public void photoWithAPersonGetsItsAutoMask() throws Exception {
        ProcessInput input = new ProcessInput();
        input.name = image("photo.jpg", 600, 800, Color.GRAY, Bitmap.CompressFormat.JPEG);
        // The same flag value is set before both makeMask and the no-body page.
        input.addFlag(1);

        // On success makeMask stores the written mask's location in input.path, which is what the
        // next line checks on disk.
        assertTrue(PhotoUtils.makeMask(input));
        assertTrue(new File(input.path).exists());
    }

    @Test
    public void noBodyPageLeadsToManualMask() throws Exception {
        ProcessInput input = new ProcessInput();
        input.name = image("photo.jpg", 600, 800, Color.GRAY, Bitmap.CompressFormat.JPEG);
        input.addFlag(1);

        AIMuscleNoBodyActivity.start(home, input);
        Activity noBody = Flow.next(home);
        // The no-body page shows the photo in ivBot once it has loaded it; tapping before that
        // could act on a page still setting up.
        Flow.await(() -> ((ImageView) noBody.findViewById(R.id.ivBot)).getDrawable() != null);
        Flow.click(noBody.findViewById(R.id.clManual));

        // The no-body page closes itself when it hands over to the manual editor.
        assertTrue(noBody.isFinishing());
        Activity maskEdit = Flow.next(noBody);
        assertTrue(maskEdit instanceof AIMuscleMaskEditActivity);
        // Wait until the editor has built its mask bitmap before checking the button state.
        Flow.await(() -> ((com.calvinia.muscle.aimuscle.view.MaskControlView)
                maskEdit.findViewById(R.id.maskControlView)).getMaskBitmap() != null);
        // With nothing painted yet, create stays disabled.
        assertFalse(maskEdit.findViewById(R.id.tvCreate).isEnabled());
    }

    @Test
    public void paintedMaskIsSavedAndSentToProcessing() throws Exception {
        // Records the network agreement up front so the editor can query the server when create is
        // tapped.
        AppPrefs.setNetAgreed(true);
        ProcessInput input = new ProcessInput();
        input.name = image("photo.jpg", 600, 800, Color.GRAY, Bitmap.CompressFormat.JPEG);
        // remark carries a 300x400 all-white PNG as the hand-painted layer; with it present the
        // editor enables create on its own.
        input.remark = image("hand.png", 300, 400, Color.WHITE, Bitmap.CompressFormat.PNG);

        AIMuscleMaskEditActivity.start(home, input);
        Activity maskEdit = Flow.next(home);
        Flow.await(() -> maskEdit.findViewById(R.id.tvCreate).isEnabled());
        Flow.click(maskEdit.findViewById(R.id.tvCreate));
        // Create does its saving off the main thread, so the test waits until the next activity is
        // queued.
        Flow.await(() -> shadowOf(maskEdit).peekNextStartedActivity() != null);

        Intent process = shadowOf(maskEdit).getNextStartedActivity();
        assertEquals(AIMuscleProcessActivity.class.getName(), process.getComponent().getClassName());
        ProcessInput sent = process.getParcelableExtra("editMedia");
        // The flag is set by the editor even though this input never had addFlag called.
        assertTrue(sent.hasFlag());
        assertTrue(new File(sent.path).isFile());
        assertTrue(new File(sent.remark).isFile());
        // Create queries processing cards on the server before handing over to processing.
        assertTrue(ai.requested("procard/query"));
        assertTrue(maskEdit.isFinishing());
    }
}
