/*
 * Holds the fields of one refund submission. FeedbackManager.submitRefund overwrites appId and
 * token and copies every field into the request body. Both picture lists start empty rather than
 * null.
 */
package com.prilaren.feedback.request;

import java.util.ArrayList;
import java.util.List;

public class WechatRefundRequest {
    public String appId;//产品appId
    public String token;//token
    public String wxorderNum;//微信订单号
    public float wxorderMoney;//微信订单金额
    public String refundReason;//退款原因
    public String refundReasonDetail;//退款详细原因
    public List<String> dealPics = new ArrayList<>();//交易证明截图
    public List<String> otherPics = new ArrayList<>();//其他图片
    public String wxid;//客服老板微信号
}
