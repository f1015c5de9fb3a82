package com.prilaren.feedback.message.callback;

public interface CompletionCallback {
    void onSuccess(boolean isSuccess);
}
