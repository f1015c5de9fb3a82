package com.calvinia.muscle.aimuscle.server.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * p2p生成图片接口参数
 */
public class PUTextArtAsyncInferReq {

    /**
     * No JsonProperty, so sent as "prompt".
     */
    public String prompt;

    public String promptImg;

    /**
     * procard 类型：0 消耗图片 procard;  1 消耗视频 procard
     */
    @JsonProperty("ct")
    public int consumeType;
    /** procard 消耗数量，一般为 1 */
    public int consumeCount;

    /**
     * Sent under its Java name, "pattern".
     */
    public int pattern = 0;

    /**
     * Sent as "cfgScale" unless overwritten.
     */
    public float cfgScale = 0.2069f;

    /**
     * Key is "denoising", not the field name.
     */
    @JsonProperty("denoising")
    public float denoisingStrength = 0.75f;

    @JsonProperty("mode")
    public int mode = 0;

    @JsonProperty("ratio")
    public int canvasRatio = 0;

    @JsonProperty("vt")
    public int vipType = 0;

    /**
     * iOS 使用 deviceId 安卓使用 uid
     */
    public String uid = "";

    /**
     * 0 android 1 ios
     */
    @JsonProperty("pf")
    public int platform = 0;

    /** 安卓谷歌支付信息，若有则 非null */
    @JsonProperty("gpd")
    public List<PurchaseFrontendInfo> gpdata;
    /** ios回执，若有则 非null */
    @JsonProperty("irp")
    public String iosrecepit;

    /**
     * en_US 简体中文填写zh_CN
     */
    @JsonProperty("locale")
    public String locale = "en_US";

}
