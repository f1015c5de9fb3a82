/*
 * Loads an oversized PNG through ImagePreviewController and checks two things: the size is clamped
 * to the limit set with setMaxSize() while keeping its aspect, and a capture from the renderer's
 * front adapter comes out at that clamped size. Loading and capture report back through callbacks,
 * so each is awaited on a CountDownLatch for up to 30 seconds. The listener also records whether
 * loading succeeded.
 */
package com.calvinia.muscle.editor.render.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Size;

import com.calvinia.muscle.editor.sticker.render.PreviewRenderFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewControllerTest {

    private ImagePreviewController controller;
    private MuscleImageRenderer renderer;
    private final CountDownLatch loaded = new CountDownLatch(1);
    private final AtomicBoolean loadedOk = new AtomicBoolean();

    @Before
    public void setUp() {
        controller = new ImagePreviewController();
        renderer = new MuscleImageRenderer();
        controller.setRenderer(renderer, true);
        // 4096 is the limit the loaded 5000-pixel width must be brought down to.
        controller.setMaxSize(4096);
        controller.setFitToView(false);
        controller.setListener(new PreviewListener() {
            @Override
            public void onImageLoaded(boolean success) {
                loadedOk.set(success);
                loaded.countDown();
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onPreviewUpdated() {
            }
        });
    }

    @After
    public void tearDown() {
        controller.release();
    }

    @Test
    public void oversizedPhotoIsExportedAtTheTextureLimitKeepingItsAspect() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(5000, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The preview size is given after loadFromPath(), and the load is then expected to report
        // success within 30 seconds.
        controller.loadFromPath(file.getPath());
        controller.setPreviewSize(new Size(360, 640));
        assertTrue(loaded.await(30, TimeUnit.SECONDS));
        assertTrue(loadedOk.get());

        Size clamped = controller.getClampedOriginalSize();
        // 5000x50 scaled to 4096 wide gives 50 × 4096 / 5000 = 40.96. The expected height is 41,
        // not 40.
        assertEquals(new Size(4096, 41), clamped);
        // The clamped size is used for both sizes so the capture renders at 4096x41.
        controller.setSizes(clamped, clamped);
        CountDownLatch captured = new CountDownLatch(1);
        AtomicReference<Bitmap> export = new AtomicReference<>();
        renderer.createFrontAdapter().requestCapture(new PreviewRenderFilter.Callback() {
            @Override
            protected void onBitmap(Bitmap bitmap) {
                export.set(bitmap);
                captured.countDown();
            }
        });
        assertTrue(captured.await(30, TimeUnit.SECONDS));
        assertNotNull(export.get());
        // The exported bitmap must have the clamped size, not the 5000x50 source size.
        assertEquals(4096, export.get().getWidth());
        assertEquals(41, export.get().getHeight());
    }
}
