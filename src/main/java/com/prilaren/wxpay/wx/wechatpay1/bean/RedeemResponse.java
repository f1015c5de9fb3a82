/*
 * Redeem reply carrying the goods id that was granted and a list of VIP items with their expiry
 * times.
 */
package com.prilaren.wxpay.wx.wechatpay1.bean;

import java.util.List;

public class RedeemResponse {

    private String goodsId;
    /**
     * Stays null until setRecord is called; no empty list is created by default.
     */
    private List<VipItemBean> record;

    public String getGoodsId() {
        return goodsId;
    }

    public List<VipItemBean> getRecord() {
        return record;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public void setRecord(List<VipItemBean> record) {
        this.record = record;
    }

}
