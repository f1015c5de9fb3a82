package com.calvinia.muscle.editor.activity.imagepanel;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.adapter.MenuListAdapter;
import com.calvinia.muscle.editor.bean.ImageEditMedia;
import com.calvinia.muscle.editor.model.image.MatrixPool;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.sticker.StickerItemLayerView;
import com.calvinia.muscle.editor.view.sticker.StickerView2;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Opens the photo editor the way the album does and drives its menus, seek bars and panels. */
final class EditorFlow {

    private EditorFlow() {
    }

    /** Home screen, a photo in the app's files dir, then ImageEditActivity.start as ImportController calls it. */
    static ImageEditActivity openEditor() throws Exception {
        // statics outlive a test here; a fresh process starts with the empty pools an earlier editor's release() leaves
        RoundPool.getInstance().clear();
        MatrixPool.getInstance().clear();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        MainActivity home = Flow.home();
        File file = new File(home.getFilesDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageEditActivity editor = startEditor(home, file);
        Flow.await(() -> editor.getPreviewController().isReady());
        Flow.idle(300);
        return editor;
    }

    static ImageEditActivity startEditor(MainActivity home, File photo) {
        ImageEditActivity.start(home, new ImageEditMedia(photo.getPath(), photo.getPath()), null);
        return (ImageEditActivity) Flow.next(home);
    }

    /** The undo/redo/save/back taps are throttled on the wall clock (200-500 ms): a user's pause between two taps. */
    static void waitPastThrottle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            Thread.sleep(150);
        }
    }

    static void tapMenu(RecyclerView list, int menuId) {
        int position = ((MenuListAdapter) list.getAdapter()).findPairById(menuId).first;
        list.scrollToPosition(position);
        Flow.idle(100);
        Flow.click(list.findViewHolderForAdapterPosition(position).itemView);
    }

    static AdjustSeekBar visibleSeekBar(ImageEditActivity editor) {
        ViewGroup root = editor.getRootLayout();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof AdjustSeekBar && child.getVisibility() == View.VISIBLE) {
                return (AdjustSeekBar) child;
            }
        }
        throw new AssertionError("no seek bar shown");
    }

    /** A finger drag from the middle of the view to {@code fraction} of its width. */
    static void drag(View view, float fraction) throws InterruptedException {
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() * fraction, view.getHeight() / 2f);
    }

    /** A finger drag between two points of the view, sent to its window where the view is drawn, as a finger moves. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + fromX, at[1] + fromY, 0));
        for (int i = 1; i <= 4; i++) {
            Thread.sleep(50);
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE,
                    at[0] + fromX + (toX - fromX) * i / 4f, at[1] + fromY + (toY - fromY) * i / 4f, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, at[0] + toX, at[1] + toY, 0));
        Flow.idle(100);
    }

    /** Two fingers spread apart through the window, about a point of the view, from one distance to the other. */
    static void pinch(View view, float x, float y, float fromSpan, float toSpan) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_DOWN, 1, at[0] + x, at[1] + y, fromSpan));
        window.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, at[0] + x, at[1] + y, fromSpan));
        for (int i = 1; i <= 4; i++) {
            Thread.sleep(50);
            window.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_MOVE, 2, at[0] + x, at[1] + y,
                    fromSpan + (toSpan - fromSpan) * i / 4f));
        }
        window.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, at[0] + x, at[1] + y, toSpan));
        window.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_UP, 1, at[0] + x, at[1] + y, toSpan));
        Flow.idle(100);
    }

    /** One finger, or two {@code span} apart across the point. */
    private static MotionEvent fingers(long downTime, int action, int count, float x, float y, float span) {
        float[] xy = {x - span / 2f, y, x + span / 2f, y};
        return Flow.fingers(downTime, action, Arrays.copyOf(xy, count * 2));
    }

    /**
     * A finger drags the selected sticker from inside its frame, off the handles at its corners, edges and centre;
     * returns the sticker's corners before the drag.
     */
    static float[] dragSticker(ImageEditActivity editor, float dx, float dy) throws InterruptedException {
        StickerView2 sticker = overlay(editor, StickerItemLayerView.class).getSelectedSticker();
        Flow.await(() -> sticker.getWidth() > 0);
        float[] before = sticker.verts.clone();
        float[] corners = before.clone();
        editor.getTransformer().getBaseMatrix().mapPoints(corners);
        float x = corners[0] + (corners[6] - corners[0]) * 0.3f;
        float y = corners[1] + (corners[7] - corners[1]) * 0.3f;
        drag(overlay(editor, StickerItemLayerView.class), x, y, x + dx, y + dy);
        return before;
    }

    /** The view of {@code type} that a panel has put over the photo. */
    static <T extends View> T overlay(ImageEditActivity editor, Class<T> type) {
        ViewGroup layer = editor.getControlLayout();
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (type.isInstance(layer.getChildAt(i))) {
                return type.cast(layer.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " over the photo");
    }

    /** Body/Face/Filter/Tone main menu, then the panel that the menu item opens, as the user taps them. */
    static BaseImagePanel openPanel(ImageEditActivity editor, int mainMenuId, int subMenuId) throws Exception {
        tapMenu(editor.getBinding().rvMainMenus, mainMenuId);
        if (subMenuId != 0) {
            tapMenu(editor.getBinding().rvSubMenus, subMenuId);
        }
        // as a user waits for the panel to slide in and the photo to fit above it: the editor takes touches again
        Flow.await(() -> !editor.getBinding().clRoot.isIntercepting());
        return currentPanel(editor);
    }

    static BaseImagePanel currentPanel(ImageEditActivity editor) throws Exception {
        java.lang.reflect.Field field = ImageEditActivity.class.getDeclaredField("currentPanel");
        field.setAccessible(true);
        return (BaseImagePanel) field.get(editor);
    }

    /** Drags the tone panel's brightness bar and confirms: one step in the editor's history. */
    static void confirmToneEdit(ImageEditActivity editor) throws Exception {
        ToneEditPanel panel = (ToneEditPanel) openPanel(editor, 6, 0);
        drag(visibleSeekBar(editor), 0.9f);
        Flow.click(((com.calvinia.muscle.editor.binding.ToneBinding) panel.binding).ivBtnDone);
        Flow.await(() -> editor.getCurrentStep() != null
                && editor.getBinding().rvMainMenus.getVisibility() == View.VISIBLE);
    }
}
