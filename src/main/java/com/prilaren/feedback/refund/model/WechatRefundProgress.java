/*
 * Plain data for one step of a refund's progress, tied to a work order, with a status code,
 * display texts and creation time.
 */
package com.prilaren.feedback.refund.model;

public class WechatRefundProgress {
    public Long id;
    public Long workorderId;
    public Long uid;
    public Long appId;
    // 0-处理中，提交成功；1-退款成功；2-拒绝退款
    public Integer progressStatus;
    // 退款进度最前面的文字
    public String shortText;
    // 退款失败的说明文字（方便直接显示在文本框的字符串）
    public String detailText;
    public long gmtCreate;
}
