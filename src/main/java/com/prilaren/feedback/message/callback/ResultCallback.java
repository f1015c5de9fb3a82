/*
 * Callback reporting a single boolean outcome, passed as resolved, back to the caller.
 */
package com.prilaren.feedback.message.callback;

public interface ResultCallback {
    void onResult(boolean resolved);
}
