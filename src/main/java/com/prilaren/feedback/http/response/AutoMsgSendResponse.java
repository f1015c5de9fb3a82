/*
 * Jackson-bound response holding a list of message ids read from the "msgIds" field.
 */
package com.prilaren.feedback.http.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AutoMsgSendResponse {
    @JsonProperty("msgIds")
    public List<Long> msgIds;
}
