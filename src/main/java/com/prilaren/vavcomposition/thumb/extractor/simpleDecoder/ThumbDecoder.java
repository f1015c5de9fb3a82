/*
 * Contract for a thumbnail frame decoder: initialize once with a target width and bitmap config,
 * seek to times, read the current frame into a bitmap, query key-frame timing and position, then
 * release.
 */
package com.prilaren.vavcomposition.thumb.extractor.simpleDecoder;

import android.graphics.Bitmap;

public interface ThumbDecoder {
    boolean initDecoder(int width, Bitmap.Config outBitmapConfig);
    Bitmap getCurFrameBitmap();
    void decodeCurFrame(Bitmap outBitmap);
    boolean isInitialized();
    long seekTo(long targetT, int tolerance);
    boolean isReachEnd();
    int getDecodeHeight();
    int getDecodeWidth();
    long getAvgKeyFrameGap();
    Bitmap.Config getDecodeColorConfig();
    long getCurPosition();
    void release();
    long getLastKeyFrameTime();
    long getNextKeyFrameTime(long referTime);

    //spec for simple thumb decoder
    float getFrameScale(long time);
}
