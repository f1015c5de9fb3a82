package com.calvinia.muscle.editor.beauty;

import android.graphics.Bitmap;

/**
 * Answers a {@link PreviewEffect.Callback} from outside this package, as PreviewEffect does after a read: for the video
 * engine stand-in, whose effects read back without PreviewEffect.
 */
public final class PreviewReadback {

    private PreviewReadback() {
    }

    /**
     * Hands the same bitmap straight to the callback, on the calling thread.
     */
    public static void bitmap(PreviewEffect.Callback callback, Bitmap bitmap) {
        callback.onBitmapReady(bitmap);
    }

    /**
     * Same for a single colour value.
     */
    public static void color(PreviewEffect.Callback callback, int color) {
        callback.onColorReady(color);
    }
}
