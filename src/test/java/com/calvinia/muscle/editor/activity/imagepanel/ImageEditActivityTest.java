/*
 * Robolectric tests that drive the image editor end to end with native graphics. Each test opens
 * the editor with EditorFlow.openEditor and opens a panel by main and sub menu index. It then acts
 * through clicks, seek bar drags and touch gestures, and uses Flow.await until the UI or the
 * current step settles. Finally it checks the step's edit type and the round kept in the RoundPool
 * singleton. One MockWebServer per class serves the CDN content that filter and sticker lists
 * load.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.drag;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.openEditor;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.openPanel;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.overlay;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.visibleSeekBar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.SavePreviewActivity;
import com.calvinia.muscle.editor.bean.FilterBean;
import com.calvinia.muscle.editor.utils.download.DownloadState;
import com.calvinia.muscle.editor.binding.PanelEditBeardBinding;
import com.calvinia.muscle.editor.manager.FilterManager;
import com.calvinia.muscle.editor.binding.PanelEditHipBinding;
import com.calvinia.muscle.editor.binding.PanelEditImageFilterBinding;
import com.calvinia.muscle.editor.binding.StickerPanelBinding;
import com.calvinia.muscle.editor.binding.ToneBinding;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.view.HighlightOverlay;
import com.calvinia.muscle.editor.view.gesture.reshape.MaskReshapeView;
import com.calvinia.muscle.editor.view.manualadjust.ManualAdjustView;
import com.calvinia.muscle.editor.view.manualadjust.ManualTransformView;
import com.calvinia.muscle.editor.view.manualadjust.ReshapeView;
import com.calvinia.muscle.editor.view.sticker.StickerItemLayerView;
import com.calvinia.muscle.editor.view.sticker.StickerLayerView;
import com.calvinia.muscle.editor.view.sticker.StickerView2;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditActivityTest {

    /**
     * Shared by every test in the class, so a test that swaps its dispatcher must put the original
     * back before it ends.
     */
    private static MockWebServer cdn;

    @BeforeClass
    public static void startCdn() throws Exception {
        // Started once before the first test; filter and sticker panels load their lists from it.
        cdn = CdnServer.start();
    }

    @AfterClass
    public static void stopCdn() throws Exception {
        cdn.shutdown();
    }

    @Test
    public void opensThePickedPhotoWithTheBodyMenus() throws Exception {
        ImageEditActivity editor = openEditor();

        assertTrue(editor.getPreviewController().isReady());
        // With no panel open, the mask view is not attached to any parent.
        assertNull(editor.getBinding().viewMask.getParent());
        assertTrue(editor.getTransformer().viewHeight > 0);
        // The original photo is 64 pixels wide, the same width the save test expects in the
        // preview intent.
        assertEquals(64, editor.getPreviewController().getOriginalSize().getWidth());
        assertEquals(View.VISIBLE, editor.getBinding().rvMainMenus.getVisibility());
        assertTrue(editor.getBinding().rvSubMenus.getAdapter().getItemCount() > 0);
    }

    @Test
    public void toneEditIsConfirmedAsAStep() throws Exception {
        ImageEditActivity editor = openEditor();
        // Main menu 6, sub menu 0 opens the tone panel, as the cast shows.
        ToneEditPanel panel = (ToneEditPanel) openPanel(editor, 6, 0);
        assertTrue(panel.isVisible());

        // Undo is enabled while the panel is still open, so a slider change is undoable before it
        // is confirmed.
        drag(visibleSeekBar(editor), 0.9f);
        assertTrue(editor.getBinding().ivBtnUndo.isEnabled());
        // Read before confirming, because the id is needed afterwards to find the tone round in
        // the pool.
        int round = panel.getCurrentId();
        Flow.click(((ToneBinding) panel.binding).ivBtnDone);
        // The main menus return once the panel has closed after Done.
        Flow.await(() -> editor.getBinding().rvMainMenus.getVisibility() == View.VISIBLE);

        assertEquals(7, editor.getCurrentStep().editType);
        // Confirming writes the step's image to disk.
        assertTrue(new File(editor.getCurrentStep().roundImage.path).exists());
        assertNotNull(RoundPool.getInstance().findToneRound(round));
        assertTrue(RoundPool.getInstance().findToneRound(round).editInfo.toneProgress.size() > 0);
    }

    @Test
    public void faceShapeEditIsConfirmedAsAStep() throws Exception {
        // Face panels share one check: main menu 2 with sub menus 24 and 7 here.
        assertSliderEditConfirmed(openEditor(), 2, 24);
    }

    @Test
    public void faceRetouchEditIsConfirmedAsAStep() throws Exception {
        assertSliderEditConfirmed(openEditor(), 2, 7);
    }

    @Test
    public void filterFromTheCdnIsAppliedAndConfirmed() throws Exception {
        ImageEditActivity editor = openEditor();
        FilterPanel panel = (FilterPanel) openPanel(editor, 5, 0);
        RecyclerView filters = ((PanelEditImageFilterBinding) panel.binding).rvFilter;
        Flow.await(() -> filters.getAdapter() != null && filters.getAdapter().getItemCount() > 0);
        // The short idle lets the RecyclerView lay out its rows, so
        // findViewHolderForAdapterPosition finds a holder for the click.
        Flow.idle(100);

        // The last filter in the list is the one the CDN serves as "natural", checked below.
        Flow.click(filters.findViewHolderForAdapterPosition(filters.getAdapter().getItemCount() - 1).itemView);
        // Undo turning on is the sign that the chosen filter has been applied to the preview.
        Flow.await(() -> editor.getBinding().ivBtnUndo.isEnabled());
        Flow.click(panel.getConfirmButton());
        Flow.await(() -> editor.getCurrentStep() != null);

        assertEquals(panel.getEditType(), editor.getCurrentStep().editType);
        // The filter round is found by the id of the confirmed step's round, not by the panel's
        // id.
        assertEquals("natural", RoundPool.getInstance().findFilterRound(editor.getCurrentStep().round.id).editInfo.getFilterBean().name);
    }

    @Test
    public void filterDownloadEndingAfterThePanelClosedLeavesTheEditor() throws Exception {
        Dispatcher served = cdn.getDispatcher();
        // Every CDN response body is held back 1500 ms, so the filter download is still running
        // when the panel is closed.
        cdn.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return served.dispatch(request).setBodyDelay(1500, TimeUnit.MILLISECONDS);
            }
        });
        try {
            ImageEditActivity editor = openEditor();
            FilterPanel panel = (FilterPanel) openPanel(editor, 5, 0);
            RecyclerView filters = ((PanelEditImageFilterBinding) panel.binding).rvFilter;
            Flow.await(() -> filters.getAdapter() != null && filters.getAdapter().getItemCount() > 0);
            int last = filters.getAdapter().getItemCount() - 1;
            // The adapter's filters list is indexed the same way as the adapter positions.
            FilterBean filter = panel.filterAdapter.filters.get(last);
            // a filter the CDN added that is not on the phone yet
            assertTrue(FilterManager.getLutFile(filter).delete());
            // Together with the deleted file, this state makes the click fetch the filter again.
            filter.downloadState = DownloadState.FAIL;

            Flow.click(filters.findViewHolderForAdapterPosition(last).itemView);
            // Back is pressed while the delayed download is still in flight.
            Flow.click(panel.getBackButton());
            Flow.await(() -> filter.downloadState == DownloadState.SUCCESS);

            // The download finished after the panel closed and recorded no step.
            assertNull(editor.getCurrentStep());
        } finally {
            // Restored in finally so that later tests get undelayed responses even if an assertion
            // fails.
            cdn.setDispatcher(served);
        }
    }

    /**
     * Opens a FaceBodyEditPanel and waits for face detection, because the slider acts on the
     * detected face. It then drags the slider to 90%, confirms, and checks the step type and image
     * file. It also checks that the main menus are back and that undo is enabled.
     */
    private static void assertSliderEditConfirmed(ImageEditActivity editor, int mainMenu, int subMenu) throws Exception {
        FaceBodyEditPanel<?> panel = (FaceBodyEditPanel<?>) openPanel(editor, mainMenu, subMenu);
        assertTrue(panel.isVisible());
        waitForDetection(editor);

        drag(visibleSeekBar(editor), 0.9f);
        Flow.click(panel.getConfirmButton());
        Flow.await(() -> editor.getCurrentStep() != null);

        assertEquals(panel.getEditType(), editor.getCurrentStep().editType);
        assertTrue(new File(editor.getCurrentStep().roundImage.path).exists());
        Flow.await(() -> editor.getBinding().rvMainMenus.getVisibility() == View.VISIBLE);
        assertTrue(editor.getBinding().ivBtnUndo.isEnabled());
    }

    /** As a user waits for the face to be found: the detecting overlay over the window goes. */
    private static void waitForDetection(ImageEditActivity editor) throws Exception {
        // Only the topmost child of the decor view is checked, so any other view on top ends the
        // wait as well.
        ViewGroup window = (ViewGroup) editor.getWindow().getDecorView();
        Flow.await(() -> !(window.getChildAt(window.getChildCount() - 1) instanceof HighlightOverlay));
    }

    @Test
    public void beardStickerIsPlacedOnTheDetectedFaceAndConfirmed() throws Exception {
        ImageEditActivity editor = openEditor();
        BeardStickerPanel panel = (BeardStickerPanel) openPanel(editor, 2, 48);
        waitForDetection(editor);
        RecyclerView stickers = ((PanelEditBeardBinding) panel.binding).menuList;
        // The CDN serves exactly two beard stickers, and the wait also covers the list not being
        // filled yet.
        Flow.await(() -> stickers.getAdapter() != null && stickers.getAdapter().getItemCount() == 2);
        Flow.idle(100);

        Flow.click(stickers.findViewHolderForAdapterPosition(0).itemView);
        // The sticker layer reports a selected sticker once the tapped beard has been placed.
        Flow.await(() -> overlay(editor, StickerLayerView.class).getSelectedSticker() != null);
        Flow.click(panel.getConfirmButton());
        Flow.await(() -> editor.getCurrentStep() != null);

        // Edit type 46 is the value the beard panel records for its step.
        assertEquals(46, editor.getCurrentStep().editType);
        int round = editor.getCurrentStep().round.id;
        // The first sticker item in the round is the one at adapter position 0.
        assertEquals("beard1", RoundPool.getInstance().findBeardRound(round).editInfo.stickerItemInfos.get(0).stickerBean.name);
    }

    @Test
    public void tattooStickerIsPlacedMovedAndConfirmedAsAStep() throws Exception {
        ImageEditActivity editor = openEditor();
        TattooPanel panel = (TattooPanel) openPanel(editor, 1, 20);
        RecyclerView stickers = ((StickerPanelBinding) panel.binding).rvStickerMenus;
        Flow.await(() -> stickers.getAdapter() != null && stickers.getAdapter().getItemCount() == 2);
        Flow.idle(100);

        Flow.click(stickers.findViewHolderForAdapterPosition(0).itemView);
        Flow.await(() -> overlay(editor, StickerItemLayerView.class).getSelectedSticker() != null);
        StickerView2 sticker = overlay(editor, StickerItemLayerView.class).getSelectedSticker();
        // The returned array is compared with the sticker's verts, so it holds vertex coordinates
        // from before the 20, 10 drag.
        float[] before = EditorFlow.dragSticker(editor, 20, 10);
        assertNotEquals(before[0], sticker.verts[0], 0.01f);
        StickerItemLayerView layer = overlay(editor, StickerItemLayerView.class);

        // off the sticker, two fingers still zoom the photo and one finger pans it
        float[] matrix = new float[9];
        // The pinch is centred at 10% of the layer height, away from the sticker, so it scales the
        // photo instead of the sticker.
        EditorFlow.pinch(layer, layer.getWidth() / 2f, layer.getHeight() * 0.1f, 40, 160);
        editor.getTransformer().getMatrix().getValues(matrix);
        assertTrue(matrix[Matrix.MSCALE_X] > 1.5f);
        // The translation after the zoom is kept, so the one-finger drag from 30% to 50% of the
        // width can be shown to move it by more than a pixel.
        float left = matrix[Matrix.MTRANS_X];
        drag(layer, layer.getWidth() * 0.3f, layer.getHeight() * 0.1f, layer.getWidth() * 0.5f, layer.getHeight() * 0.1f);
        editor.getTransformer().getMatrix().getValues(matrix);
        assertNotEquals(left, matrix[Matrix.MTRANS_X], 1f);

        Flow.click(panel.getConfirmButton());
        Flow.await(() -> editor.getCurrentStep() != null);
        int round = editor.getCurrentStep().round.id;
        assertEquals(27, editor.getCurrentStep().editType);
        assertEquals("tattoo1", RoundPool.getInstance().findTattooRound(round).editInfo.stickerItemInfos.get(0).stickerBean.name);

        // Undo removes the tattoo round from the pool, and redo brings back the same round id.
        EditorFlow.waitPastThrottle();
        Flow.click(editor.getBinding().ivBtnUndo);
        assertNull(RoundPool.getInstance().findTattooRound(round));
        EditorFlow.waitPastThrottle();
        Flow.click(editor.getBinding().ivBtnRedo);
        assertNotNull(RoundPool.getInstance().findTattooRound(round));
    }

    @Test
    public void manualBodyReshapeStrokeChangesTheEdit() throws Exception {
        ImageEditActivity editor = openEditor();
        ReshapeEditPanel panel = (ReshapeEditPanel) openPanel(editor, 1, 4101);
        // The mask view has a canvas bitmap before any stroke is drawn.
        assertNotNull(overlay(editor, MaskReshapeView.class).getCanvasBitmap());

        drag(overlay(editor, ReshapeView.class), 0.8f);

        // The reshape data is recorded on the round at once during the stroke; only undo waits on
        // the render thread.
        assertNotNull(RoundPool.getInstance().findReshapeRound(panel.getCurrentId()).editInfo.reshape);
        // the stroke is saved on the render thread, which then enables undo
        Flow.await(() -> editor.getBinding().ivBtnUndo.isEnabled());
    }

    @Test
    public void hipManualFrameSitsOnThePhotoAndFollowsAFinger() throws Exception {
        ImageEditActivity editor = openEditor();
        BaseImagePanel panel = openPanel(editor, 1, 11);
        // Menu id 2011 in the hip panel brings up the manual frame overlay.
        EditorFlow.tapMenu(((PanelEditHipBinding) panel.binding).menusRecycler, 2011);

        ManualTransformView view = overlay(editor, ManualTransformView.class);
        ManualTransformView.ButtPos frame = view.getButtPos();
        // The frame starts near the centre of the photo, within 0.1 on each axis, and is smaller
        // than the photo both ways.
        assertEquals(0.5f, frame.xRatio, 0.1f);
        assertEquals(0.5f, frame.yRatio, 0.1f);
        assertTrue(frame.widthRatio > 0 && frame.widthRatio < 1 && frame.heightRatio > 0 && frame.heightRatio < 1);

        // Ratios map to view pixels as offset plus content size times ratio; for example, an
        // offset of 0, a width of 400 and a ratio of 0.5 give x = 200.
        float x = editor.getTransformer().getOffsetX() + editor.getTransformer().getContentWidth() * frame.xRatio;
        float y = editor.getTransformer().getOffsetY() + editor.getTransformer().getContentHeight() * frame.yRatio;
        drag(view, x, y, x + 30, y + 20);
        // the finger moved the frame, not the photo under it
        assertTrue(editor.getTransformer().getMatrix().isIdentity());
        // Moving 30 px right must raise the frame's xRatio by more than 0.02.
        assertTrue(view.getButtPos().xRatio > frame.xRatio + 0.02f);
    }

    @Test
    public void hipStepIsUndoneAfterItsPanelClosedAndRedone() throws Exception {
        ImageEditActivity editor = openEditor();
        HipRoundPanel panel = (HipRoundPanel) openPanel(editor, 1, 11);
        waitForDetection(editor);
        EditorFlow.tapMenu(((PanelEditHipBinding) panel.binding).menusRecycler, 2011);
        // Waiting for detection first lets the slider change act on a detected body.
        drag(visibleSeekBar(editor), 0.77f);
        Flow.click(panel.getConfirmButton());
        // Both conditions are needed: the step appears and the panel closes, and either may come
        // first.
        Flow.await(() -> editor.getCurrentStep() != null && editor.getBinding().rvMainMenus.getVisibility() == View.VISIBLE);
        int round = editor.getCurrentStep().round.id;
        assertEquals(13, editor.getCurrentStep().editType);
        assertNotNull(RoundPool.getInstance().findHipRound(round));

        EditorFlow.waitPastThrottle();
        Flow.click(editor.getBinding().ivBtnUndo);
        // This was the only step, so undo leaves no current step at all.
        assertNull(editor.getCurrentStep());
        assertNull(RoundPool.getInstance().findHipRound(round));

        EditorFlow.waitPastThrottle();
        Flow.click(editor.getBinding().ivBtnRedo);
        assertEquals(13, editor.getCurrentStep().editType);
        assertNotNull(RoundPool.getInstance().findHipRound(round));
    }

    @Test
    public void freeStretchHandleFollowsAFinger() throws Exception {
        ImageEditActivity editor = openEditor();
        openPanel(editor, 1, 39);
        waitForDetection(editor);
        ManualAdjustView stretch = overlay(editor, ManualAdjustView.class);
        assertEquals(View.VISIBLE, stretch.getVisibility());
        // The normalised bounds are kept to compare with those after the drag.
        RectF before = stretch.getLineNormalizeRectF();

        // the stretch bounds were set while the control layer still filled the photo's area
        int photoHeight = editor.getPreviewController().getOriginalSize().getHeight();
        // The handle's screen y is the vertical margin, (viewTransform height minus photo height)
        // / 2, plus photoHeight times the normalised top. For example, a 600 px view, a 200 px
        // photo and a top of 0.25 give 200 + 50 = 250.
        float top = (editor.getBinding().viewTransform.getHeight() - photoHeight) / 2f + photoHeight * before.top;
        drag(stretch, stretch.getWidth() / 2f, top, stretch.getWidth() / 2f, top - 20);

        // Dragging up 20 px must lower the normalised top by more than 0.05.
        assertTrue(stretch.getLineNormalizeRectF().top < before.top - 0.05f);
    }

    @Test
    public void saveWritesThePhotoAndOpensThePreview() throws Exception {
        ImageEditActivity editor = openEditor();

        Flow.click(editor.getBinding().ivBtnSave);
        // peekNextStartedActivity leaves the intent in place; getNextStartedActivity below takes
        // it.
        Flow.await(() -> shadowOf(editor).peekNextStartedActivity() != null);

        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertEquals(SavePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The "path" extra names the saved file, which must exist and be non-empty.
        File saved = new File(preview.getStringExtra("path"));
        assertTrue(saved.exists() && saved.length() > 0);
        // The width extra matches the 64 px width of the original photo.
        assertEquals(64, preview.getIntExtra("width", 0));
    }
}
