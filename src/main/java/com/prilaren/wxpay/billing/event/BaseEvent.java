/*
 * Base for billing events, holding the integer result code that subclasses set.
 */
package com.prilaren.wxpay.billing.event;

public class BaseEvent {
    public int resultCode;
}
