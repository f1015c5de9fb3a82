/*
 * Shows an inflated layout as an overlay inside the host activity's own decor view, not in a
 * separate window. show() inflates the layout once, adds it to the decor view, marks it showing
 * and runs onShow(). When key interception is on, it then installs a window callback that turns an
 * uncanceled back-key release into onBackPressed() and forwards every other event to the activity.
 * dismiss() reverses this: it removes the view, runs onDismiss(), puts the activity back as the
 * window callback if the installed one is still current, and finally notifies the dismiss
 * listener.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

public abstract class BaseDialog {

    /**
     * Host whose decor view receives the overlay and whose window callback is replaced while the
     * dialog is showing.
     */
    protected Activity activity;

    /**
     * Inflated once by createView() and kept across show and dismiss cycles; it is null until the
     * first show(), and findView() and getContext() depend on it.
     */
    private View rootView;
    /**
     * Set by attachToWindow() and cleared by detachFromWindow(); it stops show() and dismiss()
     * from running twice.
     */
    private boolean showing = false;
    /**
     * Read only by onBackPressed(): when false, the installed callback still consumes the back key
     * but nothing closes.
     */
    private boolean cancelable = true;
    /**
     * Stored only while a root view exists; see setBlockTouch().
     */
    private boolean blockTouch = false;

    private DismissListener dismissListener;
    private CancelListener cancelListener;

    public interface CancelListener {
        void onCancel(BaseDialog dialog);
    }

    public interface DismissListener {
        void onDismiss(BaseDialog dialog);
    }

    public interface ResultListener {
        void onResult(BaseDialog dialog, int result);
    }

    /**
     * When false, show() leaves the activity's window callback untouched, so the back key reaches
     * the activity and never cancels this dialog.
     */
    private final boolean interceptKeys;

    public BaseDialog(Activity activity) {
        this(activity, true);
    }

    public BaseDialog(Activity activity, boolean interceptKeys) {
        this.activity = activity;
        this.interceptKeys = interceptKeys;
    }

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Non-positive values, including this default of -1, leave the root view's elevation as
     * inflated.
     */
    protected float getElevation() {
        return -1;
    }

    /**
     * Runs once per instance, right after the first inflation and before the view is added to the
     * decor view.
     */
    protected void onViewCreated() {

    }

    /**
     * Runs on every show(), after the view is in the decor view and showing is true, but before
     * the window callback is hooked.
     */
    protected void onShow() {

    }

    /**
     * Runs after the view is removed and showing is false, before the window callback is restored
     * and before the dismiss listener fires.
     */
    protected void onDismiss() {

    }

    /**
     * Dismisses first and then notifies the cancel listener, so the listener sees the dialog
     * already closed; the listener fires even when the dialog was not showing.
     */
    public void cancel() {
        dismiss();
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        }
    }

    /**
     * A no-op when not showing, so the dismiss listener is notified at most once per show.
     */
    public void dismiss() {
        if (!showing) {
            return;
        }
        detachFromWindow();
        unhookWindowCallback();
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    /**
     * Requires show() to have inflated the root view; before that rootView is null and this call
     * throws NullPointerException.
     */
    public final <T extends View> T findView(@IdRes int id) {
        return rootView.findViewById(id);
    }

    public Context getContext() {
        return rootView != null ? rootView.getContext() : null;
    }

    public Window getWindow() {
        return activity != null ? activity.getWindow() : null;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Called by the installed window callback on an uncanceled back-key release; with cancelable
     * false the event is consumed and the dialog stays open.
     */
    protected void onBackPressed() {
        if (cancelable) {
            cancel();
        }
    }

    public BaseDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public void setOnDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /**
     * A clickable root view consumes the touches that reach it, so false (the default) keeps taps
     * from falling through to views beneath in the decor view, while true lets them pass. Before
     * the first inflation the call changes nothing, not even the stored flag.
     */
    protected void setBlockTouch(boolean blockTouch) {
        if (rootView != null) {
            this.blockTouch = blockTouch;
            rootView.setClickable(!blockTouch);
        }
    }

    /**
     * createView() must come before attachToWindow(), which assumes rootView is non-null.
     */
    public void show() {
        if (showing) {
            return;
        }
        createView();
        attachToWindow();
        hookWindowCallback();
    }

    private void attachToWindow() {
        // addView() rejects a child that already has a parent, so any earlier parent is detached
        // first.
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(rootView);
        // Only a positive value is applied; for example, a subclass returning 2 gets elevation 2,
        // while the default of -1 is skipped.
        if (getElevation() > 0) {
            rootView.setElevation(getElevation());
        }
        showing = true;
        onShow();
    }

    private void createView() {
        // Already inflated: the existing view is reused, so onViewCreated() does not run again.
        if (rootView != null) {
            return;
        }
        int layoutId = getLayoutId();
        // Inflated with no parent, so the XML root's layout params are dropped; full-size params
        // are set explicitly below.
        rootView = LayoutInflater.from(activity).inflate(layoutId, null, false);
        if (rootView == null) {
            throw new IllegalArgumentException("not found layout, layout id = " + layoutId);
        }
        //set root layout params 设置根View的参数
        ViewGroup.LayoutParams wrapContent = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(wrapContent);
        // Re-applies the stored flag now that a root view exists.
        setBlockTouch(blockTouch);

        onViewCreated();
    }

    /**
     * Clears showing before onDismiss(), so the hook already sees the dialog as closed.
     */
    private void detachFromWindow() {
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(rootView);
        showing = false;
        onDismiss();
    }

    /**
     * Callback installed by the latest hookWindowCallback(); it is compared with the window's
     * current callback before the activity is restored.
     */
    private Window.Callback windowCallback;

    // Replaces the activity's window callback so the back key closes this dialog;
    // every other event is forwarded to the activity.
    private void hookWindowCallback() {
        if (!interceptKeys) {
            return;
        }
        windowCallback = new Window.Callback() {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Only the release of a back key that was not canceled is consumed here; the
                // matching press and every other key go to the activity.
                boolean assigned = false;
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    int keyCode = event.getKeyCode();
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                        assigned = true;
                    }
                }
                // Falls through to the activity; with no activity the event is reported as
                // unhandled.
                if (!assigned && activity != null) {
                    assigned = activity.dispatchKeyEvent(event);
                }
                return assigned;
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                // Lets subclasses see focus changes before the activity does.
                BaseDialog.this.onWindowFocusChanged2(hasFocus);
                if (activity != null) {
                    activity.onWindowFocusChanged(hasFocus);
                }
            }

            @Override
            public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                return activity != null && activity.dispatchKeyShortcutEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return activity != null && activity.dispatchTouchEvent(ev);
            }

            @Override
            public boolean dispatchTrackballEvent(MotionEvent event) {
                return activity != null && activity.dispatchTrackballEvent(event);
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                return activity != null && activity.dispatchGenericMotionEvent(event);
            }

            @Override
            public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
                return activity != null && activity.dispatchPopulateAccessibilityEvent(event);
            }

            @Override
            public View onCreatePanelView(int featureId) {
                return activity != null ? activity.onCreatePanelView(featureId) : null;
            }

            @Override
            public boolean onCreatePanelMenu(int featureId, Menu menu) {
                return activity != null && activity.onCreatePanelMenu(featureId, menu);
            }

            @Override
            public boolean onPreparePanel(int featureId, View view, Menu menu) {
                return activity != null && activity.onPreparePanel(featureId, view, menu);
            }

            @Override
            public boolean onMenuOpened(int featureId, Menu menu) {
                return activity != null && activity.onMenuOpened(featureId, menu);
            }

            @Override
            public boolean onMenuItemSelected(int featureId, MenuItem item) {
                return activity != null && activity.onMenuItemSelected(featureId, item);
            }

            @Override
            public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
                if (activity != null) {
                    activity.onWindowAttributesChanged(attrs);
                }
            }

            @Override
            public void onContentChanged() {
                if (activity != null) {
                    activity.onContentChanged();
                }
            }

            @Override
            public void onPanelClosed(int featureId, Menu menu) {
                if (activity != null) {
                    activity.onPanelClosed(featureId, menu);
                }
            }

            @Override
            public boolean onSearchRequested() {
                return activity != null && activity.onSearchRequested();
            }

            @Override
            public boolean onSearchRequested(SearchEvent searchEvent) {
                // The SearchEvent overload exists only from API 23; on earlier levels it reports
                // the event as unhandled.
                return Build.VERSION.SDK_INT >= 23 && activity != null && activity.onSearchRequested(searchEvent);
            }

            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
                return activity != null ? activity.onWindowStartingActionMode(callback) : null;
            }

            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
                ActionMode actionMode = null;
                if (Build.VERSION.SDK_INT >= 23 && activity != null) {
                    actionMode = activity.onWindowStartingActionMode(callback, type);
                }
                return actionMode;
            }

            @Override
            public void onActionModeStarted(ActionMode mode) {
                if (activity != null) {
                    activity.onActionModeStarted(mode);
                }
            }

            @Override
            public void onActionModeFinished(ActionMode mode) {
                if (activity != null) {
                    activity.onActionModeFinished(mode);
                }
            }

            @Override
            public void onAttachedToWindow() {
                if (activity != null) {
                    activity.onAttachedToWindow();
                }
            }

            @Override
            public void onDetachedFromWindow() {
                if (activity != null) {
                    activity.onDetachedFromWindow();
                }
            }
        };
        // Until dismiss() runs, the activity receives window events only through the forwarding
        // methods above.
        getWindow().setCallback(windowCallback);
    }

    /**
     * Subclass hook for window focus changes; it is called only while this dialog's window
     * callback is installed.
     */
    protected void onWindowFocusChanged2(boolean hasFocus) {

    }

    private void unhookWindowCallback() {
        // Restores the activity only if this dialog's callback is still current, so a callback set
        // by other code after show() is left in place.
        if (interceptKeys && windowCallback == getWindow().getCallback()) {
            getWindow().setCallback(activity);
        }
    }
}
