/*
 * Login event bundling a result code with the user's profile and VIP state.
 */
package com.prilaren.wxpay.billing.event;

import android.util.Log;

import com.prilaren.wxpay.billing.bean.VipState;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxUserInfo;

public class WxLoginEvent extends BaseEvent{
    public VipState vipState;
    public WxUserInfo wxUserInfo;

    public WxLoginEvent(int resultCode, WxUserInfo wxUserInfo, VipState vipState){
        this.resultCode = resultCode;
        this.wxUserInfo = wxUserInfo;
        this.vipState = vipState;
        // Logs at error level on every construction; VipState does not override toString, so the
        // log shows only its default identity string.
        Log.e("WxLoginEvent", "WxLoginEvent: "+resultCode +"    "+ vipState);
    }
}
