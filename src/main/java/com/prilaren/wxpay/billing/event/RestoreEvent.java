/*
 * Restore result event whose auto flag stays false unless the two-argument constructor sets it.
 */
package com.prilaren.wxpay.billing.event;

public class RestoreEvent extends BaseEvent {
    public boolean auto;

    public RestoreEvent(int resultCode) {
        this.resultCode = resultCode;
    }

    public RestoreEvent(int resultCode, boolean auto) {
        this.resultCode = resultCode;
        this.auto = auto;
    }


}
