/*
 * Robolectric tests of the editor's rules: an unreadable file, pro menus and stickers for free and
 * paid users, a pro edit confirmed by a free user, global undo and redo of a confirmed tone edit,
 * and leaving with unsaved edits. Billing prompts are checked through the next started activity's
 * intent and its "enterType" extra. VIP status is switched by posting VipUpdateEvent on the shared
 * event bus. It is reset with a null state in finally, so later tests see a free user again.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.confirmToneEdit;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.currentPanel;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.drag;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.openEditor;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.openPanel;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.overlay;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.visibleSeekBar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.activity.MainActivity;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.binding.PanelEditBellyBinding;
import com.calvinia.muscle.editor.binding.StickerPanelBinding;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.ConfirmDialog2;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.view.sticker.StickerItemLayerView;
import com.calvinia.muscle.editor.view.sticker.StickerView2;
import com.prilaren.wxpay.billing.bean.VipState;
import com.prilaren.wxpay.billing.event.VipUpdateEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.dorratra.EventBusProvider;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditRulesTest {

    private static MockWebServer cdn;

    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start();
    }

    @AfterClass
    public static void stopCdn() throws Exception {
        cdn.shutdown();
    }

    @Test
    public void unreadablePhotoIsReportedAndTheEditorCloses() throws Exception {
        MainActivity home = Flow.home();
        File broken = new File(home.getFilesDir(), "broken.png");
        // Plain text under a .png name, so decoding it as an image fails.
        Files.write(broken.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));

        ImageEditActivity editor = EditorFlow.startEditor(home, broken);
        // The editor is expected to finish itself, with no user action.
        Flow.await(editor::isFinishing);

        assertEquals(home.getString(R.string.image_read_err_tip), ShadowToast.getTextOfLatestToast());
        // Either outcome passes: no controller at all, or one that never became ready.
        assertFalse(editor.getPreviewController() != null && editor.getPreviewController().isReady());
    }

    @Test
    public void proMenuAsksAFreeUserToPayInsteadOfOpening() throws Exception {
        ImageEditActivity editor = openEditor();

        openPanel(editor, 1, 1001);

        // For a free user, opening menu 1001 starts billing with enterType 11 instead of showing a
        // panel.
        Intent billing = shadowOf(editor).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        assertEquals(11, billing.getIntExtra("enterType", 0));
        assertNull(currentPanel(editor));
    }

    @Test
    public void proMenuOpensForAPaidUserAndPlacesAnAbsSticker() throws Exception {
        ImageEditActivity editor = openEditor();
        // Waits until VipManager is subscribed, so the VIP event posted next reaches it.
        Flow.await(() -> EventBusProvider.getEventBus().isRegistered(VipManager.getInstance()));
        VipState state = new VipState();
        state.isVip = true;
        state.expiredTime = 0;
        try {
            EventBusProvider.getEventBus().post(new VipUpdateEvent(0, state));
            BodyStickerPanel panel = (BodyStickerPanel) openPanel(editor, 1, 1001);
            RecyclerView stickers = ((StickerPanelBinding) panel.binding).rvStickerMenus;
            Flow.await(() -> stickers.getAdapter() != null && stickers.getAdapter().getItemCount() == 2);
            Flow.idle(100);

            // The second item in the sticker list; for a paid user it places a sticker instead of
            // asking to pay.
            Flow.click(stickers.findViewHolderForAdapterPosition(1).itemView);
            Flow.await(() -> overlay(editor, StickerItemLayerView.class).getSelectedSticker() != null);
            StickerView2 sticker = overlay(editor, StickerItemLayerView.class).getSelectedSticker();
            float[] before = EditorFlow.dragSticker(editor, -20, -10);
            // Dragging by (−20, −10) must change the y of the first vertex by more than 0.01.
            assertNotEquals(before[1], sticker.verts[1], 0.01f);
            Flow.click(panel.getConfirmButton());
            Flow.await(() -> editor.getCurrentStep() != null);

            assertEquals(44, editor.getCurrentStep().editType);
        } finally {
            // A null state takes the VIP status away again, even if the test failed.
            EventBusProvider.getEventBus().post(new VipUpdateEvent(0, null));
        }
    }

    @Test
    public void confirmingAProEditAsksAFreeUserToPayAndKeepsThePanelOpen() throws Exception {
        ImageEditActivity editor = openEditor();
        BellyEditPanel panel = (BellyEditPanel) openPanel(editor, 1, 16);
        EditorFlow.tapMenu(((PanelEditBellyBinding) panel.binding).menuList, 601);
        drag(visibleSeekBar(editor), 0.9f);
        // The panel must count as edited before Done, so the billing prompt comes from confirming
        // a pro edit.
        assertTrue(panel.isEdited());

        Flow.click(((PanelEditBellyBinding) panel.binding).doneButton);

        Intent billing = shadowOf(editor).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        // Confirming starts billing with enterType 9, while the panel stays open and no step is
        // recorded.
        assertEquals(9, billing.getIntExtra("enterType", 0));
        assertTrue(panel.isVisible());
        assertNull(editor.getCurrentStep());
    }

    @Test
    public void globalUndoAndRedoRemoveAndRestoreTheConfirmedRound() throws Exception {
        ImageEditActivity editor = openEditor();
        confirmToneEdit(editor);
        RoundStep step = editor.getCurrentStep();
        int round = step.round.id;

        // Undo here is clicked without waitPastThrottle; redo below waits first.
        Flow.click(editor.getBinding().ivBtnUndo);
        assertNull(editor.getCurrentStep());
        assertNull(RoundPool.getInstance().findToneRound(round));
        // With its only step undone, undo turns off and redo turns on.
        assertFalse(editor.getBinding().ivBtnUndo.isEnabled());
        assertTrue(editor.getBinding().ivBtnRedo.isEnabled());

        EditorFlow.waitPastThrottle();
        Flow.click(editor.getBinding().ivBtnRedo);
        // Redo restores the step that was undone, and redo turns off because nothing is left to
        // redo.
        assertEquals(step, editor.getCurrentStep());
        assertNotNull(RoundPool.getInstance().findToneRound(round));
        assertFalse(editor.getBinding().ivBtnRedo.isEnabled());
    }

    @Test
    public void proTattooAsksAFreeUserForVip() throws Exception {
        ImageEditActivity editor = openEditor();
        TattooPanel panel = (TattooPanel) openPanel(editor, 1, 20);
        RecyclerView stickers = ((StickerPanelBinding) panel.binding).rvStickerMenus;
        Flow.await(() -> stickers.getAdapter() != null && stickers.getAdapter().getItemCount() == 2);
        Flow.idle(100);

        // For a free user, the second sticker starts billing and places nothing.
        Flow.click(stickers.findViewHolderForAdapterPosition(1).itemView);

        assertEquals(BillingActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertNull(overlay(editor, StickerItemLayerView.class).getSelectedSticker());
    }

    @Test
    public void backAsksBeforeDiscardingEditsAndLeavesWithoutThem() throws Exception {
        ImageEditActivity editor = openEditor();
        confirmToneEdit(editor);

        Flow.click(editor.getBinding().ivBtnBack);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back with a confirmed edit shows a ConfirmDialog2 and does not finish the editor yet.
        assertTrue(dialog instanceof ConfirmDialog2 && dialog.isShowing());
        assertFalse(editor.isFinishing());

        // The view with id tvBtnCancel is the discard button labelled "Yes"; tapping it finishes
        // the editor.
        TextView discard = dialog.findViewById(R.id.tvBtnCancel);
        assertEquals("Yes", discard.getText().toString());
        EditorFlow.waitPastThrottle();
        Flow.click(discard);
        assertTrue(editor.isFinishing());
    }
}
