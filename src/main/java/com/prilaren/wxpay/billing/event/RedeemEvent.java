/*
 * Redeem result event with a result code, a core-user flag and a goods id; unlike most events here
 * it does not extend BaseEvent and keeps its code private behind accessors.
 */
package com.prilaren.wxpay.billing.event;

public class RedeemEvent{
    public String goodsId;

    private int resultCode;
    private boolean isCoreUser;

    public RedeemEvent(int resultCode,boolean isCoreUser) {
        this.resultCode = resultCode;
        this.isCoreUser = isCoreUser;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isCoreUser() {
        return isCoreUser;
    }

    public void setCoreUser(boolean coreUser) {
        isCoreUser = coreUser;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * This constructor sets goodsId instead, so resultCode stays at the int default 0.
     */
    public RedeemEvent(String goodsId,boolean isCoreUser){
        this.goodsId = goodsId;
        this.isCoreUser = isCoreUser;
    }
}
