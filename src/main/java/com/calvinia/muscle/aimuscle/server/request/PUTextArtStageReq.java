package com.calvinia.muscle.aimuscle.server.request;

/**
 * 文生图排队状态
 */
public class PUTextArtStageReq {

    /**
     * A single id, unlike the plural taskIds in PUTextArtGetResultReq.
     */
    public String taskId;
    /** 0 android 1 ios */
    public int platform = 0;
    /**
     * Defaults to 0 when not set.
     */
    public int vipType = 0;
    /** iOS 使用 deviceId 安卓使用 uid */
    public String uid;

    /**
     * p2p api v2
     * 固定写死 2
     */
    public int ver = 2;
}
