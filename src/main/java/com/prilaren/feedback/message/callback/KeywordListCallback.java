package com.prilaren.feedback.message.callback;

import java.util.List;

public interface KeywordListCallback {
    void onResult(boolean isSuccess, List<String> keywordList);
}
