/*
 * Callback reporting, when an operation finishes, only whether its request failed.
 */
package com.prilaren.feedback.message.callback;

public interface CompletionCallback {
    void onFinished(boolean requestFailed);
}
