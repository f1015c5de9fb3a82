/*
 * Serializable record of one refund request: the user, app and order identifiers, the order
 * amount, the chosen reason with its detail text, and two string lists.
 */
package com.prilaren.feedback.refund.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WechatRefund implements Serializable {
    private static final long serialVersionUID = -2336262104100157587L;

    public Long id;
    public Long uid;
    public Long appId;

    /**
     * 用户微信号
     */
    public String wxid;

    /**
     * 购买的订单号
     */
    public String wxorderNum;

    /**
     * 购买的订单金额
     */
    public Float wxorderMoney;

    /**
     * 申请退款原因
     */
    public String refundReason;

    /**
     * 申请理由详细描述
     */
    public String refundReasonDetail;

    /**
     * Both lists start empty rather than null, so callers can add to them or iterate them without
     * a null check.
     */
    public List<String> dealPics = new ArrayList<>();

    public List<String> otherPics = new ArrayList<>();
}
