/*
 * Order response with signed payment parameters plus the server's order id.
 */
package com.prilaren.wxpay.wx.wechatpay1.bean;

public class WxOrderResponse {

    public String packageValue;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    public String orderId;

}
