/*
 * Eager singleton holding whether refunds are offered, defaulted from FeedbackConfig.language when
 * the class is first loaded.
 */
package com.prilaren.feedback;

public class FeedbackCore {

    private static final FeedbackCore instance = new FeedbackCore();

    // WeChat Pay refunds exist only in the CN version
    private boolean refundEnabled = FeedbackConfig.language == AppVersion.VERSION_CN;

    public static FeedbackCore getInstance() {
        return instance;
    }

    public boolean isRefundEnabled() {
        return refundEnabled;
    }

    public void setRefundEnabled(boolean refundEnabled) {
        this.refundEnabled = refundEnabled;
    }
}
