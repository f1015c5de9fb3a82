/*
 * Billing event that carries an ignore flag alongside the inherited result code.
 */
package com.prilaren.wxpay.billing.event;

public class IgnoreEvent extends BaseEvent{
    public boolean ignore;

    public IgnoreEvent(boolean ignore){
        this.ignore = ignore;
    }
}
