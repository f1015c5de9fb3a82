/*
 * Pairs the full refund record with its progress steps; the list starts empty rather than null.
 */
package com.prilaren.feedback.refund.model;

import java.util.ArrayList;
import java.util.List;

public class WechatRefundProgressDto {
    public List<WechatRefundProgress> refundProgressList = new ArrayList<>();

    // 退款的所有信息
    public WechatRefund refund;
}
