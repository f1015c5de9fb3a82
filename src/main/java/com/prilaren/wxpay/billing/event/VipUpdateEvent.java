/*
 * Event pairing a result code with a VipState, storing the given reference as it is.
 */
package com.prilaren.wxpay.billing.event;

import com.prilaren.wxpay.billing.bean.VipState;

public class VipUpdateEvent extends BaseEvent{
    public VipState vipState;

    public VipUpdateEvent(int resultCode, VipState vipState) {
        this.resultCode = resultCode;
        this.vipState = vipState;
    }
}
