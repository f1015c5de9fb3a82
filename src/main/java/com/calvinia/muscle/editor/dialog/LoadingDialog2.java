/*
 * Loading overlay on BaseDialog that does not intercept keys, so back presses go to the activity.
 * With delayShow on, the spinner and cancel button start hidden and appear after 500 ms, and only
 * if the dialog is still showing, so a load that finishes sooner never shows the spinner. The
 * cancel button cancels the dialog and is visible only when showCancel is set.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltetec.moledetect.R;
import com.prilaren.album.util.ThreadHelper;

public class LoadingDialog2 extends BaseDialog {

    private TextView cancelButton;
    private ProgressBar progressBar;
    private boolean delayShow = true;
    private boolean showCancel = false;

    public LoadingDialog2(Activity activity) {
        super(activity, false);
    }

    /**
     * Runs from onViewCreated(), once per instance, after inflation.
     */
    private void initViews() {
        cancelButton = findView(R.id.tv_cancel);
        cancelButton.setOnClickListener(v -> cancel());
        progressBar = findView(com.calvinia.muscle.editor.cn.R.id.view_loading);
    }

    private void setLoadingVisible(boolean visible) {
        // The views are null before inflation, so this is a no-op then.
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        cancelButton.setVisibility((visible && showCancel) ? View.VISIBLE : View.INVISIBLE);
    }

    private void onLoadingShown() {

    }

    private void onLoadingHidden() {

    }

    @Override
    protected int getLayoutId() {
        return com.calvinia.muscle.editor.cn.R.layout.dialog_loading;
    }

    @Override
    public void dismiss() {
        // Runs even when the dialog is not showing, because BaseDialog.dismiss() makes its own
        // showing check afterwards.
        onLoadingHidden();
        super.dismiss();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        initViews();
    }

    @Override
    protected void onShow() {
        super.onShow();
        if (delayShow) {
            setLoadingVisible(false);
            // The delayed task checks isShowing(), so a dismiss within 500 ms leaves the spinner
            // hidden.
            ThreadHelper.runOnUIThread(() -> {
                if (isShowing()) {
                    setLoadingVisible(true);
                    onLoadingShown();
                }
            }, 500);
        } else {
            setLoadingVisible(true);
            onLoadingShown();
        }
    }
}
