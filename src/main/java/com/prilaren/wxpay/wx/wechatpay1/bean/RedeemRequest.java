/*
 * Request body for redeeming a gift code, tying it to a device code and a union id; the fields are
 * public but are also reachable through getters and setters.
 */
package com.prilaren.wxpay.wx.wechatpay1.bean;

public class RedeemRequest {
    public String  deviceCode;
    public String unionId;
    public String giftCode;    //兑换码

    /**
     * Takes the device code, then the union id, then the gift code; all three are Strings, so
     * passing them in the wrong order still compiles.
     */
    public RedeemRequest(String deviceCode, String unionId,String giftCode) {
        this.deviceCode = deviceCode;
        this.unionId = unionId;
        this.giftCode = giftCode;
    }


    public String getDeviceCode() {
        return deviceCode;
    }

    public String getGiftCode() {
        return giftCode;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setGiftCode(String giftCode) {
        this.giftCode = giftCode;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }
}
