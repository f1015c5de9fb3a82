/*
 * Runs the photo editor with native graphics on the gray picture EditorFlow writes. It opens the
 * face reshape panel or the belly panel and waits for that round's detection result in
 * FaceInfoCache. The detected rectangle must span the horizontal middle of the photo, and a drag
 * to 90% of the seek bar must change the panel's edit info in RoundPool. Both tests then confirm,
 * undo and redo, checking the editor's current step after each.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.drag;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.openEditor;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.openPanel;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.visibleSeekBar;
import static com.calvinia.muscle.editor.activity.imagepanel.EditorFlow.waitPastThrottle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;

import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.model.image.RoundBellyInfo;
import com.calvinia.muscle.editor.model.image.RoundFaceInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.util.FaceLandmarks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Face and body panels find their target in the picked photo, and the slider edits that target. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetectedTargetEditTest {

    /**
     * Runs before each test, so every test waits for detections made for its own round.
     */
    @Before
    public void freshDetections() {
        // statics outlive a test here; a fresh process starts with no detections
        FaceInfoCache.getInstance().clearCache();
    }

    @Test
    public void faceShapeSliderReshapesTheDetectedFace() throws Exception {
        ImageEditActivity editor = openEditor();
        // Main menu 2 then sub-menu 24 must open the face reshape panel; the cast fails the test
        // if another panel opens.
        FaceReshapePanel panel = (FaceReshapePanel) openPanel(editor, 2, 24);
        int round = panel.getCurrentId();
        // Detection finishes in the background, and landmarks for the panel's round id show up in
        // FaceInfoCache only then.
        Flow.await(() -> FaceInfoCache.getInstance().getLandmarks(round) != null);

        RectF face = FaceLandmarks.getScaledRects(FaceInfoCache.getInstance().getLandmarks(round))[0];
        // The rectangle is compared with 0.5, the middle on a 0-to-1 scale: the face must straddle
        // it and have a positive height.
        assertTrue(face.toString(), face.left < 0.5f && face.right > 0.5f && face.top < face.bottom);

        // The drag goes from the bar's middle to 90% of its width, which moves the slider off its
        // default.
        drag(visibleSeekBar(editor), 0.9f);
        RoundFaceInfo.PersonFace edited = RoundPool.getInstance().findFaceRound(round).editInfo.findPersonFace(0);
        assertTrue(!edited.intensitiesIsDefault());

        assertConfirmedUndoneAndRedone(editor, panel);
    }

    @Test
    public void bellySliderSlimsTheDetectedBody() throws Exception {
        ImageEditActivity editor = openEditor();
        BellyEditPanel panel = (BellyEditPanel) openPanel(editor, 1, 16);
        int round = panel.getCurrentId();
        Flow.await(() -> FaceInfoCache.getInstance().getContours(round) != null);

        float[] bodies = FaceInfoCache.getInstance().getContours(round);
        // The contour array must start with 1f before the bounding rects are built from it.
        assertEquals(1f, bodies[0], 0f);
        RectF body = FaceLandmarks.getBoundingRects(bodies)[0];
        assertTrue(body.toString(), body.left < 0.5f && body.right > 0.5f && body.top < body.bottom);

        drag(visibleSeekBar(editor), 0.9f);
        RoundBellyInfo.AutoInfo edited = RoundPool.getInstance().findBellyRound(round).editInfo.findAutoInfo(0);
        // After the drag, the first automatic belly target must hold an intensity above zero.
        assertTrue(edited.intensity > 0);

        assertConfirmedUndoneAndRedone(editor, panel);
    }

    /**
     * Shared ending of both tests. The panel must hold the edit just made, and its edit type must
     * match the confirmed step.
     */
    private static void assertConfirmedUndoneAndRedone(ImageEditActivity editor, FaceBodyEditPanel<?> panel)
            throws Exception {
        Flow.click(panel.getConfirmButton());
        // Confirming is finished once a step exists and the main menu is visible again.
        Flow.await(() -> editor.getCurrentStep() != null
                && editor.getBinding().rvMainMenus.getVisibility() == View.VISIBLE);
        RoundStep step = editor.getCurrentStep();
        assertEquals(panel.getEditType(), step.editType);

        // Undo and redo taps are throttled on the wall clock, so the test sleeps before each one.
        waitPastThrottle();
        Flow.click(editor.getBinding().ivBtnUndo);
        // The confirmed edit is the only step, so undo must leave none and redo must bring back an
        // equal step.
        assertNull(editor.getCurrentStep());
        waitPastThrottle();
        Flow.click(editor.getBinding().ivBtnRedo);
        assertEquals(step, editor.getCurrentStep());
    }
}
