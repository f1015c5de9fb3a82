/*
 * Holds a list of refund reason configs, each carrying one short text. The no-argument constructor
 * lets entries be built empty and filled field by field.
 */
package com.prilaren.feedback.http.response;

import java.util.List;

public class WechatRefundReasonResponse  {
    public List<WechatRefundReasonConfig> reasons;

    public static class WechatRefundReasonConfig {
        public String shortText;

        public WechatRefundReasonConfig() {
        }

        public WechatRefundReasonConfig( String shortText) {
            this.shortText = shortText;
        }
    }
}
