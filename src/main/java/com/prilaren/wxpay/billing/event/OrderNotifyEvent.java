/*
 * Billing event that reports only a result code for an order notification.
 */
package com.prilaren.wxpay.billing.event;

public class OrderNotifyEvent extends BaseEvent{
    public OrderNotifyEvent(int resultCode) {
        this.resultCode = resultCode;
    }
}
