/*
 * Goods list request carrying only a time value.
 */
package com.prilaren.wxpay.wx.wechatpay1.bean;

public class WxGoodsRequest {

    public long time;

}
