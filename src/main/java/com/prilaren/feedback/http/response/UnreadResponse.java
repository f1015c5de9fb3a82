/*
 * Holder for a single unread-message count.
 */
package com.prilaren.feedback.http.response;

public class UnreadResponse {
    public int unreadCount;
}
