package com.prilaren.feedback;

/**
 * language is read once, when FeedbackCore initialises; later changes do not alter refundEnabled.
 */
public class FeedbackConfig {

    // language of the auto replies
    public static AppVersion language = AppVersion.VERSION_CN;
}
