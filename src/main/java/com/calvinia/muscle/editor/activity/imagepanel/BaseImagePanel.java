package com.calvinia.muscle.editor.activity.imagepanel;

import android.animation.ValueAnimator;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.render.preview.MuscleRenderer;
import com.calvinia.muscle.editor.render.preview.PreviewController;
import com.calvinia.muscle.editor.util.DensityUtil;
import com.calvinia.muscle.editor.util.PreviewTransformer;
import com.calvinia.muscle.editor.util.ViewAnimUtil;

@SuppressWarnings("all")
public abstract class BaseImagePanel {

    protected ImageEditActivity activity;

    // view binding
    protected ViewBinding binding;

    protected View panelView;

    protected boolean showing;

    protected PreviewController previewController;

    protected MuscleRenderer muscleRenderer;

    protected ValueAnimator animator;

    public BaseImagePanel(ImageEditActivity activity) {
        this.activity = activity;
    }

    public abstract int getPanelType();

    // the view is created in initView(), onViewCreated() follows
    protected abstract ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent);

    protected void onHideStart() {
        activity.resetPanelState();
    }

    public void initState() {}

    /** Called once, right after the panel view has been created and added. */
    protected void onViewCreated() {}

    public boolean onBackPressed() {
        return true;
    }

    public void onCloseRequested() {}

    public boolean interceptsTouch() {
        return false;
    }

    public boolean isActivityInvalid() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public void hide() {
        setVisible(false);
    }

    protected void onCancel() {
        setVisible(false);
    }

    protected void onConfirm() {
        setVisible(false);
    }

    public void setPreviewController(PreviewController previewController) {
        this.previewController = previewController;
        muscleRenderer = (MuscleRenderer) previewController.getRenderer();
    }

    public boolean isVisible() {
        return panelView != null && panelView.getVisibility() == View.VISIBLE;
    }

    public boolean isHidden() {
        return isActivityInvalid() || !isVisible();
    }

    public boolean isViewCreated() {
        return panelView != null;
    }

    protected void addPanelView(ConstraintLayout layout, ConstraintLayout.b layoutParams) {
        // 0 is the parent id
        layoutParams.k = 0;
        layout.addView(panelView, layoutParams);
    }

    public void setVisible(boolean show) {
        setVisible(show, true);
    }

    public void setVisible(boolean show, boolean immediately) {
        if (show) {
            initView();
        }
        if (panelView == null || showing) {
            return;
        }
        if (show) {
            showing = true;
            playShowAnimation();
            activity.setAnimating(true);
            panelView.setVisibility(View.VISIBLE);
            onShowStart();
            fitPreviewToPanel(success -> {
                showing = false;
                activity.setAnimating(false);
                onShowEnd();
                onShowFinished();
            });
        } else {
            playHideAnimation();
            activity.setAnimating(true);
            panelView.setVisibility(View.GONE);
            onHideStart();
            onHidden();
            activity.onPanelClosed();
            restorePreview(success -> activity.setAnimating(false));
        }
    }

    private void initView() {
        if (panelView != null) {
            return;
        }
        ConstraintLayout layout = activity.getRootLayout();
        binding = createBinding(LayoutInflater.from(activity), layout);
        panelView = binding.getRoot();
        panelView.setClickable(true);
        addPanelView(layout, (ConstraintLayout.b) panelView.getLayoutParams());
        onViewCreated();
    }

    private void restorePreview(e.g.p.a<Boolean> callback) {
        final int height = activity.getPreviewContainer().getHeight();
        resizePreview(height, success -> {
            resizePreviewArea(height, null);
            callback.a(true);
        });
    }

    private void fitPreviewToPanel(e.g.p.a<Boolean> callback) {
        panelView.post(() -> {
            if (isActivityInvalid()) {
                return;
            }
            int tColorSamplePreviewHeight = panelView.getHeight();
            int height = activity.getPreviewAreaHeight() - tColorSamplePreviewHeight;
            resizePreview(height, success -> resizePreviewArea(height, callback));
        });
    }

    private void resizePreview(final int height, final e.g.p.a<Boolean> callback) {
        if (previewController.getPreviewHeight() == height) {
            if (callback != null) {
                callback.a(true);
            }
            return;
        }
        final PreviewTransformer transformer = activity.getTransformer();
        Size size = previewController.getPreviewSize();
        // a growing preview is resized before the animation, a shrinking one after it
        final boolean startShrink = size.getHeight() > height;
        if (!startShrink) {
            previewController.setPreviewSize(new Size(size.getWidth(), height));
        }
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        animator = transformer.animateResize(size.getWidth(), height, success -> {
            if (isActivityInvalid()) {
                return;
            }
            muscleRenderer.getDisplay().setTransform(transformer.getTransform());
            if (!success) {
                return;
            }
            if (startShrink) {
                previewController.setPreviewSize(new Size(size.getWidth(), height));
            }
            animator = null;
            previewController.runOnRenderThread(() -> {
                if (isActivityInvalid()) {
                    return;
                }
                int[] lensRect = muscleRenderer.getDisplay().getViewport();
                transformer.setViewportRect(lensRect[0], lensRect[1], lensRect[2], lensRect[3], true);
                activity.refreshPreview(false);
                activity.runOnUiThread(() -> {
                    if (isActivityInvalid()) {
                        return;
                    }
                    if (callback != null) {
                        callback.a(true);
                    }
                });
            });
        });
    }

    private void resizePreviewArea(final int height, final e.g.p.a<Boolean> callback) {
        activity.resizePreviewArea(height, () -> {
            if (isActivityInvalid()) {
                return;
            }
            if (callback != null) {
                callback.a(true);
            }
        });
    }

    private void playHideAnimation() {
        ViewAnimUtil.animateTranslationY(panelView, 0, DensityUtil.dp2px(150f));
    }

    private void playShowAnimation() {
        ViewAnimUtil.animateTranslationY(panelView, DensityUtil.dp2px(150f), 0);
    }

    public void onTouchEvent(MotionEvent event) {}

    public boolean shouldResizePreview() {
        return true;
    }

    public void onModeChanged(int layer) {}

    public void onPause() {}

    public void onStepPushed(RoundStep step) {}

    public void onStepReverted(RoundStep curStep, RoundStep nextStep) {}

    public void onCompareStart() {}

    public void onFeatureSelected(String name) {}

    public void onSaveEnd() {}

    public void onEditStart() {}

    public void onCompareEnd() {}

    public void onRenderReady() {}

    public void onEditEnd() {}

    public void onResume() {}

    public void onSaveStart() {}

    public void onImageLoaded() {}

    public void onDestroy() {}

    public void onStart() {}

    public void onStop() {}

    public void onPreviewReset() {}

    protected void onShowStart(){}

    protected void onShowFinished() {}

    protected void onShowEnd() {}

    protected void onHidden() {}

    public String getString(@StringRes int resId) {
        AppCompatActivity tDialogActivity = activity;
        return tDialogActivity != null ? tDialogActivity.getResources().getString(resId) : "";
    }

    protected void requestRender() {
        if (previewController != null) {
            previewController.requestRender();
        }
    }
}
