/*
 * Record response listing the user's VIP items with their expiry times.
 */
package com.prilaren.wxpay.wx.wechatpay1.bean;

import java.util.List;

public class WxRecordResponse {
    public List<WxVipItem> record;
}
