package com.calvinia.muscle.editor.activity.imagepanel;

import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.drag;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.openEditor;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.openPanel;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.visibleSeekBar;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.SavePreviewActivity;
import com.calvinia.muscle.editor.binding.PanelEditImageFilterBinding;
import com.calvinia.muscle.editor.binding.ToneBinding;
import com.calvinia.muscle.editor.model.image.RoundPool;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditActivityTest {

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
    public void opensThePickedPhotoWithTheBodyMenus() throws Exception {
        ImageEditActivity editor = openEditor();

        assertTrue(editor.getPreviewController().isReady());
        assertEquals(64, editor.getPreviewController().getOriginalSize().getWidth());
        assertEquals(View.VISIBLE, editor.getBinding().rvMainMenus.getVisibility());
        assertTrue(editor.getBinding().rvSubMenus.getAdapter().getItemCount() > 0);
    }

    @Test
    public void toneEditIsConfirmedAsAStep() throws Exception {
        ImageEditActivity editor = openEditor();
        ToneEditPanel panel = (ToneEditPanel) openPanel(editor, 6, 0);
        assertTrue(panel.isVisible());

        drag(visibleSeekBar(editor), 0.9f);
        assertTrue(editor.getBinding().ivBtnUndo.isEnabled());
        int round = panel.getCurrentId();
        Flow.click(((ToneBinding) panel.binding).ivBtnDone);
        waitFor(() -> editor.getBinding().rvMainMenus.getVisibility() == View.VISIBLE);

        assertEquals(7, editor.getCurrentStep().editType);
        assertTrue(new File(editor.getCurrentStep().roundImage.path).exists());
        assertNotNull(RoundPool.getInstance().findToneRound(round));
        assertTrue(RoundPool.getInstance().findToneRound(round).editInfo.toneProgress.size() > 0);
    }

    @Test
    public void faceShapeEditIsConfirmedAsAStep() throws Exception {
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
        waitFor(() -> filters.getAdapter() != null && filters.getAdapter().getItemCount() > 0);
        Flow.idle(100);

        Flow.click(filters.findViewHolderForAdapterPosition(filters.getAdapter().getItemCount() - 1).itemView);
        waitFor(() -> editor.getBinding().ivBtnUndo.isEnabled());
        Flow.click(panel.getConfirmButton());
        waitFor(() -> editor.getCurrentStep() != null);

        assertEquals(panel.getEditType(), editor.getCurrentStep().editType);
        assertEquals("natural", RoundPool.getInstance().findFilterRound(editor.getCurrentStep().round.id).editInfo.getFilterBean().name);
    }

    private static void assertSliderEditConfirmed(ImageEditActivity editor, int mainMenu, int subMenu) throws Exception {
        FaceBodyEditPanel<?> panel = (FaceBodyEditPanel<?>) openPanel(editor, mainMenu, subMenu);
        assertTrue(panel.isVisible());

        drag(visibleSeekBar(editor), 0.9f);
        Flow.click(panel.getConfirmButton());
        waitFor(() -> editor.getCurrentStep() != null);

        assertEquals(panel.getEditType(), editor.getCurrentStep().editType);
        assertTrue(new File(editor.getCurrentStep().roundImage.path).exists());
        waitFor(() -> editor.getBinding().rvMainMenus.getVisibility() == View.VISIBLE);
        assertTrue(editor.getBinding().ivBtnUndo.isEnabled());
    }

    @Test
    public void saveWritesThePhotoAndOpensThePreview() throws Exception {
        ImageEditActivity editor = openEditor();

        Flow.click(editor.getBinding().ivBtnSave);
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);

        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertEquals(SavePreviewActivity.class.getName(), preview.getComponent().getClassName());
        File saved = new File(preview.getStringExtra("path"));
        assertTrue(saved.exists() && saved.length() > 0);
        assertEquals(64, preview.getIntExtra("width", 0));
    }
}
