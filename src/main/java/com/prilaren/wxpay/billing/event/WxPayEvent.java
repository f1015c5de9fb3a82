/*
 * Payment result event; sku stays null when the one-argument constructor is used.
 */
package com.prilaren.wxpay.billing.event;

public class WxPayEvent extends BaseEvent{
    public String sku;

    public WxPayEvent(int resultCode) {
        this.resultCode = resultCode;
    }

    public WxPayEvent(int resultCode,String sku) {
        this.resultCode = resultCode;
        this.sku = sku;
    }

}
