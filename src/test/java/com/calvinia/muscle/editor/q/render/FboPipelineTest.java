/*
 * Renders a 64x96 bitmap in a 360x640 view through MuscleImageRenderer and counts how often a
 * Probe adapter, added with addAdapter(), is asked to process a frame. The RenderHost runs every
 * posted task at once on the calling thread, so each render() finishes before it returns. The edit
 * tests put a round into RoundPool, and face or body points into FaceInfoCache, under ids 9101 to
 * 9103. They then insert a second Probe at adapter index 1 and compare the texture ids the two
 * probes see to tell whether the layers between them changed the image. After rendering, every log
 * under tag "d" must be below ERROR, and tearDown() removes the rounds and cached points.
 */
package com.calvinia.muscle.editor.q.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Size;

import com.calvinia.muscle.editor.bean.FilterBean;
import com.calvinia.muscle.editor.detect2.FaceInfoCache;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.manager.FilterManager;
import com.calvinia.muscle.editor.model.BeautyBodyIntensityInfo;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.RoundBeautyBodyInfo;
import com.calvinia.muscle.editor.model.image.RoundBeautyInfo;
import com.calvinia.muscle.editor.model.image.RoundFilterInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.render.preview.MuscleImageRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FboPipelineTest {

    private MuscleImageRenderer renderer;
    private Probe probe;

    /**
     * Probe counts its calls and remembers the input texture id, then hands the work to FboAdapter
     * so the pipeline output is unchanged.
     */
    private static class Probe extends FboAdapter {
        int frames;
        int seen;

        Probe(PipelineContext context) {
            super(context);
        }

        @Override
        public GLTexture process(GLTexture texture, int width, int height) {
            frames++;
            seen = texture.getTextureId();
            return super.process(texture, width, height);
        }
    }

    @Before
    public void setUp() {
        renderer = new MuscleImageRenderer();
        renderer.initPipeline();
        renderer.setRenderHost(new RenderHost() {
            @Override
            public Size getSize() {
                return new Size(360, 640);
            }

            @Override
            public void postFirst(Runnable r) {
                r.run();
            }

            @Override
            public void post(Runnable r) {
                r.run();
            }

            @Override
            public void postLast(Runnable r) {
                r.run();
            }
        });
        probe = new Probe(renderer.pipelineContext);
        renderer.addAdapter(probe);
        renderer.setOriginalBitmap(Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888));
        renderer.onSizeChanged(new Size(360, 640), new Size(64, 96));
    }

    @After
    public void tearDown() {
        renderer.release();
        RoundPool.getInstance().deleteBeautyRound(9101);
        RoundPool.getInstance().deleteBeautyBodyRound(9102);
        RoundPool.getInstance().deleteFilterRound(9103);
        for (int id = 9101; id <= 9102; id++) {
            FaceInfoCache.getInstance().removeLandmarks(id);
            FaceInfoCache.getInstance().removeContours(id);
        }
    }

    @Test
    public void photoLayerStackKeepsTextureCountsBalanced() {
        ShadowLog.clear();
        renderer.render();
        renderer.render();

        // Each render() reaches the probe once.
        assertEquals(2, probe.frames);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("d")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
        // The 64x96 image is fitted to the 360-wide view: 360 / 64 = 5.625, and 96 × 5.625 = 540,
        // which is under 640, so the width is the limit.
        assertEquals(360, probe.outWidth);
        assertEquals(540, probe.outHeight);
    }

    @Test
    public void showOriginalBypassesTheEditLayers() {
        // While the original is shown, the probe is never called. Both flags are cleared before
        // the second render, which does reach it.
        renderer.setShowOriginal(true);
        renderer.setFlipY(true);
        renderer.render();
        assertEquals(0, probe.frames);

        renderer.setShowOriginal(false);
        renderer.setFlipY(false);
        renderer.render();
        assertEquals(1, probe.frames);
    }

    @Test
    public void gestureReusesTheSnapshotUntilPreviewEnds() {
        // While preview is enabled, three renders process only one frame. The test expects the
        // next frame to be processed only after preview is turned off.
        renderer.setPreviewEnabled(true);
        renderer.render();
        renderer.render();
        renderer.render();
        assertEquals(1, probe.frames);

        renderer.setPreviewEnabled(false);
        renderer.render();
        assertEquals(2, probe.frames);
    }

    private static float[] twoFaces() {
        // Index 0 holds the face count. Each face then has 216 floats: 4 box values and 106 x,y
        // points. The faces are centred at x 0.3 and 0.7, with the box 0.3 wide from y 0.3 to 0.7
        // and the points on an ellipse of radii 0.12 and 0.18 around (cx, 0.5).
        float[] data = new float[1 + 2 * 216];
        data[0] = 2;
        for (int f = 0; f < 2; f++) {
            int base = 1 + f * 216;
            float cx = 0.3f + 0.4f * f;
            data[base] = cx - 0.15f;
            data[base + 1] = 0.3f;
            data[base + 2] = cx + 0.15f;
            data[base + 3] = 0.7f;
            for (int i = 0; i < 106; i++) {
                double t = i * 2 * Math.PI / 106;
                data[base + 4 + 2 * i] = cx + (float) (0.12 * Math.cos(t));
                data[base + 5 + 2 * i] = 0.5f + (float) (0.18 * Math.sin(t));
            }
        }
        return data;
    }

    @Test
    public void faceRetouchRoundKeepsTextureCountsBalanced() {
        int roundId = 9101;
        FaceInfoCache.getInstance().putLandmarks(roundId, twoFaces());
        EditRound<RoundBeautyInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundBeautyInfo(roundId);
        for (int face = 0; face < 2; face++) {
            RoundBeautyInfo.PersonBeauty person = new RoundBeautyInfo.PersonBeauty();
            person.targetIndex = face;
            person.smoothIntensity = 0.5f;
            person.teethIntensity = 0.5f;
            person.eyebagIntensity = 0.5f;
            person.nasolabialIntensity = 0.5f;
            person.skinTextureIntensity = 0.5f;
            person.matteIntensity = 0.5f;
            person.acneIntensity = 0.5f;
            person.highlightIntensity = 0.5f;
            person.evenIntensity = 0.5f;
            person.eyesBrightenIntensity = 0.5f;
            person.lipsBrightenIntensity = 0.5f;
            person.blurIntensity = 0.5f;
            person.skinIntensity = 0.5f;
            round.editInfo.addPersonInfo(person);
        }
        RoundPool.getInstance().addBeautyRound(round);
        Probe photo = new Probe(renderer.pipelineContext);
        renderer.adapters.add(1, photo);
        renderer.render();
        // The skin layer is not yet pointed at the round, so the probe is expected to see the same
        // texture the photo probe saw.
        assertEquals(photo.seen, probe.seen);

        // Aims the skin layer at the round and at the second face (index 1).
        renderer.getSkinLayer().setRoundId(roundId);
        renderer.getSkinLayer().setTargetIndex(1);

        ShadowLog.clear();
        renderer.render();
        renderer.render();

        // 3 counts the earlier render plus these two. A different texture id means a layer after
        // the photo probe produced new output.
        assertEquals(3, probe.frames);
        assertNotEquals(photo.seen, probe.seen);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("d")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }

    @Test
    public void autoBodyRoundKeepsTextureCountsBalanced() {
        int roundId = 9102;
        // 34 floats, that is 17 x,y points, for one person. The contour array puts the count 1 in
        // front of them.
        float[] pose = {0.5f, 0.15f, 0.52f, 0.13f, 0.48f, 0.13f, 0.54f, 0.14f, 0.46f, 0.14f, 0.62f, 0.28f, 0.38f, 0.28f,
                0.66f, 0.42f, 0.34f, 0.42f, 0.68f, 0.55f, 0.32f, 0.55f, 0.58f, 0.55f, 0.42f, 0.55f,
                0.58f, 0.72f, 0.42f, 0.72f, 0.58f, 0.9f, 0.42f, 0.9f};
        float[] contours = new float[1 + pose.length];
        contours[0] = 1;
        System.arraycopy(pose, 0, contours, 1, pose.length);
        float[] face = twoFaces();
        // Only the first face is kept, and its points are scaled and moved. For example, centre x
        // 0.3 × 0.3 + 0.41 = 0.5 and y 0.5 × 0.3 = 0.15 puts the ring around the first pose point
        // (0.5, 0.15), while box indices 1 to 4 are left as they were.
        face[0] = 1;
        for (int i = 0; i < 106; i++) {
            face[5 + 2 * i] = face[5 + 2 * i] * 0.3f + 0.41f;
            face[6 + 2 * i] = face[6 + 2 * i] * 0.3f;
        }
        FaceInfoCache.getInstance().putContours(roundId, contours);
        FaceInfoCache.getInstance().putLandmarks(roundId, face);
        EditRound<RoundBeautyBodyInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundBeautyBodyInfo(roundId);
        RoundBeautyBodyInfo.PersonBodyInfo person = new RoundBeautyBodyInfo.PersonBodyInfo();
        person.targetIndex = 0;
        BeautyBodyIntensityInfo info = person.getIntensityInfo();
        info.slimIntensity = 0.5f;
        info.hipIntensity = 0.5f;
        info.swanNeckIntensity = 0.5f;
        info.shoulderIntensity = 0.5f;
        info.tallerIntensity = 0.5f;
        info.headSizeIntensity = 0.5f;
        info.headSizeOffsetIntensity = 0.5f;
        round.editInfo.addPersonInfo(person);
        RoundPool.getInstance().addBeautyBodyRound(round);
        Probe photo = new Probe(renderer.pipelineContext);
        renderer.adapters.add(1, photo);
        // setPersonIndex() is given the round id here.
        renderer.getFatLayer().setPersonIndex(roundId);

        ShadowLog.clear();
        renderer.render();
        renderer.render();

        assertEquals(2, probe.frames);
        assertNotEquals(photo.seen, probe.seen);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("d")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }

    @Test
    public void photoFilterAppliesOnlyOnceItsLutIsDownloaded() throws Exception {
        int roundId = 9103;
        FilterBean filter = new FilterBean();
        filter.name = "render_test";
        filter.lutName = "render_test_lut.png";
        filter.max = 1f;
        EditRound<RoundFilterInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundFilterInfo(roundId);
        round.editInfo.updateFilterInfo(filter, 0.8f);
        RoundPool.getInstance().addFilterRound(round);
        Probe photo = new Probe(renderer.pipelineContext);
        renderer.adapters.add(1, photo);
        renderer.getDetailLayer().setFilterIndex(roundId);
        // The LUT file is deleted so the first render runs without it, and the probes are expected
        // to see the same texture.
        File lut = FilterManager.getLutFile(filter);
        lut.delete();

        renderer.render();
        assertEquals(photo.seen, probe.seen);

        lut.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(lut)) {
            // Once a blank 512x512 PNG exists at the LUT path, the next render is expected to
            // change the output.
            Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowLog.clear();
        renderer.render();
        assertNotEquals(photo.seen, probe.seen);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("d")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
        // Removes the LUT again so later runs start without it.
        lut.delete();
    }
}
