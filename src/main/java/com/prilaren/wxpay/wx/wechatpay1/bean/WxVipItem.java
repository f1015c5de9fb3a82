/*
 * VIP entry with its own expiry check; an expiredTime of 0 means no expiry, so isExpired returns
 * false for it whatever the current time is.
 */
package com.prilaren.wxpay.wx.wechatpay1.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class WxVipItem {

    public long expiredTime;
    public String item;

    @JsonIgnore
    public boolean isExpired() {
        // 订阅是否过期，只作用于订阅时有效
        long currentTime = System.currentTimeMillis();
        return currentTime > expiredTime && expiredTime != 0;
    }

}
