package com.prilaren.feedback.message.callback;

public interface ResultCallback {
    void onStatus(boolean isSuccess);
}
