/*
 * Order request for one goods id, tied to a device code and a union id.
 */
package com.prilaren.wxpay.wx.wechatpay1.bean;

public class WxOrderRequest {

    public String deviceCode;       //手机设备号
    public String unionId;          //与微信绑定的id
    public String goodsId;          //购买计费id
    public String orderId;          //订单号
    public int op;
}
