package com.calvinia.muscle.aimuscle.server.request;

import java.util.List;

/**
 * 用户增加 vipTag 为A对应的procard，是发放procard，而不是消费procard，与发放procardAll对应
 */
public class AddProcardReq {

    /* 平台类型。0:安卓,1:ios */
    public int platform;
    /**
     * uuid：安卓则为用户id，ios则为deviceId
     */
    public String uid;
    /**
     * Serialized as "gpd", the same key the infer requests use for purchase data.
     */
    public List<PurchaseFrontendInfo> gpd;

    /**
     * Number of procards to grant.
     */
    public int count;

    /**
     * ios支付 sku
     */
    public String sku;
    /**
     * ios 回执
     */
    public String irp;
}
