/*
 * Brief for one purchasable goods entry; its price is kept as a string.
 */
package com.prilaren.wxpay.wx.wechatpay1.bean;

public class WXPayGoodsBrief {
    public String id;//购买得到的商品id
    public String price;//价格
    public String vipItem;//vip组,可能有多个
    public boolean subscribe;
}
