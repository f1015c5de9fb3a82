/*
 * Allocates a bitmap sized and configured from the decoder's current output, then has the decoder
 * fill it with the current frame, logging the time taken when debug logging is on.
 */
package com.prilaren.vavcomposition.thumb.extractor.simpleDecoder;

import android.graphics.Bitmap;
import android.util.Log;

import app.thumb.Preconditions;

public final class FrameCapture {
    public static Bitmap capture(ThumbDecoder decoder) {
        long ts = System.currentTimeMillis();
        // Bitmap.createBitmap throws on non-positive sizes, so the decoder needs a successful init
        // first.
        Bitmap bitmap = Bitmap.createBitmap(decoder.getDecodeWidth(), decoder.getDecodeHeight(), decoder.getDecodeColorConfig());
        decoder.decodeCurFrame(bitmap);
        if (Preconditions.debugLogging) {
            Log.e(decoder.getClass().getSimpleName(), "decodeCurFrame: cost: " + (System.currentTimeMillis() - ts));
            if (bitmap == null) {
                Log.e(decoder.getClass().getSimpleName(), "decodeCurFrame: decode null??? curPos->" + decoder.getCurPosition());
            }
        }
        return bitmap;
    }
}
