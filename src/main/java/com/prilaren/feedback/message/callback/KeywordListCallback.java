/*
 * Callback delivering a loaded list of keyword strings plus a request-failure flag.
 */
package com.prilaren.feedback.message.callback;

import java.util.List;

public interface KeywordListCallback {
    void onKeywordsLoaded(boolean requestFailed, List<String> keywordList);
}
