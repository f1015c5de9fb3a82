/*
 * Mutable holder describing one sound on the mixer timeline, read field by field by AudioMixer.
 */
package com.prilaren.vavcomposition.audio;

public class SoundInfo {

    public int id; //音轨id
    public String filepath; //文件路径
    /**
     * AudioMixer treats beginTime, srcBeginTime and duration as microseconds and divides them by
     * one million.
     */
    public long beginTime; //开始播放的视频时间
    public long srcBeginTime; //文件的开始时间
    public long duration; //时长
    /**
     * The only constructor always assigns volume and speed, so these starting values of 1 are
     * replaced on construction.
     */
    public float volume = 1; //音量
    public float speed = 1; //播放速度
    public boolean changePitchWhenAudioSpeedChanged;
    public long fadeIn; //淡入
    public long fadeOut; //淡出

    public SoundInfo(int id, String filepath, long srcBeginTime, long beginTime, float volume, float speed, long fadeIn, long fadeOut, long duration, boolean changePitchWhenAudioSpeedChanged) {
        this.id = id;
        this.filepath = filepath;
        this.srcBeginTime = srcBeginTime;
        this.beginTime = beginTime;
        this.volume = volume;
        this.speed = speed;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.duration = duration;
        this.changePitchWhenAudioSpeedChanged = changePitchWhenAudioSpeedChanged;
    }
}
