/*
 * Extension object whose supportRefund flag defaults to 0. KEY holds the same name as the field,
 * for lookups by key.
 */
package com.prilaren.feedback.http.response;

public class RefundExtend {

    public  static final  String KEY = "supportRefund";
    public int supportRefund = 0;

    public RefundExtend() {
    }

    public RefundExtend(int supportRefund) {
        this.supportRefund = supportRefund;
    }


}
