/*
 * Drives a StickerItemLayerView under Robolectric with synthetic touches and checks where its
 * sticker ends up and which callbacks it fires. addSticker builds the layer in an activity, writes
 * a 100x100 PNG at the path StickerManager.imageFile gives for the bean, adds the sticker and
 * clears the recorded events. Every test calls it first, because touch and the assertions use the
 * layer it stores. Listener callbacks become short strings in events, while mask-drawing callbacks
 * go to a separate list made by startStroke. Geometry is read back from the sticker's verts array,
 * four corner x,y pairs, through the centerX, centerY and width helpers.
 */
package com.calvinia.muscle.editor.view.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.manager.StickerManager;
import com.calvinia.muscle.editor.util.ImageTransformer;
import com.calvinia.muscle.editor.view.draw.BaseDrawView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerItemLayerViewTest {

    /**
     * Each StickerListener callback appends one string here, so tests assert on the order and
     * content of callbacks rather than on listener mocks.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by addSticker; touch dispatches to it, so addSticker must run before any touch.
     */
    private StickerItemLayerView layer;

    /** As TattooPanel.ensureStickerLayout builds the layer over a 400x400 photo shown in a 400x600 preview. */
    private StickerView2 addSticker() throws Exception {
        // The activity is built and set up so the layer sits in a real view hierarchy before
        // touches are dispatched to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        ImageTransformer transformer = new ImageTransformer();
        // The tests expect a new sticker centred at (200, 300), the middle of this 400x600
        // preview.
        transformer.initLayout(400, 600, 400, 400);
        layer = new StickerItemLayerView(activity);
        layer.setTransformHelper(transformer);
        // Strings encode the arguments: a null selection becomes "selected none", and
        // onStickerChanged becomes "changed <save> <manualChange>".
        layer.setOnStickerListener(new StickerView2.StickerListener() {
            @Override
            public void onStickerSelected(StickerView2 sticker) {
                events.add("selected " + (sticker == null ? "none" : "sticker"));
            }

            @Override
            public void onEditRequested(StickerView2 sticker) {
                events.add("edit");
            }

            @Override
            public void onStickerChanged(boolean save, boolean manualChange) {
                events.add("changed " + save + " " + manualChange);
            }

            @Override
            public void onStickerReplaced(StickerView2 sticker) {
                events.add("replaced");
            }

            @Override
            public void onStickerUpdated(StickerView2 sticker, boolean isImmediately) {
                events.add("updated");
            }

            @Override
            public void onStickerFocused(StickerView2 sticker) {
                events.add("focused");
            }

            @Override
            public void onStickerDeleted(StickerView2 sticker) {
                events.add("deleted");
            }
        });
        // The layout size matches the preview size given to the transformer.
        root.addView(layer, new FrameLayout.LayoutParams(400, 600));
        Flow.idle(50);

        StickerManager.setCurrentType(StickerManager.StickerType.TATTOO);
        StickerBean bean = new StickerBean();
        bean.imageName = "tattoo_test.png";
        File image = StickerManager.imageFile(bean);
        // FileOutputStream fails if the parent directory is missing, so it is created first.
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank 100x100 bitmap is enough as sticker art; PNG is lossless, so the quality
            // argument of 100 has no effect.
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        layer.addSticker(bean);
        Flow.idle(100);
        // Drops the callbacks fired while adding, so each test sees only events caused by its own
        // actions.
        events.clear();
        return layer.getSelectedSticker();
    }

    private void touch(int action, float... xy) {
        MotionEvent event = Flow.fingers(SystemClock.uptimeMillis(), action, xy);
        layer.dispatchTouchEvent(event);
        event.recycle();
    }

    private static float centerX(StickerView2 sticker) {
        return (sticker.verts[0] + sticker.verts[2] + sticker.verts[4] + sticker.verts[6]) / 4f;
    }

    private static float centerY(StickerView2 sticker) {
        return (sticker.verts[1] + sticker.verts[3] + sticker.verts[5] + sticker.verts[7]) / 4f;
    }

    private static float width(StickerView2 sticker) {
        return (float) Math.hypot(sticker.verts[2] - sticker.verts[0], sticker.verts[3] - sticker.verts[1]);
    }

    @Test
    public void aNewStickerSitsSelectedInTheMiddleOfThePreview() throws Exception {
        StickerView2 sticker = addSticker();

        assertNotNull(sticker);
        assertEquals(200f, centerX(sticker), 1f);
        assertEquals(300f, centerY(sticker), 1f);
        assertTrue(width(sticker) > 100);
        assertEquals(0, layer.getSelectedStickerIndex());
    }

    @Test
    public void oneFingerMovesTheSticker() throws Exception {
        StickerView2 sticker = addSticker();
        float x = centerX(sticker), y = centerY(sticker), w = width(sticker);

        // The down lands 40 px right and below the centre (200, 300), inside the sticker; the
        // moves add up to +30, +20, so the centre should end at (230, 320) with the width
        // unchanged.
        touch(MotionEvent.ACTION_DOWN, 240, 340);
        touch(MotionEvent.ACTION_MOVE, 255, 350);
        touch(MotionEvent.ACTION_MOVE, 270, 360);
        touch(MotionEvent.ACTION_UP, 270, 360);

        assertEquals(x + 30, centerX(sticker), 0.5f);
        assertEquals(y + 20, centerY(sticker), 0.5f);
        assertEquals(w, width(sticker), 0.5f);
        // A drag reports "changed false false" while moving; releasing reports "changed true true"
        // and ends with "focused", after which the sticker is no longer active.
        assertTrue(events.contains("changed false false"));
        assertEquals("focused", events.get(events.size() - 1));
        assertTrue(events.contains("changed true true"));
        assertFalse(sticker.isActive());
    }

    @Test
    public void twoFingersScaleAndRotateTheSticker() throws Exception {
        StickerView2 sticker = addSticker();
        float w = width(sticker);

        touch(MotionEvent.ACTION_DOWN, 240, 340);
        // The pointer index 1 is shifted into the action bits; the second finger at (160, 260)
        // mirrors the first about the centre, 113 px apart.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 240, 340, 160, 260);
        touch(MotionEvent.ACTION_MOVE, 240, 340, 160, 260);
        // The fingers end at (260, 240) and (140, 360), 170 px apart, so the scale is 170 / 113 =
        // 1.5; the finger-to-finger angle goes from -135° to 135°, a -90° turn, and the midpoint
        // stays at (200, 300).
        touch(MotionEvent.ACTION_MOVE, 200 + 60, 300 - 60, 200 - 60, 300 + 60);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 260, 240, 140, 360);
        touch(MotionEvent.ACTION_UP, 260, 240);

        assertEquals(w * 1.5f, width(sticker), 1f);
        float angle = (float) Math.toDegrees(Math.atan2(sticker.verts[3] - sticker.verts[1], sticker.verts[2] - sticker.verts[0]));
        assertEquals(-90f, angle, 1f);
        // Normalises the stored angle into 0..360: -90 gives (-90 + 360) % 360 = 270.
        assertEquals(270f, (sticker.getStickerItemInfo().angle % 360 + 360) % 360, 1f);
        assertEquals(200f, centerX(sticker), 1f);
        assertEquals(300f, centerY(sticker), 1f);
    }

    @Test
    public void flipsAreReportedAndKeptInTheSavedInfo() throws Exception {
        StickerView2 sticker = addSticker();

        // Horizontal on, vertical on, then vertical off leaves only the horizontal flip; each
        // toggle fires one event, the first being "changed true false".
        sticker.toggleHorizontalFlip();
        sticker.toggleVerticalFlip();
        sticker.toggleVerticalFlip();

        assertTrue(sticker.getStickerItemInfo().horizontalFlip);
        assertFalse(sticker.getStickerItemInfo().verticalFlip);
        assertEquals(3, events.size());
        assertEquals("changed true false", events.get(0));
    }

    @Test
    public void theCornerIconsAskThePanelToDeleteOrEditAndATapElsewhereDeselects() throws Exception {
        StickerView2 sticker = addSticker();
        float[] topLeft = {sticker.verts[0], sticker.verts[1]};
        // Taps land 28 px diagonally outside a corner: beyond the top-left corner for delete,
        // beyond the top-right corner (verts[2], verts[3]) for edit.
        float icon = 28;

        touch(MotionEvent.ACTION_DOWN, topLeft[0] - icon, topLeft[1] - icon);
        touch(MotionEvent.ACTION_UP, topLeft[0] - icon, topLeft[1] - icon);
        assertTrue(events.toString(), events.contains("deleted"));
        // The listener only records the delete request, so the sticker stays and its top-right
        // corner is still valid.
        touch(MotionEvent.ACTION_DOWN, sticker.verts[2] + icon, sticker.verts[3] - icon);
        touch(MotionEvent.ACTION_UP, sticker.verts[2] + icon, sticker.verts[3] - icon);
        assertTrue(events.toString(), events.contains("edit"));

        events.clear();
        // (20, 20) lies well outside the sticker, so this tap clears the selection and reports
        // "selected none".
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        Flow.idle(400);
        assertNull(layer.getSelectedSticker());
        assertTrue(events.toString(), events.contains("selected none"));

        // (230, 330) is inside the sticker, so the same instance is selected again.
        touch(MotionEvent.ACTION_DOWN, 230, 330);
        touch(MotionEvent.ACTION_UP, 230, 330);
        assertSame(sticker, layer.getSelectedSticker());
    }

    @Test
    public void aMaskStrokeIsRecordedAndReportedToThePanel() throws Exception {
        StickerView2 sticker = addSticker();
        // The stroke continues from 240 to 280, with a draw pass between the move and the up, as
        // in startStroke.
        List<String> draw = startStroke(sticker);
        touch(MotionEvent.ACTION_MOVE, 280, 300);
        sticker.draw(new android.graphics.Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)));
        touch(MotionEvent.ACTION_UP, 280, 300);

        assertEquals("start", draw.get(0));
        assertTrue(draw.toString(), draw.contains("stroke"));
        // The up reports "finish" and then "pressed false", and the sticker keeps four points, the
        // last one at the up position x = 280.
        assertEquals(draw.toString(), "finish", draw.get(draw.size() - 2));
        assertEquals("pressed false", draw.get(draw.size() - 1));
        assertEquals(4, sticker.getCurrentPointFList().size());
        assertEquals(280f, sticker.getCurrentPointFList().get(3).x, 1f);
    }

    @Test
    public void aMaskStrokeStartedBeforeASecondFingerIsFinished() throws Exception {
        StickerView2 sticker = addSticker();
        List<String> draw = startStroke(sticker);
        // A second finger at (300, 300) joins mid-stroke; across its down, its up and the final
        // up, "finish" must be reported exactly once.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 240, 300, 300, 300);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 240, 300, 300, 300);
        touch(MotionEvent.ACTION_UP, 240, 300);

        assertEquals(draw.toString(), 1, java.util.Collections.frequency(draw, "finish"));
    }

    /** Listens to the mask drawing of {@code sticker} and draws one finger from 200 to 240. */
    private List<String> startStroke(StickerView2 sticker) {
        // Kept apart from events so mask-drawing callbacks can be checked on their own.
        List<String> draw = new ArrayList<>();
        sticker.setOnDrawControlListener(new BaseDrawView.DrawControlListener() {
            @Override
            public void onPressed(boolean press, float[] points) {
                draw.add("pressed " + press);
            }

            @Override
            public void onStart() {
                draw.add("start");
            }

            @Override
            public void onFinish() {
                draw.add("finish");
            }

            @Override
            public void onStroke() {
                draw.add("stroke");
            }
        });
        // Eraser and mask mode are set before the first down, so the down at the sticker centre
        // (200, 300) starts a mask stroke, reported as "start", instead of a move.
        sticker.eraser = true;
        sticker.setDrawMask(true);
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        touch(MotionEvent.ACTION_MOVE, 240, 300);
        // A draw pass onto a bitmap the size of the preview follows the first move.
        sticker.draw(new android.graphics.Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)));
        return draw;
    }
}
