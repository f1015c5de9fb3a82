/*
 * Login request that names the device code and the union id.
 */
package com.prilaren.wxpay.wx.wechatpay1.bean;

public class WxLoginRequest {

    public String deviceCode;
    public String unionId;
}
