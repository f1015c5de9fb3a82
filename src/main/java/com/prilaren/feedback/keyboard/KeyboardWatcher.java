/*
 * Detects the soft keyboard showing and hiding by comparing the root view's height with the
 * visible window frame on every global layout pass, and reports each change once to the listener.
 * The constructor registers the watcher with the view tree observer, so checks start right away,
 * and keyboardVisible keeps the last reported state so repeated layouts do not fire the same
 * callback again.
 */
package com.prilaren.feedback.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    private KeyboardListener listener;
    private final View targetView;

    public boolean keyboardVisible;

    public KeyboardWatcher(View view, KeyboardListener listener) {
        this.listener = listener;
        this.targetView = view;
        this.keyboardVisible = false;
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        targetView.getWindowVisibleDisplayFrame(rect);
        int rootViewHeight = targetView.getRootView().getHeight();
        // Example: a 2000 px root with a visible frame from 0 to 1200 gives 800, above 200, so it
        // counts as shown; a difference of exactly 200 matches neither branch and leaves the state
        // unchanged.
        int keyboardHeight = rootViewHeight - (rect.bottom - rect.top);
        // keyboard probably just became visible
        if (!keyboardVisible && keyboardHeight > 200) {
            keyboardVisible = true;
            if (listener != null) {
                listener.onKeyboardShown(keyboardHeight);
            }
        } else if (keyboardVisible && keyboardHeight < 200) {
            keyboardVisible = false;
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }

    public interface KeyboardListener {
        void onKeyboardShown(int height);
        void onKeyboardHidden();
    }

}
