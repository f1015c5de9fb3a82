/*
 * Wraps a list of refund progress entries, starting as an empty list rather than null.
 */
package com.prilaren.feedback.http.response;

import com.prilaren.feedback.refund.model.WechatRefundProgressDto;

import java.util.ArrayList;
import java.util.List;

public class ListRefundProgressResponse {
    public List<WechatRefundProgressDto> refundProgress = new ArrayList<>();
}
