package com.calvinia.muscle.aimuscle.server.respond;

/**
 * 后台返回json对象
 */
public class P2PEnhanceResultVO {

    /**
     * 0:等待结果，非0:已结束
     */
    public int enhanceState;

    /**
     * 结果图地址
     */
    public String resultUrl;
}
