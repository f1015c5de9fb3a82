/*
 * Callback delivering loaded history messages, a failure flag, and whether no more data remains.
 */
package com.prilaren.feedback.message.callback;

import com.prilaren.feedback.message.Message;

import java.util.List;

public interface HistoryCallback {
    void onHistoryLoaded(boolean requestFailed, boolean noMoreData, List<Message> messages);
}
