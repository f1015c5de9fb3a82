/*
 * Tests the video crop screen and the editor it opens, in Robolectric with a mock CDN shared by
 * the class. testVideo writes a small file and registers 720 x 1280, 3000 ms metadata for it with
 * the metadata shadow. openCrop wraps it in a VideoEditMedia and starts CropActivity with a
 * FeatureIntent whose menuId chooses the editor's first panel, and openEditor taps import to reach
 * EditActivity. Touches go through drag, taps behind the editor's throttle through slowClick, and
 * exports are fed extractor tracks and free-space stats through Robolectric shadows.
 */
package com.calvinia.muscle.editor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.adapter.SkinColorAdapter;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.detectdata.DetectManager;
import com.calvinia.muscle.editor.detectdata.VideoDetectManager;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.ConfirmDialog2;
import com.calvinia.muscle.editor.dialog.DetectChangeDialog;
import com.calvinia.muscle.editor.dialog.DownloadProgressDialog;
import com.calvinia.muscle.editor.dialog.StorageLowDialog;
import com.calvinia.muscle.editor.dialog.TwoButtonDialog;
import com.calvinia.muscle.editor.manager.ExportController;
import com.calvinia.muscle.editor.manager.MediaFiles;
import com.calvinia.muscle.editor.util.HexColor;
import com.calvinia.muscle.editor.util.TimeFormatter;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.ProView;
import com.calvinia.muscle.editor.view.manualadjust.ColorPickerView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    private static MockWebServer cdn;

    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start();
    }

    @AfterClass
    public static void stopCdn() throws Exception {
        cdn.shutdown();
    }

    /** The editor releases its video detection as it closes; the tests leave it open, and the next one opens another. */
    @After
    public void releaseDetection() {
        VideoDetectManager.getInstance().release();
    }

    static String testVideo() throws IOException {
        // The same cache-dir name is used on every call, so each test overwrites one file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only a few fixed bytes are written; the size and duration the app reads come from
            // the metadata registered below.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // Duration in milliseconds: 3000 ms, which openCrop repeats as 3,000,000 microseconds.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        return path;
    }

    static Activity openCrop(int menuId) throws IOException {
        MainActivity home = Flow.home();
        String path = testVideo();
        VideoEditMedia media = new VideoEditMedia(path, path);
        media.durationUs = 3000000;
        // Setting the end to the full duration makes the crop start with the whole 0 to 3 s range.
        media.endTimeUs = media.durationUs;
        FeatureIntent featureIntent = new FeatureIntent();
        // The tests expect menuId 6 to open the tone slider, 24 the face menus and 34 the skin
        // colours.
        featureIntent.menuId = menuId;
        CropActivity.start(home, media, featureIntent);
        return Flow.next(home);
    }

    static EditActivity openEditor(int menuId) throws IOException {
        Activity crop = openCrop(menuId);
        Flow.click(crop.findViewById(R.id.tv_import));
        EditActivity editor = (EditActivity) Flow.next(crop);
        // Gives the editor 500 ms of idle time before its views are read.
        Flow.idle(500);
        return editor;
    }

    /** Taps a view that sits behind the editor's 800 ms throttle (done, cancel, back). */
    static void slowClick(View view) throws InterruptedException {
        // Five sleeps of 170 ms wait 850 ms of real time, past the 800 ms throttle. Real sleeping
        // is used instead of idling the looper because the throttle compares wall-clock times.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(170);
        }
        Flow.click(view);
        Flow.idle(500);
    }

    static void drag(View view, float fromFraction, float toFraction) {
        long time = SystemClock.uptimeMillis();
        // The drag runs along the view's vertical middle.
        float y = view.getHeight() / 2f;
        // DOWN at fromFraction of the width, one MOVE halfway, UP at toFraction, over 100 ms. For
        // example, 0.5 to 0.9 on a 1000 px view touches 500, 700 and 900 px.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() * fromFraction, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, view.getWidth() * (fromFraction + toFraction) / 2f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, view.getWidth() * toFraction, y, 0));
        Flow.idle(300);
    }

    @Test
    public void pickedVideoIsCutAndOpensTheEditor() throws Exception {
        Activity crop = openCrop(0);
        // The full 3000 ms range reads 3.0s.
        assertEquals("3.0s", ((TextView) crop.findViewById(R.id.tv_crop_duration)).getText().toString());

        Flow.click(crop.findViewById(R.id.tv_import));
        EditActivity editor = (EditActivity) Flow.next(crop);
        Flow.idle(500);

        // Import finishes the crop screen as it opens the editor.
        assertTrue(crop.isFinishing());
        assertEquals(View.GONE, editor.findViewById(R.id.viewShadow).getVisibility());
        assertEquals("1080P", ((TextView) editor.findViewById(R.id.tvVideoRate)).getText().toString());
        assertFalse(editor.findViewById(R.id.ivBtnUndo).isEnabled());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ivBtnVip).getVisibility());
        // The pro tip is not shown before anything is chosen.
        assertFalse(editor.findViewById(R.id.proView).isShown());
    }

    @Test
    public void trimmedRangeIsWhatTheEditorPlays() throws Exception {
        Activity crop = openCrop(0);
        // Dragging from 1% to 50% of the range view shortens the cut; the test only requires it to
        // come in under 2.5 s.
        drag(crop.findViewById(R.id.view_crop_time), 0.01f, 0.5f);
        String duration = ((TextView) crop.findViewById(R.id.tv_crop_duration)).getText().toString();
        assertTrue(duration, Float.parseFloat(duration.replace("s", "")) < 2.5f);

        Flow.click(crop.findViewById(R.id.tv_import));
        EditActivity editor = (EditActivity) Flow.next(crop);
        Flow.idle(500);

        String playTime = ((TextView) editor.findViewById(R.id.tvPlayTime)).getText().toString();
        // The editor's total time must no longer be the full 3 s, and playback starts at 0.
        assertFalse(playTime, playTime.endsWith("/" + TimeFormatter.formatTimeWithRounding(3000, true)));
        assertTrue(playTime, playTime.startsWith(TimeFormatter.formatTimeWithRounding(0, true) + "/"));
    }

    @Test
    public void playRunsThePreviewAndTapStopsIt() throws Exception {
        EditActivity editor = openEditor(0);
        View play = editor.findViewById(R.id.ivBtnPlay);
        String before = ((TextView) editor.findViewById(R.id.tvPlayTime)).getText().toString();

        Flow.click(play);
        assertTrue(editor.isPlaying());
        assertTrue(play.isSelected());
        Flow.idle(1000);
        // One second of idle time must move the play clock.
        assertNotEquals(before, ((TextView) editor.findViewById(R.id.tvPlayTime)).getText().toString());

        // The stop tap goes through slowClick because the play button sits behind the throttle.
        slowClick(play);
        assertFalse(editor.isPlaying());
        assertFalse(play.isSelected());
    }

    @Test
    public void toneSliderStepIsUndoneAndRedone() throws Exception {
        EditActivity editor = openEditor(6);
        AdjustSeekBar slider = editor.getAdjustSeekBar();
        assertEquals(View.VISIBLE, slider.getVisibility());
        // The tone slider starts at 0.
        assertEquals(0, slider.getProgress());

        drag(slider, 0.5f, 0.9f);
        int edited = slider.getProgress();
        assertTrue(edited > 0);
        // Done commits the slider step, which enables undo.
        slowClick(editor.findViewById(R.id.iv_btn_done));
        assertTrue(editor.findViewById(R.id.ivBtnUndo).isEnabled());

        Flow.click(editor.findViewById(R.id.ivBtnUndo));
        assertFalse(editor.findViewById(R.id.ivBtnUndo).isEnabled());
        assertTrue(editor.findViewById(R.id.ivBtnRedo).isEnabled());
        // After undo, reopening tone shows the slider back at 0, and redo becomes enabled.
        assertEquals(0, reopenTone(editor).getProgress());
        // Cancel closes the tone panel before redo is tapped.
        slowClick(editor.findViewById(R.id.iv_btn_cancel));

        Flow.click(editor.findViewById(R.id.ivBtnRedo));
        // Redo restores the edited value, within a tolerance of 1.
        assertEquals(edited, reopenTone(editor).getProgress(), 1);
    }

    private static AdjustSeekBar reopenTone(EditActivity editor) {
        RecyclerView menus = editor.findViewById(R.id.rvMainMenus);
        // Main-menu adapter position 3 is expected to be the tone entry.
        Flow.click(menus.findViewHolderForAdapterPosition(3).itemView);
        Flow.idle(500);
        assertTrue(editor.findViewById(R.id.rv_tone_menus).isShown());
        return editor.getAdjustSeekBar();
    }

    @Test
    public void discardingEditsClosesTheEditor() throws Exception {
        EditActivity editor = openEditor(6);
        drag(editor.getAdjustSeekBar(), 0.5f, 0.9f);
        slowClick(editor.findViewById(R.id.iv_btn_done));
        // Back after a committed edit asks with a ConfirmDialog2 instead of closing.
        slowClick(editor.findViewById(R.id.ivBtnBack));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof ConfirmDialog2);
        assertFalse(editor.isFinishing());
        TextView discard = dialog.findViewById(R.id.tvBtnOk);
        assertEquals("Yes", discard.getText().toString());

        // Yes goes through slowClick too, and it both closes the dialog and finishes the editor.
        slowClick(discard);

        assertFalse(dialog.isShowing());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void exportSettingsChangeTheResolutionLabel() throws Exception {
        EditActivity editor = openEditor(0);
        Flow.click(editor.findViewById(R.id.rlVideoRate));
        View settings = editor.findViewById(R.id.seekBarHD);
        assertTrue(settings.isShown());

        // Dragging to the right end of seekBarHD chooses 4K.
        drag(settings, 0.3f, 1f);

        assertEquals("4K", ((TextView) editor.findViewById(R.id.tvVideoRate)).getText().toString());
    }

    @Test
    public void faceReshapePanelOpensItsTutorial() throws Exception {
        EditActivity editor = openEditor(24);
        assertTrue(editor.findViewById(R.id.rv_face_menus).isShown());

        Flow.click(editor.findViewById(R.id.iv_btn_tutorial));

        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void vipButtonOpensBillingForAFreeUser() throws Exception {
        EditActivity editor = openEditor(0);
        Flow.click(editor.findViewById(R.id.ivBtnVip));
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void saveWithLowStorageWarnsAndDoesNotExport() throws Exception {
        // Unlike the export tests, no free space is registered with ShadowStatFs here, and save
        // shows a StorageLowDialog.
        EditActivity editor = openEditor(0);
        Flow.click(editor.findViewById(R.id.ivBtnSave));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof StorageLowDialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void exportWritesTheSamplesTheHostReadsFromThePickedVideo() throws Exception {
        EditActivity editor = openEditor(0);
        awaitDetection();
        // The extractor shadow gets one AVC track for the media's editUri, 720 x 1280 and
        // 3,000,000 us long, holding these sample bytes.
        byte[] samples = {0, 0, 0, 1, 0x65, 7, 8, 9};
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280);
        format.setLong(MediaFormat.KEY_DURATION, 3000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(editor.getEditMedia().editUri), format, samples);
        // Registers 1,000,000 blocks with 900,000 free and available on external storage, so save
        // goes on to the export.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);

        Flow.click(editor.findViewById(R.id.ivBtnSave));
        // peek leaves the intent queued for the next line to take.
        Flow.await(() -> shadowOf(editor).peekNextStartedActivity() != null);

        Intent preview = shadowOf(editor).getNextStartedActivity();
        // The exported file must hold exactly the extractor's sample bytes.
        assertArrayEquals(samples, Files.readAllBytes(new File(preview.getStringExtra("path")).toPath()));
    }

    @Test
    public void exportFailureInTheEngineOffersRetryAndEndsTheSession() throws Exception {
        EditActivity editor = openEditor(0);
        // Deleting the source file before save is expected to make the export engine fail.
        assertTrue(new File(editor.getEditMedia().editUri).delete());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
        Flow.click(editor.findViewById(R.id.ivBtnSave));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(progress), progress instanceof DownloadProgressDialog);
        assertTrue(progress.isShowing());
        // A project exists while the export runs.
        assertNotNull(ExportController.getInstance().getProject());

        Flow.await(() -> !progress.isShowing());

        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof TwoButtonDialog);
        // After the failure, the project is cleared, a TwoButtonDialog offers a retry, and no
        // preview is started.
        assertNull(ExportController.getInstance().getProject());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void cancellingTheExportClosesItsProgress() throws Exception {
        EditActivity editor = openEditor(0);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
        Flow.click(editor.findViewById(R.id.ivBtnSave));
        Dialog progress = ShadowDialog.getLatestDialog();

        Flow.click(progress.findViewById(R.id.tvBtnCancel));
        Flow.await(() -> !progress.isShowing());

        assertFalse(progress.isShowing());
        // Cancelling closes the progress without the failure dialog and starts nothing.
        assertFalse(ShadowDialog.getLatestDialog() instanceof TwoButtonDialog);
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void detectionRunsThroughThePickedRangeAndFinishes() throws Exception {
        EditActivity editor = openEditor(0);
        DetectManager detect = awaitDetection();

        assertTrue(detect.faceReady);
        assertTrue(detect.bodyReady);
        assertNotNull(detect.getFaceAt(0));
        // 2,900,000 us lies near the end of the 3,000,000 us clip, so detection covered the whole
        // picked range.
        assertNotNull(detect.getFaceAt(2900000));
        assertNotNull(detect.getBodyAt(2900000));
    }

    /**
     * While waiting, any DetectChangeDialog is accepted by tapping tv_yes; the wait ends once
     * faceReady is set.
     */
    private static DetectManager awaitDetection() throws InterruptedException {
        DetectManager detect = DetectManager.getInstance();
        Flow.await(() -> {
            Dialog suggestion = ShadowDialog.getLatestDialog();
            if (suggestion instanceof DetectChangeDialog && suggestion.isShowing()) {
                Flow.click(suggestion.findViewById(R.id.tv_yes));
            }
            return detect.faceReady;
        });
        return detect;
    }

    @Test
    public void exportAtAChosenResolutionPutsThePickedVideoInTheGalleryAndOpensItsPreview() throws Exception {
        EditActivity editor = openEditor(0);
        awaitDetection();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
        Flow.click(editor.findViewById(R.id.rlVideoRate));
        View resolution = editor.findViewById(R.id.seekBarHD);
        // Dragging to the left end chooses 720P.
        drag(resolution, 0.3f, 0f);
        assertEquals("720P", ((TextView) editor.findViewById(R.id.tvVideoRate)).getText().toString());

        // tvBtnSave sits in the settings panel, two parents above the seek bar.
        Flow.click(((View) resolution.getParent().getParent()).findViewById(R.id.tvBtnSave));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog);
        Flow.await(() -> shadowOf(editor).peekNextStartedActivity() != null);

        Intent preview = shadowOf(editor).peekNextStartedActivity();
        assertEquals(SavePreviewActivity.class.getName(), preview.getComponent().getClassName());
        File saved = new File(preview.getStringExtra("path"));
        // The saved file lands directly in MediaFiles.dcimDir and holds the same bytes as the
        // picked file.
        assertEquals(new File(MediaFiles.dcimDir), saved.getParentFile());
        byte[] picked = Files.readAllBytes(new File(editor.getEditMedia().editUri).toPath());
        assertArrayEquals(picked, Files.readAllBytes(saved.toPath()));
        Intent scan = null;
        // Keeps the last media-scan broadcast sent by the application.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())) {
                scan = broadcast;
            }
        }
        assertEquals(saved.getPath(), scan.getData().getPath());
        // Opens the save preview, which is expected to show the watermark-removal button.
        Activity result = Flow.next(editor);
        assertEquals(View.VISIBLE, result.findViewById(R.id.tvBtnRemoveWaterMask).getVisibility());
    }

    /** The skin colour panel's colour list, once it has laid out its colours. */
    private static RecyclerView skinColours(EditActivity editor) throws InterruptedException {
        RecyclerView colors = editor.findViewById(R.id.rv_skin_colors);
        // Waits until the colour list has laid out at least one child.
        Flow.await(() -> colors.getChildCount() > 0);
        return colors;
    }

    @Test
    public void skinColourPickerTakesTheColourUnderItsCircle() throws Exception {
        EditActivity editor = openEditor(34);
        RecyclerView colors = skinColours(editor);
        // Position 1 is expected to open the colour picker, which is added as the last child of
        // the overlay layout.
        Flow.click(colors.findViewHolderForAdapterPosition(1).itemView);
        ViewGroup container = editor.getOverlayLayout();
        View picker = container.getChildAt(container.getChildCount() - 1);
        assertTrue(String.valueOf(picker), picker instanceof ColorPickerView);

        long time = SystemClock.uptimeMillis();
        // Taps the picker's centre with a DOWN and an UP 50 ms apart.
        float x = picker.getWidth() / 2f;
        float y = picker.getHeight() / 2f;
        picker.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        Flow.idle(300);

        // The picked colour is expected to be black, kept by the adapter as its hex string.
        assertEquals(HexColor.toHexString(Color.BLACK), ((SkinColorAdapter) colors.getAdapter()).getCustomColor());
    }

    @Test
    public void freeUserWithAProSkinColourIsSentToBillingOnDone() throws Exception {
        EditActivity editor = openEditor(34);
        RecyclerView colors = skinColours(editor);
        // The last colour is a pro colour, so choosing it shows the proView tip.
        Flow.click(colors.getChildAt(colors.getChildCount() - 1));
        ProView proTip = editor.findViewById(R.id.proView);
        assertTrue(proTip.isShowing());

        slowClick(editor.findViewById(R.id.iv_btn_done));

        // Done for a free user opens billing and leaves the colour panel shown instead of
        // committing the step.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(colors.isShown());
    }
}
