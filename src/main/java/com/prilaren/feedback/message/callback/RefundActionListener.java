/*
 * Listener with a single argument-free hook, called by the text message holder when its refund
 * label is tapped.
 */
package com.prilaren.feedback.message.callback;

public interface RefundActionListener {
    void onRefund();
}
