/*
 * Android purchase record sent with requests; its identity is its sku alone.
 */
package com.calvinia.muscle.aimuscle.server.request;

import java.util.Objects;

/**
 * 安卓 购买信息
 */
public class PurchaseFrontendInfo {

    public long purchaseTime;
    public String purchaseToken;
    public String signature;
    public String sku;

    /**
     * equals and hashCode use only sku, so two purchases of the same sku with different tokens or
     * times are equal and collapse to one entry in a set or map.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PurchaseFrontendInfo that = (PurchaseFrontendInfo) o;
        return Objects.equals(sku, that.sku);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sku);
    }

    @Override
    public String toString() {
        return "PurchaseFrontendInfo{" +
                "purchaseTime=" + purchaseTime +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", signature='" + signature + '\'' +
                ", sku='" + sku + '\'' +
                '}';
    }
}
