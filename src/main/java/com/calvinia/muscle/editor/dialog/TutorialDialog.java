/*
 * Overlay that plays a looping tutorial video with its title and text. Each show() calls
 * showContent(): if the video is already at its local path, it is set on the view and started
 * after 200 ms. Otherwise a download starts, and its success callback loads and starts the video
 * on the UI thread. loadToken and isShowing() checks make callbacks from a stale download or a
 * closed dialog do nothing. dismiss() drops the result listener, calls removeListener for the
 * tutorial's URL, stops playback on a background thread and then closes the overlay.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.bean.TutorialBean;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.manager.TutorialManager;
import com.calvinia.muscle.editor.utils.download.DownloadHelper;
import com.calvinia.muscle.editor.utils.download.DownloadState;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.VideoTextureView;

import java.io.File;

public class TutorialDialog extends BaseDialog {

    private ConstraintLayout rootLayout;
    private VideoTextureView videoView;
    private View placeholderView;
    private TextView titleView;
    private TextView tipView;
    private TextView doneView;
    private ImageView loadingView;

    private TutorialBean tutorial;
    private ResultListener listener;

    /**
     * Incremented on every download start; a callback acts only if its captured value still equals
     * this field, so only the latest download can start playback.
     */
    private int loadToken;

    public TutorialDialog(Activity activity) {
        super(activity);
    }

    /**
     * Returns true when a download was started and playback will begin from its callback, and
     * false when the file already exists.
     */
    private boolean prepareVideo() {
        String localPath = TutorialManager.getLocalPath(tutorial);
        File file = new File(localPath);
        if (!file.exists()) {
            int _loadToken = ++loadToken;
            TutorialManager.downloadTutorial(tutorial, (url, progress, totalSize, state) -> {
                // Progress and other states are ignored; only SUCCESS for the current token, while
                // the dialog is showing, moves on.
                if (isShowing() && _loadToken == loadToken && state == DownloadState.SUCCESS) {
                    ThreadUtils.runOnUiThread(() -> {
                        // Checked again on the UI thread because the dialog may have closed
                        // between the download callback and this task.
                        if (!isShowing() || tutorial == null) {
                            return;
                        }
                        hideLoading();
                        videoView.setVideoPath(TutorialManager.getLocalPath(tutorial));
                        videoView.start();
                    });
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Calls removeListener with this tutorial's download URL; it does nothing when no tutorial is
     * set.
     */
    private void playAudio() {
        if (tutorial == null) {
            return;
        }
        String url = TutorialManager.getDownloadUrl(tutorial);
        DownloadHelper.getInstance().removeListener(url);
    }

    private void showContent() {
        boolean preparing = prepareVideo();
        if (!preparing) {
            hideLoading();
            String localPath = TutorialManager.getLocalPath(tutorial);
            videoView.setVideoPath(localPath);
            // The start is delayed 200 ms and skipped if the dialog has closed by then.
            ThreadUtils.postToUiThreadDelayed(() -> {
                if (!isShowing()) {
                    return;
                }
                videoView.start();
            }, 200);
        }

        // tutorial is dereferenced unconditionally, so show() without setTutorial() throws here.
        titleView.setText(tutorial.getTitleByLanguage());
        tipView.setText(tutorial.getContentByLanguage());
    }

    /**
     * Playback is stopped off the UI thread, and nothing here waits for it to finish.
     */
    private void stopVideo() {
        if (videoView == null) {
            return;
        }
        ThreadUtils.runInBackground(() -> {
            if (videoView != null) {
                videoView.stopPlayback();
            }
        });
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        rootLayout = findView(R.id.fl_root);
        videoView = findView(R.id.view_video);
        titleView = findView(com.weltetec.moledetect.R.id.tv_title);
        tipView = findView(R.id.tv_tip);
        doneView = findView(R.id.tv_done);
        loadingView = findView(com.weltetec.moledetect.R.id.iv_loading);
        placeholderView = findView(R.id.view_placeholder);

        // video fills the screen width minus 20dp margins on each side, at a fixed aspect ratio
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(20) * 2;
        // Example: a screen 1080 px wide, where 20dp is 60 px, gives a width of 960 and a height
        // of 960 / 1.2790698 ≈ 750 after truncation.
        layoutParams.height = (int) (layoutParams.width / 1.2790698f);
        videoView.setLayoutParams(layoutParams);

        // Playback errors are reported as handled and otherwise ignored.
        videoView.setOnErrorListener((mp, what, extra) -> true);
        videoView.setAutoResize(false);
        // Once the video is prepared it loops, and the placeholder and loading views are removed.
        videoView.setOnPreparedListener(mp -> {
            onVideoPrepared();
            mp.setLooping(true);
            videoView.start();
            placeholderView.setVisibility(View.GONE);
            hideLoading();
        });
        videoView.setOnCompletionListener(mp -> onVideoPrepared());

        // Tapping the background closes the dialog without a result.
        rootLayout.setOnClickListener(v -> {
            dismiss();
        });
        // Result 0 is reported before dismiss(), which clears the listener.
        doneView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onResult(this, 0);
            }
            dismiss();
        });
    }

    private void onVideoPrepared() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_tutorials;
    }

    /**
     * Positive, so BaseDialog applies it as the root view's elevation.
     */
    @Override
    protected float getElevation() {
        return 2;
    }

    public TutorialDialog setListener(ResultListener listener) {
        this.listener = listener;
        return this;
    }

    public TutorialDialog setTutorial(TutorialBean tutorial) {
        this.tutorial = tutorial;
        return this;
    }

    @Override
    public void dismiss() {
        // Cleared first so no result can be delivered after dismissal.
        listener = null;
        playAudio();
        stopVideo();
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
        showContent();
    }

}
