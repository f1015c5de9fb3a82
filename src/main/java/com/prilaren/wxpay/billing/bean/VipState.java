/*
 * Holds a VIP flag, an expiry time in epoch milliseconds and item records, and derives permanent,
 * effective and display-date views from them; Jackson leaves the derived methods out of JSON.
 */
package com.prilaren.wxpay.billing.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxVipItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VipState {

    public boolean isVip;
    public long expiredTime = -1;

    public List<WxVipItem> records;

    // 订阅是否过期，只作用于订阅时有效
    @JsonIgnore
    private boolean isVipExpires() {
        long currentTime = System.currentTimeMillis();
        // An expiredTime of 0 marks a permanent VIP and never counts as expired, while the default
        // -1 is already past, so isVipEffective returns false until a real time is set.
        return currentTime > expiredTime && expiredTime != 0;
    }

    @JsonIgnore
    public String formatVipExpiresTime() {
        if (isVip && expiredTime > 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            return simpleDateFormat.format(new Date(expiredTime));
        } else {
            return "";
        }
    }

    @JsonIgnore
    public boolean isPermanentVip() {
        return expiredTime == 0 && isVip;
    }

    @JsonIgnore
    public boolean isVipEffective() {
        return isVip && !isVipExpires();
    }

}
