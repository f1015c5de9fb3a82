/*
 * Writes a grey 64 by 96 PNG, opens it in ImageEditActivity, and checks that holding the compare
 * button makes the renderer draw the original photo and releasing it brings the edited one back.
 * The renderer's state is read by reflection from two private boolean fields: "inverted" on the
 * MaskFilter from createBackAdapter, and "flipY" read from the renderer as an FboPipeline. Both
 * must equal the expected value before the wait ends. One MockWebServer from CdnServer runs for
 * the whole class.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.bean.ImageEditMedia;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.q.render.FboPipeline;
import com.calvinia.muscle.editor.render.preview.ImagePreviewController;
import com.calvinia.muscle.editor.render.preview.MuscleImageRenderer;
import com.calvinia.muscle.editor.sticker.render.MaskFilter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ImageComparePreviewTest {

    private static MockWebServer cdn;

    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start();
    }

    @AfterClass
    public static void stopCdn() throws Exception {
        cdn.shutdown();
    }

    /**
     * getDeclaredField only looks at owner itself, not its superclasses, so owner must be the
     * class that declares the field. That is why flipY is read with FboPipeline.class while the
     * target is the renderer. A missing or inaccessible field becomes an AssertionError, which
     * fails the test.
     */
    private static boolean flag(Class<?> owner, Object target, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger on the button where its window draws it. */
    private static void touch(View view, int action) {
        int[] at = new int[2];
        // Window coordinates are used because the event goes to the root view, whose origin is the
        // window's. For example, a button at (200, 1500) is touched at (210, 1510), 10 pixels
        // inside its top-left corner.
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + 10f, at[1] + 10f, 0);
        view.getRootView().dispatchTouchEvent(event);
        // The pooled event must not be touched after recycle.
        event.recycle();
    }

    /** Waits until the renderer draws the original photo ({@code showing}) or the edited one. */
    private static void awaitOriginal(MuscleImageRenderer renderer, boolean showing) {
        // Both flags must equal showing at the same time: true while the finger is down, false
        // after it lifts.
        Flow.await(() -> flag(MaskFilter.class, renderer.createBackAdapter(), "inverted") == showing
                && flag(FboPipeline.class, renderer, "flipY") == showing);
    }

    @Test
    public void holdingCompareShowsTheOriginalPhoto() throws Exception {
        MainActivity home = Flow.home();
        File file = new File(home.getFilesDir(), "compare.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageEditActivity.start(home, new ImageEditMedia(file.getPath(), file.getPath()), null);
        ImageEditActivity editor = (ImageEditActivity) Flow.next(home);
        ImagePreviewController controller = editor.getPreviewController();
        // The size and renderer are read only after the controller reports ready.
        Flow.await(controller::isReady);
        assertEquals(64, controller.getOriginalSize().getWidth());
        MuscleImageRenderer renderer = (MuscleImageRenderer) controller.getRenderer();
        View compare = editor.findViewById(R.id.ivBtnContrast);

        touch(compare, MotionEvent.ACTION_DOWN);
        awaitOriginal(renderer, true);
        // Shows that the down event reached the button itself and not some view behind it.
        assertTrue(compare.isPressed());

        touch(compare, MotionEvent.ACTION_UP);
        awaitOriginal(renderer, false);
    }
}
