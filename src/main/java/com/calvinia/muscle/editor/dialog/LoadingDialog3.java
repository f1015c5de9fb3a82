/*
 * A loading indicator whose frame animation can be revealed only after a 500 ms delay, so short
 * loads finish without it flashing. onViewCreated binds the views. onShow either hides them and
 * schedules the reveal, or shows them and starts the animation at once. dismiss stops the
 * animation before closing, and the cancel text, shown only when showCancel is true, cancels the
 * dialog.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltetec.moledetect.R;
import com.calvinia.muscle.editor.util.ThreadUtils;

public class LoadingDialog3 extends BaseDialog {
    private ImageView loadingView;
    private TextView cancelView;
    private boolean animate = true;
    private boolean showCancel = false;

    public LoadingDialog3(Activity activity) {
        super(activity, false);
    }

    private void startAnimation() {
        if (loadingView == null) {
            return;
        }
        // Only an AnimationDrawable can be started; any other drawable is left as it is.
        if (loadingView.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable frameAnimation = (AnimationDrawable) loadingView.getDrawable();
            // A running animation is left alone, so repeated calls don't restart it.
            if (!frameAnimation.isRunning()) {
                frameAnimation.stop();
                frameAnimation.start();
            }
        }
    }

    private void stopAnimation() {
        if (loadingView == null) {
            return;
        }
        if (loadingView.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable frameAnimation = (AnimationDrawable) loadingView.getDrawable();
            frameAnimation.stop();
        }
    }

    private void bindViews() {
        cancelView = findView(R.id.tv_cancel);
        cancelView.setOnClickListener(v -> cancel());
        loadingView = findView(com.calvinia.muscle.editor.cn.R.id.view_loading);
    }

    private void setLoadingVisible(boolean visible) {
        // Views are bound in onViewCreated; before that this does nothing.
        if (loadingView == null) {
            return;
        }
        if (visible) {
            loadingView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the cancel text's layout space.
            cancelView.setVisibility(showCancel ? View.VISIBLE : View.INVISIBLE);
        } else {
            loadingView.setVisibility(View.INVISIBLE);
            cancelView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void dismiss() {
        // Stopping first keeps the frame animation from running after the window closes.
        stopAnimation();
        super.dismiss();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        bindViews();
    }

    @Override
    protected void onShow() {
        super.onShow();
        if (animate) {
            // Reveal the loading animation only if still shown after a short delay
            setLoadingVisible(false);
            ThreadUtils.runDelayed(() -> {
                // The dialog may have been dismissed during the 500 ms wait; in that case nothing
                // is revealed.
                if (isShowing()) {
                    setLoadingVisible(true);
                    startAnimation();
                }
            }, 500L);
        } else {
            // With the delay off, the spinner appears and starts in the same pass as the show.
            setLoadingVisible(true);
            startAnimation();
        }
    }

    @Override
    protected int getLayoutId() {
        return com.calvinia.muscle.editor.cn.R.layout.dialog_loading_anim;
    }
}
