/*
 * User info event carrying a result code without extending BaseEvent.
 */
package com.prilaren.wxpay.billing.event;

public class UserInfoEvent {
    public int resultCode;

    public UserInfoEvent(int resultCode) {
        this.resultCode = resultCode;
    }

}
