package com.calvinia.muscle.aimuscle.server.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Api版本v2
 */
public class UnidreamP2PAsyncInferVo {

    /**
     * 消耗procard类型 0:图片，1:视频
     */
    @JsonProperty(required = false, value = "ct")
    public int consumeType;
    /**
     * 消耗数量
     */
    @JsonProperty(required = false, value = "consumeCount")
    public int consumeCount;
    /**
     * pro卡类型 1:体验卡，2:vip，3:svip
     */
    @JsonProperty(required = false, value = "proCardType")
    public int proCardType;
    /** 提示词 */
    @JsonProperty(required = true, value = "prompt")
    public String prompt;
    /**
     * 更小更大提示
     */
    @JsonProperty(required = false, value = "textCfg")
    public float textCfg = 7.5f;
    /**
     * 强度
     * 更小更大
     */
    @JsonProperty(required = false, value = "imgCfg")
    public float imgCfg = 1.5f;
    /**
     * 提示图 url
     */
    @JsonProperty(required = true, value = "promptImg")
    public String promptImg;
    /**
     * 效果类型 2:图片修饰
     */
    @JsonProperty(required = false, value = "ef")
    public int ef = 2;
    /**
     * Vip支付类型  1 体验 2 vip  3 svip
     */
    @JsonProperty(required = true, value = "vt")
    public int vipType = 0;
    /** iOS 使用 deviceId 安卓使用 uid */
    @JsonProperty(required = true, value = "uuid")
    public String uid = "";
    /**
     * 0 android 1 ios
     */
    @JsonProperty(required = true, value = "pf")
    public int platform = 0;
    /**
     * en_US 简体中文填写zh_CN
     */
    @JsonProperty(required = false, value = "locale")
    public String locale = "en_US";
    /**
     * Sent as "tc"; one task unless raised.
     */
    @JsonProperty(required = false, value = "tc")
    public int taskCount = 1;
    /** 安卓谷歌支付信息，若有则 非null */
    @JsonProperty(required = false, value = "gpd")
    public List<PurchaseFrontendInfo> gpdata;
    /** ios回执，若有则 非null */
    @JsonProperty(required = false, value = "irp")
    public String iosrecepit;

    /**
     * A 普通会员，B AI体验优先组 C p2p 优先组
     */
    @JsonProperty(required = false, value = "vta")
    public String vipTag = "A";

    /**
     * api 版本号 2:多图排队方案
     */
    @JsonProperty(required = true, value = "ver")
    public int ver = 2;

}
