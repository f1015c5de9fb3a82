/*
 * Renders an EffectGroup through a host that runs every posted task at once, with a blend of AI
 * result images applied. It checks that a bitmap requested from the warp effect arrives exactly
 * once, at the 64x96 photo size rather than the 360x640 view, with no error logs under tag d.
 */
package app.image.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Size;

import com.calvinia.muscle.editor.q.render.RenderHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import app.image.effect.math.Vector2;
import app.image.effect.pipeline.PointWarpEffect;

@RunWith(RobolectricTestRunner.class)
public class EffectGroupTest {

    @Test
    public void adjustedAiResultIsBlendedAndExportedOnceAtPhotoSize() {
        EffectGroup group = new EffectGroup();
        group.initPipeline();
        // All three post variants run the task inline, so render finishes its work on the test
        // thread before returning.
        group.setRenderHost(new RenderHost() {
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
        group.setOriginalBitmap(Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888));
        group.onSizeChanged(new Size(360, 640), new Size(64, 96));
        group.getBlendEffect().setImages(Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888));
        Vector2 params = new Vector2();
        params.offsetX = 0.3f;
        params.offsetY = 0.5f;
        group.getBlendEffect().setParams(params);

        List<Bitmap> exported = new ArrayList<>();
        group.getWarpEffect().requestBitmap(new PointWarpEffect.BitmapCallback() {
            @Override
            protected void onBitmap(Bitmap bitmap) {
                exported.add(bitmap);
            }
        });
        // Clears earlier logs so the check below sees only what the renders logged.
        ShadowLog.clear();
        group.render();
        // A second render must not export again, so the request is one-shot.
        group.render();

        assertEquals(1, exported.size());
        assertNotNull(exported.get(0));
        // Export uses the original bitmap's size, not the render host's.
        assertEquals(64, exported.get(0).getWidth());
        assertEquals(96, exported.get(0).getHeight());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("d")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }
}
