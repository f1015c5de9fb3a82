/*
 * Billing event that reports only a result code for a bind.
 */
package com.prilaren.wxpay.billing.event;

public class WxBindEvent extends BaseEvent{
    public WxBindEvent(int resultCode) {
        this.resultCode = resultCode;
    }
}
