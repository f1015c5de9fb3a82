/*
 * Callback receiving a request-failure flag together with the loaded auto-reply response.
 */
package com.prilaren.feedback.message.callback;

import com.prilaren.feedback.http.response.AutoReplyResponse;

public interface AutoReplyCallback {
    void onAutoRepliesLoaded(boolean requestFailed, AutoReplyResponse response);
}
