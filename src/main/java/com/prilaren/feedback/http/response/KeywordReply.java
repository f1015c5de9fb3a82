/*
 * Plain holder for a reply text and its message id.
 */
package com.prilaren.feedback.http.response;

public class KeywordReply {
    public String msg;
    public long msgId;
}
