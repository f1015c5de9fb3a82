/*
 * Exercises slim segments in the singleton SegmentPool. slim() builds a segment for one person
 * over a time range with one auto intensity and registers it in the pool. The tests then read
 * per-frame edit info back and check copies made with instanceCopy(). Because the pool is shared
 * across tests, clearPool() empties it after each one.
 */
package com.calvinia.muscle.editor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SegmentPoolTest {

    @After
    public void clearPool() {
        SegmentPool.getInstance().clear();
    }

    private static EditSegment<SlimEditInfo> slim(int person, long start, long end, float intensity) {
        EditSegment<SlimEditInfo> segment = new EditSegment<>();
        segment.startTime = start;
        segment.endTime = end;
        segment.editInfo = new SlimEditInfo();
        segment.editInfo.targetIndex = person;
        segment.editInfo.autoIntensity[0] = intensity;
        SegmentPool.getInstance().addSlimSegment(segment);
        return segment;
    }

    @Test
    public void theFrameAtATimeGetsTheNewestSegmentOfEachPerson() {
        slim(0, 0, 10_000_000, 0.2f);
        EditSegment<SlimEditInfo> later = slim(0, 4_000_000, 6_000_000, 0.7f);
        slim(1, 5_000_000, 10_000_000, 0.4f);
        List<SlimEditInfo> infos = new ArrayList<>();

        // At 5_000_000 all three segments cover the frame. The test expects one entry per person:
        // person 1 first, and person 0 represented by the newer segment's own info object rather
        // than the older one or a copy.
        SegmentPool.getInstance().getSlimEditInfo(infos, 5_000_000);
        assertEquals(2, infos.size());
        assertEquals(1, infos.get(0).targetIndex);
        assertSame(later.editInfo, infos.get(1));

        // At 2_000_000 only the first segment covers the frame. The list is expected to hold just
        // its 0.2 intensity, which also shows the same list is refilled, not appended to.
        SegmentPool.getInstance().getSlimEditInfo(infos, 2_000_000);
        assertEquals(1, infos.size());
        assertEquals(0.2f, infos.get(0).autoIntensity[0], 0f);

        // 10_000_001 lies just past both segments that end at 10_000_000, so an empty list is
        // expected.
        SegmentPool.getInstance().getSlimEditInfo(infos, 10_000_001);
        assertTrue(infos.isEmpty());
    }

    @Test
    public void aSegmentCopyForTheUndoHistoryIsIndependent() {
        EditSegment<SlimEditInfo> segment = slim(0, 0, 1_000_000, 0.3f);

        // instanceCopy(true) is expected to keep the id and instanceCopy(false) to give a new one.
        // The saved copy must not see the later edits to the original's intensity or end time.
        EditSegment<SlimEditInfo> saved = segment.instanceCopy(true);
        EditSegment<SlimEditInfo> split = segment.instanceCopy(false);
        segment.editInfo.autoIntensity[0] = 0.9f;
        segment.endTime = 500_000;

        assertEquals(segment.id, saved.id);
        assertNotEquals(segment.id, split.id);
        assertEquals(0.3f, saved.editInfo.autoIntensity[0], 0f);
        assertEquals(1_000_000, saved.endTime);
        // The pool is still expected to hold the original segment object, not either copy.
        assertSame(segment, SegmentPool.getInstance().findSlimSegment(0));
    }
}
