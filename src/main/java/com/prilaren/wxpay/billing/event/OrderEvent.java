/*
 * Billing event that reports only a result code for an order.
 */
package com.prilaren.wxpay.billing.event;

public class OrderEvent extends BaseEvent {
    public OrderEvent(int resultCode) {
        this.resultCode = resultCode;
    }
}
