package com.calvinia.muscle.editor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.RectF;

import com.calvinia.muscle.editor.detectdata.DetectPointUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Face rects leave detection in -1..1 with y up; the panels place them on the photo in 0..1 from its top left. */
@RunWith(RobolectricTestRunner.class)
public class FaceLandmarksTest {

    @Test
    public void faceRectInPixelsComesBackAsItsShareOfTheFrame() {
        // one face at x 25..75, y 50..100 (y down) of a 100 x 200 frame, as the face library reports it
        float[] detected = new float[217];
        // Slot 0 holds the face count. Each face then takes 216 floats, starting with left, top,
        // right and bottom.
        detected[0] = 1;
        detected[1] = 25;
        detected[2] = 50;
        detected[3] = 75;
        detected[4] = 100;
        float[] normalized = DetectPointUtils.normalizePoints(detected, 100, 200);

        RectF rect = FaceLandmarks.getScaledRects(normalized)[0];

        // 25 / 100 = 0.25 and 50 / 200 = 0.25 give the top left; 75 / 100 = 0.75 and 100 / 200 =
        // 0.5 give the bottom right.
        assertEquals(new RectF(0.25f, 0.25f, 0.75f, 0.5f), rect);
    }

    @Test
    public void eachFaceGetsItsRectAndNoFaceGivesNone() {
        float[] faces = new float[1 + 2 * 216];
        faces[0] = 2;
        System.arraycopy(new float[]{-1, 1, 0, 0}, 0, faces, 1, 4);
        // The second face starts at 1 + 216 = 217.
        System.arraycopy(new float[]{0, 0, 1, -1}, 0, faces, 217, 4);

        RectF[] rects = FaceLandmarks.getScaledRects(faces);

        // x maps as (x + 1) / 2 and y as (1 - y) / 2, so (-1, 1) lands on (0, 0) and (0, 0) lands
        // on (0.5, 0.5).
        assertEquals(new RectF(0, 0, 0.5f, 0.5f), rects[0]);
        assertEquals(new RectF(0.5f, 0.5f, 1, 1), rects[1]);
        // A count of zero gives null, not an empty array.
        assertNull(FaceLandmarks.getScaledRects(new float[]{0}));
    }
}
