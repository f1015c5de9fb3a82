/*
 * Checks RoundFreeStretchSolver on a 100 by 200 picture: how much one band stretches or shrinks
 * the output, and how overlapping protect circles are merged. The solver keeps its MeshWarpFilter
 * in the private field "cache" and the filter keeps its MeshShape in "shape"; both are read by
 * reflection after stretch has run. Expected sizes come from a separate WarpSizer fed with the
 * same band, so the solver's output is compared with what the panel reserves for it.
 */
package com.calvinia.muscle.editor.freestretch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.PointF;
import android.util.Size;

import com.calvinia.muscle.editor.model.image.RoundFreeStretchInfo;
import com.calvinia.muscle.editor.render.shader.BodyShaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RoundFreeStretchSolverTest {

    private static RoundFreeStretchSolver solver() {
        RoundFreeStretchSolver solver = new RoundFreeStretchSolver();
        // The same 100 by 200 size is passed to WarpSizer in reserved, which keeps both size
        // calculations in step.
        solver.setSize(100, 200);
        solver.setListener(new BodyShaper());
        return solver;
    }

    private static RoundFreeStretchInfo.ItemInfo band(boolean vertical, float scale) {
        RoundFreeStretchInfo.ItemInfo item = new RoundFreeStretchInfo.ItemInfo(1);
        item.isVertical = vertical;
        // A vertical band covers the full width and the middle half of the height, from 0.25 to
        // 0.75; a horizontal band covers the full height and the middle half of the width.
        item.left = vertical ? 0f : 0.25f;
        item.right = vertical ? 1f : 0.75f;
        item.top = vertical ? 0.25f : 0f;
        item.bottom = vertical ? 0.75f : 1f;
        item.scale = scale;
        return item;
    }

    private static MeshWarpFilter mesh(RoundFreeStretchSolver solver) throws Exception {
        Field field = RoundFreeStretchSolver.class.getDeclaredField("cache");
        field.setAccessible(true);
        // Reads the private filter held by the solver, which exists only after a stretch that
        // actually warped.
        return (MeshWarpFilter) field.get(solver);
    }

    private static Size reserved(RoundFreeStretchInfo.ItemInfo item) {
        MeshShape shape = new MeshShape();
        shape.vertical = item.isVertical;
        shape.left = item.left;
        shape.right = item.right;
        shape.top = item.top;
        shape.bottom = item.bottom;
        WarpSizer sizer = new WarpSizer();
        sizer.setShape(shape);
        sizer.setStrength(item.scale);
        sizer.setInputSize(100, 200);
        // update must run after shape, strength and input size are set, before getOutputSize is
        // read.
        sizer.update();
        return sizer.getOutputSize();
    }

    @Test
    public void stretchedPictureHasTheSizeThePanelReserves() throws Exception {
        RoundFreeStretchSolver solver = solver();
        // With scale 0 the solver hands back the input texture id 7 unchanged.
        assertEquals(7, solver.stretch(7, Collections.singletonList(band(true, 0f))));

        RoundFreeStretchInfo.ItemInfo taller = band(true, 5f);
        // A non-zero scale produces a new texture, so the returned id differs from 7.
        assertNotEquals(7, solver.stretch(7, Collections.singletonList(taller)));
        org.opencv.core.Size out = mesh(solver).getOutputSize();
        // The vertical band spans 100 of the 200 rows; at scale 5 the height grows by 50 to 250
        // while the width stays 100.
        assertEquals(new Size(100, 250), reserved(taller));
        assertEquals(reserved(taller), new Size((int) out.width, (int) out.height));

        RoundFreeStretchInfo.ItemInfo slimmer = band(false, 5f);
        solver.stretch(7, Collections.singletonList(slimmer));
        out = mesh(solver).getOutputSize();
        // The horizontal band spans 50 of the 100 columns; at scale 5 the width shrinks by 25 to
        // 75 while the height stays 200.
        assertEquals(new Size(75, 200), reserved(slimmer));
        assertEquals(reserved(slimmer), new Size((int) out.width, (int) out.height));
    }

    @Test
    public void overlappingProtectCirclesMergeIntoOneCoveringBoth() throws Exception {
        RoundFreeStretchSolver solver = solver();
        RoundFreeStretchInfo.ItemInfo item = band(true, 5f);
        // Circles of radius 0.1 at x 0.4 and x 0.5 lie 0.1 apart, less than the 0.2 sum of their
        // radii, so they overlap.
        item.updateManualCircles(Arrays.asList(new PointF(0.4f, 0.5f), new PointF(0.5f, 0.5f)), Arrays.asList(0.1f, 0.1f));
        solver.stretch(7, Collections.singletonList(item));

        Field field = MeshWarpFilter.class.getDeclaredField("shape");
        field.setAccessible(true);
        MeshShape shape = (MeshShape) field.get(mesh(solver));
        // The two overlapping circles become a single handle with a single contour.
        assertEquals(1, shape.handleCount);
        assertEquals(1, shape.contours.size());
        // The merged centre is the midpoint of the two centres: (0.4 + 0.5) / 2 = 0.45.
        assertEquals(0.45f, shape.centers.get(0).x, 1e-5f);
        assertEquals(0.5f, shape.centers.get(0).y, 1e-5f);
        float reach = 0f;
        for (PointF p : shape.contours.get(0)) {
            reach = Math.max(reach, p.x);
        }
        // The rightmost contour point is 0.6, the right edge of the circle at 0.5 with radius 0.1,
        // so the merged shape still covers the second circle.
        assertEquals(0.6f, reach, 1e-4f);
    }
}
