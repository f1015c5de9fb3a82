/*
 * Checks that EditStatus.reset() brings back which one-time tips were shown and the detect-mode
 * prompt counters from an earlier run, while the face selection goes back to zero. newProcess()
 * wipes the static fields the way a new process would. Each test records state, calls
 * newProcess(), then calls reset() in that order, so any value that comes back was not simply left
 * in the static fields.
 */
package com.calvinia.muscle.editor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditStatusTest {

    /** What a fresh process holds before App's startup calls EditStatus.reset(). */
    private static void newProcess() {
        EditStatus.selectedFace = 0;
        EditStatus.selectedBody = 0;
        EditStatus.showedReshapeResizeTutorial = false;
        EditStatus.showedMultiFaceSelect = false;
        EditStatus.showedBeautyBodySelectTip = false;
        // -1 differs from the 0 that the first detect-mode assertion expects, so reading 0 there
        // shows reset() set the count and did not just leave this wiped value.
        EditStatus.changeDetectModePopCount = -1;
        EditStatus.changeDetectModeNeverPop = false;
    }

    @Before
    public void setUp() {
        newProcess();
        // reset() runs after the wipe so each test starts from what reset() sets, not from statics
        // left behind by an earlier test.
        EditStatus.reset();
    }

    @Test
    public void aTipShownOnceStaysShownInTheNextRun() {
        assertFalse(EditStatus.showedReshapeResizeTutorial);
        assertFalse(EditStatus.showedBeautyBodySelectTip);
        EditStatus.setShowedReshapeResizeTutorial();
        EditStatus.setShowedBeautyBodySelectTip();
        EditStatus.selectedFace = 2;

        newProcess();
        // selectedFace is set to 2 again in the new process, so the final assertion shows that
        // reset() itself zeroes it, not only newProcess().
        EditStatus.selectedFace = 2;
        EditStatus.reset();

        assertTrue(EditStatus.showedReshapeResizeTutorial);
        assertTrue(EditStatus.showedBeautyBodySelectTip);
        assertFalse(EditStatus.showedMultiFaceSelect);
        assertEquals(0, EditStatus.selectedFace);
    }

    @Test
    public void detectModePopCountAndNeverPopAreKept() {
        assertEquals(0, EditStatus.changeDetectModePopCount);
        EditStatus.updateChangeDetectModePopCount();
        EditStatus.updateChangeDetectModePopCount();
        EditStatus.updateChangeDetectModeNeverPop();

        newProcess();
        // Two pops and a never-pop are recorded first, so the expected 2 and true can only come
        // through reset().
        EditStatus.reset();

        assertEquals(2, EditStatus.changeDetectModePopCount);
        assertTrue(EditStatus.changeDetectModeNeverPop);
    }
}
