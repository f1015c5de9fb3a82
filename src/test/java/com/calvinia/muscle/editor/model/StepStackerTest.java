/*
 * Walks StepStacker through undo and redo. push() adds a step after the current pointer, prev()
 * and next() move that pointer, and the peek methods search the history for a step of a given
 * type. step() builds FuncSteps around a throwaway round, and only their type and identity matter
 * here. The tests also cover undoing past the first step and using snapshot() with restore() to
 * put a saved history back.
 */
package com.calvinia.muscle.editor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundHipInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StepStackerTest {

    /**
     * Two distinct step types, so the type searches have something to tell apart.
     */
    private static final int FACE = 1;
    private static final int HIP = 13;

    private static FuncStep step(int type) {
        return new FuncStep(type, new EditRound<RoundHipInfo>(1), 0);
    }

    @Test
    public void undoRedoWalkTheHistoryAndANewStepDropsTheRedoBranch() {
        StepStacker<FuncStep> stacker = new StepStacker<>();
        FuncStep a = step(HIP), b = step(HIP), c = step(HIP), d = step(HIP);
        stacker.push(a);
        stacker.push(b);
        stacker.push(c);

        // After three pushes the pointer is on c. Each prev() returns the step it lands on, so the
        // first call gives b and the second gives a.
        assertSame(b, stacker.prev());
        assertSame(a, stacker.prev());
        assertTrue(stacker.hasNext());
        assertSame(b, stacker.next());
        // Pushing after an undo is expected to drop c, the redo branch, and make d both the last
        // and the current step.
        stacker.push(d);

        assertEquals(Arrays.asList(a, b, d), stacker.getStepList());
        assertEquals(Arrays.asList(a, b, d), stacker.getActiveSteps());
        assertFalse(stacker.hasNext());
        assertNull(stacker.getNext());
        assertSame(d, stacker.peekCurrent());
    }

    @Test
    public void undoPastTheFirstStepLeavesTheOriginalAndRedoBringsItBack() {
        StepStacker<FuncStep> stacker = new StepStacker<>();
        FuncStep a = step(HIP);
        stacker.push(a);

        // With one step, the first prev() moves the pointer to -1 and returns null, standing for
        // the unedited original. A second prev() stays at -1 and still returns null.
        assertNull(stacker.prev());
        assertNull(stacker.prev());
        assertEquals(-1, stacker.currentPointer());
        assertFalse(stacker.hasCurrent());
        assertTrue(stacker.getActiveSteps().isEmpty());
        assertSame(a, stacker.next());
        assertTrue(stacker.hasCurrent());
    }

    @Test
    public void peekByTypeFindsTheStepOfTheSameFeature() {
        StepStacker<FuncStep> stacker = new StepStacker<>();
        FuncStep face1 = step(FACE), hip1 = step(HIP), face2 = step(FACE);
        stacker.push(face1);
        stacker.push(hip1);
        stacker.push(face2);

        // The current step is face2. peekPrev(FACE) skips hip1 to reach face1, and
        // peekCurrent(HIP) finds hip1, so peekCurrent searches back from the current step rather
        // than looking only at it.
        assertSame(face1, stacker.peekPrev(FACE));
        assertSame(hip1, stacker.peekCurrent(HIP));
        stacker.prev();
        // With hip1 current, face1 is found behind the pointer and face2 ahead of it.
        assertSame(face1, stacker.peekCurrent(FACE));
        assertSame(face2, stacker.peekNext(FACE));
        stacker.prev();
        stacker.prev();
        // Two more prev() calls leave the pointer at -1, where no step of any type is current or
        // earlier.
        assertNull(stacker.peekCurrent(FACE));
        assertNull(stacker.peekPrev(HIP));
    }

    @Test
    public void snapshotKeepsTheHistoryForRestoreWhileEditingGoesOn() {
        StepStacker<FuncStep> stacker = new StepStacker<>();
        FuncStep a = step(HIP), b = step(HIP);
        stacker.push(a);
        stacker.push(b);
        stacker.prev();
        // The snapshot holds two steps with the pointer on a.
        StepStacker<EditStep> snapshot = stacker.snapshot();

        // Pushing while undone drops b from the live stacker, leaving a plus two new steps. The
        // snapshot still expects 2, so it holds its own list.
        stacker.push(step(FACE));
        stacker.push(step(FACE));
        assertEquals(3, stacker.size());
        assertEquals(2, snapshot.size());

        @SuppressWarnings({"unchecked", "rawtypes"})
        java.util.List<FuncStep> saved = (java.util.List) snapshot.getStepList();
        // Restoring the list and pointer makes a current again and b reachable by redo.
        stacker.restore(saved, snapshot.currentPointer());
        assertEquals(Arrays.asList(a, b), stacker.getStepList());
        assertSame(a, stacker.peekCurrent());
        assertSame(b, stacker.next());
    }
}
