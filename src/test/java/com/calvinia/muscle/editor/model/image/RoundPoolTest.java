/*
 * Checks that rounds in RoundPool and their copies stay apart. hipRound() builds a hip round with
 * one auto info for person 0. Steps hold instanceCopy() results, and writing saved values back
 * into a pooled round must copy them rather than share objects. RoundPool is a singleton, so
 * clearPool() empties it after each test.
 */
package com.calvinia.muscle.editor.model.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RoundPoolTest {

    @After
    public void clearPool() {
        RoundPool.getInstance().clear();
    }

    private static EditRound<RoundHipInfo> hipRound(int id, float intensity) {
        EditRound<RoundHipInfo> round = new EditRound<>(id);
        round.editInfo = new RoundHipInfo(id);
        RoundHipInfo.AutoInfo auto = new RoundHipInfo.AutoInfo();
        auto.targetIndex = 0;
        auto.leftIntensity = intensity;
        round.editInfo.addAutoInfo(auto);
        return round;
    }

    @Test
    public void aStepKeepsItsOwnCopyWhileThePoolRoundIsEdited() {
        EditRound<RoundHipInfo> inPool = hipRound(7, 0.2f);
        RoundPool.getInstance().addHipRound(inPool);
        // The step gets a copy, so the edit to the pooled round on the next line must not reach
        // it.
        FuncStep step = new FuncStep(13, inPool.instanceCopy(), 0);

        inPool.editInfo.findAutoInfo(0).leftIntensity = 0.9f;
        EditRound<RoundHipInfo> saved = step.castEditRound();
        assertEquals(0.2f, saved.editInfo.findAutoInfo(0).leftIntensity, 0f);

        RoundHipInfo pooled = RoundPool.getInstance().findHipRound(7).editInfo;
        // Writing the step's saved auto infos back is expected to set the pooled value to 0.2. The
        // pooled round keeps its own AutoInfo objects, as assertNotSame checks.
        pooled.updateAutoInfos(saved.editInfo.autoInfos);
        assertEquals(0.2f, pooled.findAutoInfo(0).leftIntensity, 0f);
        assertNotSame(saved.editInfo.findAutoInfo(0), pooled.findAutoInfo(0));
    }

    @Test
    public void faceIntensitiesAreCopiedNotShared() {
        RoundFaceInfo info = new RoundFaceInfo(3);
        RoundFaceInfo.PersonFace face = new RoundFaceInfo.PersonFace();
        face.leftIntensities = new float[]{.5f, .5f};
        face.rightIntensities = new float[]{.5f, .5f};
        info.addPersonInfo(face);

        // The copy is taken before the original's array changes to .8. The copy still reads .5,
        // and intensitiesIsDefault() is expected to be true for the all-.5 copy and false once a
        // value is .8.
        RoundFaceInfo copy = info.instanceCopy();
        face.leftIntensities[1] = .8f;

        assertEquals(.5f, copy.findPersonFace(0).leftIntensities[1], 0f);
        assertEquals(true, copy.findPersonFace(0).intensitiesIsDefault());
        assertEquals(false, face.intensitiesIsDefault());
    }

    @Test
    public void undoDeletesTheRoundAndRedoAddsItBack() {
        RoundPool pool = RoundPool.getInstance();
        EditRound<RoundHipInfo> first = hipRound(1, 0.1f);
        EditRound<RoundHipInfo> second = hipRound(2, 0.3f);
        pool.addHipRound(first);
        pool.addHipRound(second);
        // The RoundStep keeps its own copy of round 2 together with an image record, so the round
        // can be rebuilt after the pool deletes it.
        RoundStep redo = new RoundStep(2, second.instanceCopy(), new RoundStep.RoundImage("/x.png", 4, 4));

        // deleteHipRound() returns the removed round. Deleting the same id again returns null and
        // leaves one round.
        assertSame(second, pool.deleteHipRound(2));
        assertNull(pool.findHipRound(2));
        assertNull(pool.deleteHipRound(2));
        assertEquals(1, pool.getHipRoundList().size());

        EditRound<RoundHipInfo> again = redo.castEditRound();
        // Adding a copy of the step's round puts round 2 back after round 1 with its 0.3
        // intensity.
        pool.addHipRound(again.instanceCopy());
        assertEquals(Arrays.asList(1, 2), Arrays.asList(pool.getHipRoundList().get(0).id, pool.getHipRoundList().get(1).id));
        assertEquals(0.3f, pool.findHipRound(2).editInfo.findAutoInfo(0).leftIntensity, 0f);
    }
}
