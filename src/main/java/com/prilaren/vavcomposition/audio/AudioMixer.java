/*
 * Drives a native mixer that holds a set of sounds, each keyed by SoundInfo.id and placed on a
 * timeline, and renders mixed frames for a playback time. Every method except getAudioCount is
 * synchronized on the mixer, so track edits and frame reads from Java do not overlap. SoundInfo
 * times are microseconds converted to double seconds, while volume, speed, fade values and the
 * pitch flag pass through as given. The handle comes from nativeInit in the NativeObject
 * constructor.
 */
package com.prilaren.vavcomposition.audio;

public class AudioMixer extends NativeObject {
    private static final double _1_SEC_ = 1000000.0; //以微妙为单位

    //用于实时解码音频
    public synchronized void prepare(long time) {
        if(nativeObj!=0) {
            nativePreparePlay(nativeObj, time / _1_SEC_);
        }
    }

    public synchronized byte[] readNextFrame(long time) {
        if(nativeObj!=0) {
            return nativeReadFrame(nativeObj, time / _1_SEC_);
        }
        return null;
    }

    /**
     * The file path is sent only here; updateSound and updateSoundTime identify the sound by id
     * alone.
     */
    public synchronized int addSound(SoundInfo soundInfo) {
        if(nativeObj!=0) {
            // fadeIn and fadeOut are not divided by _1_SEC_, unlike the other times, so they reach
            // native code in the caller's units.
            return nativeAddSound(nativeObj, soundInfo.id, soundInfo.filepath,
                soundInfo.srcBeginTime / _1_SEC_, soundInfo.beginTime / _1_SEC_,
                soundInfo.duration/_1_SEC_,soundInfo.volume, soundInfo.speed,
                soundInfo.fadeIn, soundInfo.fadeOut, soundInfo.changePitchWhenAudioSpeedChanged);
        }
        // -1 once destroyed, otherwise whatever the native add returns.
        return -1;
    }

    public synchronized void updateSound(SoundInfo soundInfo) {
        if(nativeObj!=0) {
            nativeUpdateSound(nativeObj, soundInfo.id,
                    soundInfo.srcBeginTime / _1_SEC_, soundInfo.beginTime / _1_SEC_,
                    soundInfo.duration/_1_SEC_, soundInfo.volume, soundInfo.speed,
                    soundInfo.fadeIn, soundInfo.fadeOut, soundInfo.changePitchWhenAudioSpeedChanged);
        }
    }

    public synchronized void updateSoundTime(SoundInfo soundInfo) {
        if(nativeObj!=0) {
            // Only timing and speed are sent; volume, fades and the pitch flag are not passed.
            nativeSetSoundTime(nativeObj, soundInfo.id, soundInfo.srcBeginTime / _1_SEC_,
                                soundInfo.beginTime / _1_SEC_,
                                soundInfo.duration/_1_SEC_, soundInfo.speed);
        }
    }

    public synchronized void deleteSound(int id) {
        if(nativeObj!=0) {
            nativeDeleteSound(nativeObj, id);
        }
    }

    /**
     * Not synchronized, unlike the editing methods; returns 0 once destroyed.
     */
    public int getAudioCount() {
        if(nativeObj!=0) {
            return nativeGetAudioCount(nativeObj);
        }
        return 0;
    }

    private native void nativePreparePlay(long ptr, double time);
    private native byte[] nativeReadFrame(long ptr, double time);
    private native int nativeAddSound(long ptr, int id, String file, double srcBegin, double begin,
                                double duration, float volume, float speed, long fadeIn, long fadeOut, boolean changePitch);
    private native void nativeUpdateSound(long ptr, int id, double srcBegin, double begin, double duration,
                                                             float volume, float speed, long fadeIn, long fadeOut, boolean changePitch);

    private native void nativeSetSoundTime(long ptr, int id, double srcBegin, double begin, double duration, float speed);
    private native void nativeDeleteSound(long ptr, int id);
    private native int nativeGetAudioCount(long ptr);

    @Override
    public native void nativeDestroy(long ptr);

    @Override
    public native long nativeInit();
}
