package com.prilaren.feedback.message.callback;

import com.prilaren.feedback.message.Message;

import java.util.List;

public interface HistoryCallback {
    void onMessages(boolean isSuccess, boolean hasMore, List<Message> messages);
}
