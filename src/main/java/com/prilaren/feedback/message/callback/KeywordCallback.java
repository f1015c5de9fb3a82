/*
 * Callback delivering the keyword replies loaded by a request, along with a flag marking request
 * failure.
 */
package com.prilaren.feedback.message.callback;

import com.prilaren.feedback.http.response.KeywordReply;

import java.util.List;

public interface KeywordCallback {
    void onKeywordRepliesLoaded(boolean requestFailed, List<KeywordReply> keywordReplies);
}
