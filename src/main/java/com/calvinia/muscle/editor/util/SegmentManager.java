/*
 * Wraps native segmentation models held as static handles. Each model is loaded lazily from asset
 * bytes on first use, then applied to a Bitmap or a raw pixel buffer, with the result written into
 * a mask bitmap. Each slot has a ready flag, a handle where -1 means none, and a lock; apply and
 * release take that lock, so loading, inference and destruction of one model do not overlap. The
 * methods, not the field names, decide which lock guards which slot: segModel1 uses
 * segModel1LockAlt, segModel1Alt uses segModel2Lock, and segModel2 uses segModel1Lock. After a
 * release, the next apply call for model A, B or C reloads it.
 */
package com.calvinia.muscle.editor.util;

import android.graphics.Bitmap;

import com.prilaren.jni.segment.SegmentHelper;
import com.prilaren.opencv.FaceMorph;

import image.pixel.PixelFormat;

public class SegmentManager {

    /**
     * Ready is set right after creation whatever handle comes back, so callers check the handle
     * for -1 before using it.
     */
    private static volatile boolean segModel1Ready;
    private static volatile long segModel1Handle = -1;
    private static final Object segModel1Lock = new Object();

    private static volatile boolean segModel1ReadyAlt;
    private static volatile long segModel1HandleAlt = -1;
    private static final Object segModel1LockAlt = new Object();

    private static volatile boolean segModel2Ready;
    private static volatile long segModel2Handle = -1;
    private static final Object segModel2Lock = new Object();

    private static volatile boolean segModel3Ready;
    private static volatile long segModel3Handle = -1;
    private static final Object segModel3Lock = new Object();

    private static volatile boolean segModel4Ready;
    private static volatile long segModel4Handle = -1;
    private static final Object segModel4Lock = new Object();

    private static volatile boolean segModel5Ready;
    private static volatile long segModel5Handle = -1;
    private static final Object segModel5Lock = new Object();

    /**
     * Hands face contour extraction to the native library, always declaring the bitmap as RGBA;
     * the results are written into the caller's result array.
     */
    public static void getFaceContours(Bitmap rgbBitmap, int width, int height, float[] result) {
        FaceMorph.nativeGetContours2(rgbBitmap, width, height, PixelFormat.PIXEL_RGBA.getValue(), result);
    }

    public static Bitmap segmentBitmap(Bitmap bmp) {
        // Always returns this fresh 640x640 mask, which stays blank when the input is invalid or
        // the model failed to load.
        Bitmap segMask = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        if (!BitmapUtils.isValidBitmap(bmp)) {
            return segMask;
        }
        // This is the lock for slot segModel1 (model A); releaseModelA takes the same lock, so the
        // handle cannot be destroyed in the middle of inference.
        synchronized (segModel1LockAlt) {
            if (!segModel1Ready) {
                loadModelA();
            }
            if (segModel1Handle == -1) {
                return segMask;
            }
            // An empty int array and false go where the frame methods pass an out-of-bound array
            // and the hair flag.
            SegmentHelper.nativeApplySegModel2(segModel1Handle,
                    bmp,
                    bmp.getWidth(),
                    bmp.getHeight(),
                    PixelFormat.PIXEL_RGBA.getValue(),
                    segMask,
                    segMask.getWidth(),
                    segMask.getHeight(),
                    new int[0], false);
            return segMask;
        }
    }

    public static void releaseModelA() {
        synchronized (segModel1LockAlt) {
            // The ready check makes repeated release calls no-ops, and clearing the flag makes the
            // next segmentBitmap call reload the model.
            if (segModel1Ready) {
                segModel1Ready = false;
                SegmentHelper.nativeDestroySegModel(segModel1Handle);
                segModel1Handle = -1;
            }
        }
    }

    public static void releaseModelE() {
        synchronized (segModel3Lock) {
            if (segModel3Ready) {
                segModel3Ready = false;
                SegmentHelper.nativeDestroySegModel(segModel3Handle);
                segModel3Handle = -1;
            }
        }
    }

    /**
     * Each release takes and drops its own lock in turn, so no two locks are held together; models
     * that are not loaded are skipped.
     */
    public static void releaseAllModels() {
        releaseModelC();
        releaseModelA();
        releaseModelE();
        releaseModelF();
        releaseModelG();
        releaseModelB();
    }

    public static void releaseModelF() {
        synchronized (segModel4Lock) {
            if (segModel4Ready) {
                segModel4Ready = false;
                SegmentHelper.nativeDestroySegModel(segModel4Handle);
                segModel4Handle = -1;
            }
        }
    }

    public static void releaseModelG() {
        synchronized (segModel5Lock) {
            if (segModel5Ready) {
                segModel5Ready = false;
                SegmentHelper.nativeDestroySegModel(segModel5Handle);
                segModel5Handle = -1;
            }
        }
    }

