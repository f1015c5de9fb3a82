/*
 * Request for pro card info, identifying platform, member type, user and timestamp.
 */
package com.calvinia.muscle.aimuscle.server.request;

public class GetProCardInfoReq {

    /* 平台类型。0:安卓,1:ios */
    public int platform;
    /**
     * 会员类型 2 vip  3 svip
     */
    public int vipType;
    public String uid;

    /**
     * 时间戳
     */
    public String timestamp;
}
