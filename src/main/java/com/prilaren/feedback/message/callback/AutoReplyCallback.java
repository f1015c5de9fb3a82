package com.prilaren.feedback.message.callback;

import com.prilaren.feedback.http.response.AutoReplyResponse;

public interface AutoReplyCallback {
    void onAutoReply(boolean isSuccess, AutoReplyResponse response);
}
