/*
 * Checks the face warp geometry: BodyWarp.buildWarpMesh with head sizing off and on, and
 * LandmarkWarper.expandLandmarks along a straight brow. The mesh tests compare vertex positions
 * with texture coordinates through the mapping 2p - 1. A point counts as unmoved when its
 * coordinates agree within 1e-5.
 */
package com.calvinia.muscle.editor.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryWarpTest {

    /**
     * Places 106 landmarks evenly on an ellipse around the origin with radii 0.1 across and 0.15
     * down, stored as interleaved x, y pairs in 212 floats.
     */
    private static float[] ovalFace() {
        float[] marks = new float[212];
        for (int i = 0; i < 106; i++) {
            double t = i * 2 * Math.PI / 106;
            marks[2 * i] = (float) (0.1 * Math.cos(t));
            marks[2 * i + 1] = (float) (0.15 * Math.sin(t));
        }
        return marks;
    }

    @Test
    public void headSizeAtZeroLeavesThePhotoUnwarped() {
        FaceMesh mesh = BodyWarp.buildWarpMesh(ovalFace(), 720, 1280, 0f, 0f);
        float[] source = mesh.getPositions();
        float[] target = mesh.getTextureCoords();
        for (int i = 0; i < source.length; i++) {
            // With both strengths at zero, each texture coordinate is exactly the position mapped
            // by 2p - 1, for example 0.25 to -0.5, so the photo is not warped.
            assertEquals("coordinate " + i, 2 * source[i] - 1, target[i], 1e-5f);
        }
    }

    @Test
    public void headSizeMovesTheFaceButPinsThePhotoBorder() {
        FaceMesh mesh = BodyWarp.buildWarpMesh(ovalFace(), 720, 1280, 0.5f, 0.5f);
        float[] source = mesh.getPositions();
        float[] target = mesh.getTextureCoords();
        int moved = 0;
        for (int i = 0; i < source.length; i += 2) {
            float x = 2 * source[i] - 1;
            float y = 2 * source[i + 1] - 1;
            // A point lies on the photo border when its mapped x or y is ±1.
            boolean onBorder = Math.abs(Math.abs(x) - 1) < 1e-5f || Math.abs(Math.abs(y) - 1) < 1e-5f;
            boolean same = Math.abs(x - target[i]) < 1e-5f && Math.abs(y - target[i + 1]) < 1e-5f;
            if (onBorder) {
                assertTrue("border point " + i / 2 + " moved", same);
            } else if (!same) {
                moved++;
            }
        }
        // At least one inner point must move, otherwise the 0.5 strengths would have had no
        // effect.
        assertTrue(moved > 0);
        for (short index : mesh.getTriangleIndices()) {
            // Every triangle index must name an existing vertex, whose count is half the number of
            // position floats.
            assertTrue(index >= 0 && index < source.length / 2);
        }
    }

    @Test
    public void expandedBrowFollowsAStraightBrowThroughItsLandmarks() {
        float[] marks = new float[212];
        // All landmarks start at the centre so that only points 33 to 37 form a brow.
        for (int i = 0; i < 106; i++) {
            marks[2 * i] = 0.5f;
            marks[2 * i + 1] = 0.5f;
        }
        for (int i = 33; i <= 37; i++) {
            // Points 33 to 37 form a straight brow at y = 0.3 with x stepping 0.05 from 0.2 to
            // 0.4.
            marks[2 * i] = 0.2f + 0.05f * (i - 33);
            marks[2 * i + 1] = 0.3f;
        }
        // Room for 280 expanded points, two floats each.
        float[] out = new float[280 * 2];
        LandmarkWarper.expandLandmarks(marks, out);

        // Expanded points 106 to 112 hold seven brow points; the first starts at x = 0.2, and the
        // middle one, 109, lands on x = 0.3, halfway along the line.
        assertEquals(0.2f, out[106 * 2], 1e-5f);
        assertEquals(0.3f, out[109 * 2], 1e-5f);
        float lastX = 0f;
        for (int p = 106; p <= 112; p++) {
            assertEquals("brow point " + p, 0.3f, out[p * 2 + 1], 1e-5f);
            assertTrue("brow point " + p, out[p * 2] > lastX);
            lastX = out[p * 2];
        }
        // The last expanded brow point ends at the brow's right end, x = 0.4.
        assertEquals(0.4f, lastX, 1e-5f);
    }
}