    public static void releaseModelB() {
        // segModel2Lock guards the segModel1Alt slot, matching the lock used by both frame methods
        // that apply model B.
        synchronized (segModel2Lock) {
            if (segModel1ReadyAlt) {
                segModel1ReadyAlt = false;
                SegmentHelper.nativeDestroySegModel(segModel1HandleAlt);
                segModel1HandleAlt = -1;
            }
        }
    }

    public static void releaseModelC() {
        // segModel1Lock guards the segModel2 slot, matching segmentBitmapToMask and
        // segmentFrameRgb.
        synchronized (segModel1Lock) {
            if (segModel2Ready) {
                segModel2Ready = false;
                SegmentHelper.nativeDestroySegModel(segModel2Handle);
                segModel2Handle = -1;
            }
        }
    }

    /**
     * Its caller here holds segModel1LockAlt, so two threads cannot both create model A.
     */
    private static void loadModelA() {
        byte[] bytes = AssetLoader.instance.getBytes("segment/e4344118c49d2081.dat");
        segModel1Handle = SegmentHelper.nativeCreateSegModel(201, bytes);
        segModel1Ready = true;
    }

    private static void loadModelB() {
        byte[] bytesb = AssetLoader.instance.getBytes("segment/f29ceb673b324607.dat");
        segModel1HandleAlt = SegmentHelper.nativeCreateSegModel(201, bytesb);
        segModel1ReadyAlt = true;
    }

    private static void loadModelC() {
        byte[] bytes = AssetLoader.instance.getBytes("segment/6afcc12aa499a0f7.dat");
        // Model C is built through a different native constructor that takes an extra numeric
        // argument.
        segModel2Handle = SegmentHelper.nativeCreateSegModel2(202, bytes, 224);
        segModel2Ready = true;
    }

    /**
     * res holds raw pixels of the given width and height in pixelFormat; the mask bitmap receives
     * the output at its own size.
     */
    public static void segmentFrameWithFormat(byte[] res, int width,
                                              int height, Bitmap mask, int[] curFrameOutOfBound, PixelFormat pixelFormat, boolean isHair) {
        // An invalid mask returns before any lock or load, so the model is not loaded for a call
        // that cannot produce output.
        if (!BitmapUtils.isValidBitmap(mask)) return;
        synchronized (segModel2Lock) {
            if (!segModel1ReadyAlt) {
                loadModelB();
            }
            if (segModel1HandleAlt == -1) return;
            SegmentHelper.nativeApplySegModel(segModel1HandleAlt, res, width, height, pixelFormat.getValue(), mask,
                    mask.getWidth(), mask.getHeight(), curFrameOutOfBound, isHair);
        }
    }

    public static void segmentFrameByChannelOrder(byte[] res, int width,
                                                  int height, Bitmap mask, int[] curFrameOutOfBound, boolean isBgra) {
        if (!BitmapUtils.isValidBitmap(mask)) return;
        synchronized (segModel2Lock) {
            if (!segModel1ReadyAlt) {
                loadModelB();
            }
            if (segModel1HandleAlt == -1) return;
            // false selects three-channel RGB, not RGBA.
            PixelFormat pixelFormat = isBgra ? PixelFormat.PIXEL_BGRA : PixelFormat.PIXEL_RGB;
            SegmentHelper.nativeApplySegModel(segModel1HandleAlt, res, width, height, pixelFormat.getValue(), mask,
                    mask.getWidth(), mask.getHeight(), curFrameOutOfBound, false);
        }
    }

    /**
     * Fills the caller's segmented bitmap using model C with the last native flag set, whereas
     * segmentBitmap passes false.
     */
    public static void segmentBitmapToMask(Bitmap bmp, Bitmap segmented) {
        if (!BitmapUtils.isValidBitmap(segmented)) return;
        synchronized (segModel1Lock) {
            if (!segModel2Ready) {
                loadModelC();
            }
            if (segModel2Handle == -1) return;
            SegmentHelper.nativeApplySegModel2(segModel2Handle, bmp,
                    bmp.getWidth(), bmp.getHeight(), PixelFormat.PIXEL_RGBA.getValue(),
                    segmented, segmented.getWidth(), segmented.getHeight(), new int[0], true);
        }
    }

    /**
     * Uses the same model and lock as segmentBitmapToMask, but takes an RGB byte buffer.
     */
    public static void segmentFrameRgb(byte[] res, int w, int h, Bitmap bmp) {
        if (!BitmapUtils.isValidBitmap(bmp)) return;
        synchronized (segModel1Lock) {
            if (!segModel2Ready) {
                loadModelC();
            }
            if (segModel2Handle == -1) return;
            SegmentHelper.nativeApplySegModel(segModel2Handle, res, w, h, PixelFormat.PIXEL_RGB.getValue(), bmp,
                    bmp.getWidth(), bmp.getHeight(), new int[0], false);
        }
    }

}
