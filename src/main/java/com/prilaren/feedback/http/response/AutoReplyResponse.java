/*
 * Response that bundles questions, auto replies and question-type replies, read from the qList,
 * rList and qtrList JSON fields.
 */
package com.prilaren.feedback.http.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AutoReplyResponse {
    @JsonProperty("qList")
    public List<AppQuestion> questions;
    @JsonProperty("rList")
    public List<AppAutoReply> autoReplys;
    @JsonProperty("qtrList")
    public List<AppQuesTypeReply> appQuesTypeReplies;

    /**
     * Both checks treat an absent list and an empty list alike and are kept out of JSON.
     */
    @JsonIgnore
    public boolean autoReplaysIsNull() {
        return autoReplys == null || autoReplys.size() <= 0;
    }

    @JsonIgnore
    public boolean questionTypeRepliesIsNull() {
        return appQuesTypeReplies == null || appQuesTypeReplies.size() <= 0;
    }
}
