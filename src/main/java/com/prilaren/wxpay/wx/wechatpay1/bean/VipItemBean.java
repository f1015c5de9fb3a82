/*
 * VIP entry with an item name and an expiry time behind getters and setters; unlike WxVipItem it
 * has no expiry check.
 */
package com.prilaren.wxpay.wx.wechatpay1.bean;

public class VipItemBean {

    private long expiredTime;
    private String item;

    public long getExpiredTime() {
        return expiredTime;
    }

    public String getItem() {
        return item;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setItem(String item) {
        this.item = item;
    }
}
