/*
 * User profile; Jackson fills openId from the JSON key openid and avatar from the key headimgurl.
 */
package com.prilaren.wxpay.wx.wechatpay1.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WxUserInfo {

    public String nickname;
    @JsonProperty("openid")
    public String openId;
    @JsonProperty("headimgurl")
    public String avatar;
    public int sex;
    public String unionid;

}
