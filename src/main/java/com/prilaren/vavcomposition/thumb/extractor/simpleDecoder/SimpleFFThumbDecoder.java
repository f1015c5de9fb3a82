/*
 * Implements ThumbDecoder over a native decoder handle for one video file: initDecoder creates and
 * configures the handle, the seek, position and key-frame queries read from it, and release frees
 * it. nativeHandle is the shared state: nonzero means initialized, and release or any failed init
 * step sets it back to 0. Frames come out through FrameCapture, which asks this object for size
 * and color config before decodeCurFrame fills the bitmap. The MediaSource built in the
 * constructor is used only by getFrameScale.
 */
package com.prilaren.vavcomposition.thumb.extractor.simpleDecoder;

import android.graphics.Bitmap;
import android.util.Log;

import image.format.ImageType;
import image.format.MediaSource;

/**
 * 简单的缩略图decoder
 */
public class SimpleFFThumbDecoder implements ThumbDecoder {
    private long nativeHandle = 0;
    private final String filepath;
    private final MediaSource extractor;

    public SimpleFFThumbDecoder(String filepath) {
        this.filepath = filepath;
        this.extractor = new MediaSource(ImageType.VIDEO, filepath, null, 0);
    }

    /**
     * Releases the handle if the caller never did; release() returns early when already released,
     * so an earlier explicit call is harmless.
     */
    @Override
    protected void finalize() throws Throwable {
        //保底
        try {
            super.finalize();
            release();
        } catch (Exception e) {
            Log.e("SimpleFFThumbDecoder", "finalize: ", e);
        }
    }

    @Override
    public boolean initDecoder(int width, Bitmap.Config outBitmapConfig) {
        // A second init throws instead of replacing a live handle.
        if (isInitialized()) {
            throw new IllegalStateException("has initialized.");
        }
        // The handle is created before the config check because the support query needs a live
        // handle.
        nativeHandle = nativeCreate(filepath);
        if (nativeHandle == 0) {
            return false;
        }
        // A rejected width or config destroys the new handle, leaving the object uninitialized so
        // initDecoder can be tried again.
        if (width <= 0 || !isColorConfigSupported(outBitmapConfig)) {
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
            return false;
        }
        // If native init fails, the handle is likewise destroyed; b is returned either way.
        boolean b = nativeInit(nativeHandle, width, outBitmapConfig);
        if (!b) {
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
        }
        return b;
    }

    //这是个阻塞操作, 解码出一帧真实的图像
    @Override
    public void decodeCurFrame(Bitmap outBitmap) {
        // Like the other queries, this passes nativeHandle without a check and expects a
        // successful initDecoder first.
        nativeDecodeCurFrame(nativeHandle, outBitmap);
    }

    @Override
    public Bitmap getCurFrameBitmap() {
        return FrameCapture.capture(this);
    }

    @Override
    public boolean isInitialized() {
        return nativeHandle != 0;
    }

    @Override
    public long seekTo(long targetT, int tolerance) {
        return nativeSeekTo(nativeHandle, targetT, tolerance);
    }

    @Override
    public boolean isReachEnd() {
        return nativeReachEnd(nativeHandle);
    }

    @Override
    public int getDecodeHeight() {
        return nativeGetDecodeHeight(nativeHandle);
    }

    @Override
    public int getDecodeWidth() {
        return nativeGetDecodeWidth(nativeHandle);
    }

    @Override
    public long getAvgKeyFrameGap() {
        return nativeGetAvgKeyFrameGap(nativeHandle);
    }

    @Override
    public Bitmap.Config getDecodeColorConfig() {
        return nativeGetDecodeColorConfig(nativeHandle);
    }

    public boolean isColorConfigSupported(Bitmap.Config config) {
        return nativeIsColorConfigSupported(nativeHandle, config);
    }

    @Override
    public long getCurPosition() {
        return nativeCurPosition(nativeHandle);
    }

    @Override
    public void release() {
        if (!isInitialized()) {
            return;
        }
        // nativeRelease runs before nativeDestroy on the same handle; zeroing it afterward makes
        // isInitialized false and lets initDecoder run again.
        nativeRelease(nativeHandle);
        nativeDestroy(nativeHandle);
        nativeHandle = 0;
    }

    @Override
    public long getLastKeyFrameTime() {
        return nativeGetLastKeyFrameTime(nativeHandle);
    }

    @Override
    public long getNextKeyFrameTime(long referTime) {
        return nativeGetNextKeyFrameTime(nativeHandle, referTime);
    }

    @Override
    public float getFrameScale(long time) {
        // The time argument is ignored, and the scale comes from the MediaSource for the whole
        // file.
        return extractor.frameScale;
    }

    private native long nativeCreate(String path);
    private native void nativeDestroy(long ptr);

    private native boolean nativeInit(long ptr, int userWidth, Bitmap.Config outConfig);

    private native boolean nativeIsColorConfigSupported(long ptr, Bitmap.Config config);

    private native Bitmap.Config nativeGetDecodeColorConfig(long ptr);

    private native int nativeGetDecodeWidth(long ptr);

    private native int nativeGetDecodeHeight(long ptr);

    private native long nativeCurPosition(long ptr);

    private native void nativeRelease(long ptr);

    private native long nativeSeekTo(long ptr, long targetT, int tolerance);

    private native void nativeDecodeCurFrame(long ptr, Bitmap bitmap);

    private native boolean nativeReachEnd(long ptr);

    private native long nativeGetLastKeyFrameTime(long ptr);

    private native long nativeGetNextKeyFrameTime(long ptr, long referTime);

    private native long nativeGetAvgKeyFrameGap(long ptr);

}
