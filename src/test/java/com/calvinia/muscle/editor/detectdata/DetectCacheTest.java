/*
 * Tests that DetectCache keeps face and body landmarks saved for a video and returns them when the
 * same path is loaded again. Loading a different path drops them. load blocks until the cache
 * callback has run and reports its loaded flag and maps. The last test checks that
 * DetectPointUtils finds a face stored in DetectManager's cache from nearby times.
 */
package com.calvinia.muscle.editor.detectdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DetectCacheTest {

    /**
     * Holds one callback's result; segments are ignored.
     */
    private static final class Loaded {
        boolean loaded;
        Map<Long, FaceLandmarks> faces;
        Map<Long, BodyLandmarks> bodies;
    }

    private static Loaded load(String video) {
        // Carries the result out of the callback; Flow.await polls it until the callback has run.
        AtomicReference<Loaded> result = new AtomicReference<>();
        DetectCache.loadDetectCache(video, true, (loaded, faces, bodies, segments) -> {
            Loaded l = new Loaded();
            l.loaded = loaded;
            l.faces = faces;
            l.bodies = bodies;
            result.set(l);
        });
        Flow.await(() -> result.get() != null);
        return result.get();
    }

    private static BodyLandmarks body(float x) {
        // Element 0 is 1 and the other 34 are x, so bodies built with different x give different
        // bytes.
        float[] data = new float[1 + 34];
        data[0] = 1;
        Arrays.fill(data, 1, data.length, x);
        return new BodyLandmarks(data);
    }

    private static FaceLandmarks face(float x) {
        float[] data = new float[1 + 216];
        data[0] = 1;
        Arrays.fill(data, 1, data.length, x);
        return new FaceLandmarks(data);
    }

    @Test
    public void reopeningTheSameVideoLoadsSavedDetectionsLatestWins() {
        assertFalse(load("/videos/a.mp4").loaded);
        DetectCache.saveBody(1000L, body(0.2f));
        // A second save at 1000 replaces the first, which is why two bodies come back and the one
        // at 1000 holds 0.4.
        DetectCache.saveBody(1000L, body(0.4f));
        DetectCache.saveBody(2000L, body(0.6f));
        DetectCache.saveFace(1000L, face(0.3f));

        Loaded again = load("/videos/a.mp4");

        assertTrue(again.loaded);
        assertEquals(2, again.bodies.size());
        assertArrayEquals(body(0.4f).toBytes(), again.bodies.get(1000L).toBytes());
        assertArrayEquals(body(0.6f).toBytes(), again.bodies.get(2000L).toBytes());
        assertEquals(1, again.faces.size());
        assertArrayEquals(face(0.3f).toBytes(), again.faces.get(1000L).toBytes());
    }

    @Test
    public void anotherVideoClearsTheCache() {
        load("/videos/a.mp4");
        DetectCache.saveBody(1000L, body(0.2f));

        // After b is loaded, the first reload of a also finds nothing saved. The next reload of a
        // reports loaded but with no bodies, so the body saved before the switch is gone.
        assertFalse(load("/videos/b.mp4").loaded);
        Loaded a = load("/videos/a.mp4");

        assertFalse(a.loaded);
        Loaded b = load("/videos/a.mp4");
        assertTrue(b.loaded);
        assertTrue(b.bodies.isEmpty());
    }

    @Test
    public void facePointsNearbyTakeTheFaceOfTheNearestFrameWithinHalfASecond() {
        DetectManager.getInstance().init(24);
        // Only key 6 holds a face, yet lookups at 0 and at 500_000 both return points, so a nearby
        // key is accepted.
        DetectManager.getInstance().getFaceCache().put(6L, face(0.3f));

        assertNotNull(DetectPointUtils.getFacePointsNearby(0));
        assertNotNull(DetectPointUtils.getFacePointsNearby(500_000L));
    }
}
