package com.calvinia.muscle.aimuscle.server.request;

/**
 * 获取图片任务结果
 */
public class PUTextArtGetResultReq {

    /** 任务id */
    public String taskIds;

    /**
     * Defaults to 0 when not set.
     */
    public int vipType;

    /** 0 android 1 ios */
    public int platform;

    /** iOS 使用 deviceId 安卓使用 uid */
    public String uid;

    /**
     * p2p api v2
     * 固定写死 2
     */
    public int ver = 2;

}
