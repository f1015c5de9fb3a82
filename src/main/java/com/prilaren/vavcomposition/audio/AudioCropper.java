/*
 * Wraps a native audio decoder bound to one file path, so callers can read decoded frames in
 * sequence or at a given time, sample PCM values over a range, query duration and write a cropped
 * copy. Every public time argument is in microseconds and is divided by _1_SEC_ into double
 * seconds before the native call. Each method checks nativeObj first, so once the handle is gone
 * it returns null, 0 or -1 instead.
 */
package com.prilaren.vavcomposition.audio;

public class AudioCropper extends NativeObject {
    private static final double _1_SEC_ = 1000000.0; //以微妙为单位
    /**
     * isDestroy() reports only this flag, which the constructor sets once; it does not follow
     * nativeObj.
     */
    private boolean destroy = true;

    public AudioCropper(String path) throws UnsatisfiedLinkError {
        super();
        // A negative result means the native side rejected the path, so the handle from super() is
        // freed at once and later calls fall through to their fallback values.
        int code = nativeSetDataSource(nativeObj, path);
        if (code < 0) {
            destroy = true;
            destroy();
        } else {
            destroy = false;
        }
    }

    //用于实时解码音频
    public void prepare(long time) {
        if (nativeObj != 0) {
            // For example, 2,500,000 µs becomes 2.5 seconds.
            nativePreparePlay(nativeObj, time / _1_SEC_);
        }
    }

    public byte[] readNextFrame() {
        if (nativeObj != 0) {
            return nativeReadFrame(nativeObj);
        }
        return null;
    }

    public byte[] readNextFrame(long time) {
        if (nativeObj != 0) {
            return nativeReadFrameByTime(nativeObj, time / _1_SEC_);
        }
        return null;
    }

    public short[] getPCMArray(long startTime, long endTime, int count) {
        if (nativeObj != 0) {
            // count is passed unchanged; only start and end are converted to seconds.
            return nativeGetPCMArray(nativeObj, startTime / _1_SEC_, endTime / _1_SEC_, count);
        }
        return null;
    }

    public double getDuration() {
        if (nativeObj != 0) {
            return nativeGetDuration(nativeObj);
        }
        return 0;
    }

    public int saveCrop(String path, long begin, long end) {
        if (nativeObj != 0) {
            // Returns -1 when the handle is gone, otherwise the native result code.
            return nativeSaveCrop(nativeObj, path, begin / _1_SEC_, end / _1_SEC_);
        }
        return -1;
    }

    public boolean isDestroy() {
        return destroy;
    }

    private native void nativePreparePlay(long ptr, double time);

    private native byte[] nativeReadFrame(long ptr);

    private native byte[] nativeReadFrameByTime(long ptr, double time);

    private native double nativeGetDuration(long ptr);

    private native short[] nativeGetPCMArray(long ptr, double start, double end, int count);

    private native int nativeSaveCrop(long ptr, String path, double start, double end);

    private native int nativeSetDataSource(long ptr, String path);

    @Override
    public native void nativeDestroy(long ptr);

    @Override
    public native long nativeInit();
}
