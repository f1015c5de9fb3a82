/*
 * Base class for the image editor's tool panels. Each panel's view is inflated lazily into the
 * activity's root ConstraintLayout and slides in or out from below. Showing a panel shrinks the
 * preview by the panel's measured height; hiding it restores the activity's full preview height.
 * Each resize runs as a chain: the transformer animation, then renderer and layout updates on the
 * render thread, then a container resize, then the caller's callback. setPreviewController must be
 * called before the first show or hide reaches the resize step, because resizePreview dereferences
 * previewController and muscleRenderer without null checks. Most other members are empty hooks or
 * defaults for subclasses to override.
 */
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
import com.calvinia.muscle.editor.render.preview.ImagePreviewController;
import com.calvinia.muscle.editor.render.preview.MuscleImageRenderer;
import com.calvinia.muscle.editor.util.AnimationHelper;
import com.calvinia.muscle.editor.util.ImageTransformer;
import com.calvinia.muscle.editor.util.ScreenUtils;

import common.util.callback.Callback;

@SuppressWarnings("all")
public abstract class BaseImagePanel {

    protected ImageEditActivity activity;

    // view binding
    protected ViewBinding binding;

    protected View panelView;

    /**
     * True from the start of a show until its resize chain completes. While it is set, every
     * setVisible call returns at once, including a hide.
     */
    protected boolean showing;

    protected ImagePreviewController previewController;

    protected MuscleImageRenderer muscleRenderer;

    /**
     * Holds at most one running resize animation. Starting a new resize cancels the previous one.
     */
    protected ValueAnimator animator;

    public BaseImagePanel(ImageEditActivity activity) {
        this.activity = activity;
    }

    public abstract int getEditType();

    // the view is created in initView(), onViewCreated() follows
    protected abstract ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent);

    protected void onHideStart() {
        activity.refreshPreview(false);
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

    /**
     * Each asynchronous callback below checks this first and stops the chain when the activity is
     * null, finishing or destroyed.
     */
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

    public void setPreviewController(ImagePreviewController previewController) {
        this.previewController = previewController;
        // The cast requires the controller's renderer to be a MuscleImageRenderer; any other
        // renderer throws ClassCastException here.
        muscleRenderer = (MuscleImageRenderer) previewController.getRenderer();
    }

    public boolean isVisible() {
        // Returns false before the view exists, and for both GONE and INVISIBLE.
        return panelView != null && panelView.getVisibility() == View.VISIBLE;
    }

    public boolean isHidden() {
        return isActivityInvalid() || !isVisible();
    }

    public boolean isViewCreated() {
        return panelView != null;
    }

    /**
     * By default only the panel's bottom is pinned to the parent's bottom. Subclasses can override
     * this to add other constraints before the view is added.
     */
    protected void addPanelView(ConstraintLayout layout, ConstraintLayout.LayoutParams layoutParams) {
        // 0 is the parent id
        layoutParams.bottomToBottom = 0;
        layout.addView(panelView, layoutParams);
    }

    public void setVisible(boolean show) {
        setVisible(show, true);
    }

    /**
     * On show, the view is created first. A hide before any show finds panelView null and does
     * nothing.
     */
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
            // Touch interception stays on until the resize chain's callback turns it off.
            activity.setIntercept(true);
            panelView.setVisibility(View.VISIBLE);
            onEnter();
            onShowStart();
            // Runs only after the view has been laid out, so the panel's real height is known.
            fitPreviewToPanel(success -> {
                showing = false;
                activity.setIntercept(false);
                onShowEnd();
                onShowFinished();
            });
        } else {
            // Hiding skips the showing flag, so the hide steps run synchronously and only the
            // preview restore is asynchronous.
            playHideAnimation();
            activity.setIntercept(true);
            panelView.setVisibility(View.GONE);
            onHideStart();
            onHidden();
            onExit();
            activity.onPanelClosed();
            restorePreview(success -> activity.setIntercept(false));
        }
    }

    /**
     * Does nothing after the first call. The cast on the layout params relies on createBinding
     * producing a root with ConstraintLayout.LayoutParams, as inflating against this layout gives.
     * Making the root clickable makes it consume taps so they do not reach views beneath the
     * panel.
     */
    private void initView() {
        if (panelView != null) {
            return;
        }
        ConstraintLayout layout = activity.getRootLayout();
        binding = createBinding(LayoutInflater.from(activity), layout);
        panelView = binding.getRoot();
        panelView.setClickable(true);
        addPanelView(layout, (ConstraintLayout.LayoutParams) panelView.getLayoutParams());
        onViewCreated();
    }

    /**
     * Resizes the preview first and the container second. The callback fires right after the
     * container resize starts, since that resize gets a null callback, so it need not wait for the
     * container.
     */
    private void restorePreview(Callback<Boolean> callback) {
        final int height = activity.getPreviewHeight();
        resizePreview(height, success -> {
            resizePreviewArea(height, null);
            callback.onCallback(true);
        });
    }

    /**
     * Example: a preview height of 1600 px and a panel of 400 px give a target of 1200 px for both
     * the preview and its container.
     */
    private void fitPreviewToPanel(Callback<Boolean> callback) {
        panelView.post(() -> {
            if (isActivityInvalid()) {
                return;
            }
            int tColorSamplePreviewHeight = panelView.getHeight();
            int height = activity.getPreviewHeight() - tColorSamplePreviewHeight;
            resizePreview(height, success -> resizePreviewArea(height, callback));
        });
    }

    /**
     * If the height already matches, the callback fires synchronously. Example: going from 1600 to
     * 1200 sets startShrink, so the surface keeps its old size until the animation ends; going
     * from 1200 to 1600 enlarges it first.
     */
    private void resizePreview(final int height, final Callback<Boolean> callback) {
        if (previewController.getViewHeight() == height) {
            if (callback != null) {
                callback.onCallback(true);
            }
            return;
        }
        final ImageTransformer transformer = activity.getTransformer();
        Size size = previewController.getViewSize();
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
            // Mapped points are pushed to the renderer even when the animation did not succeed. On
            // failure the chain stops here and the callback never fires.
            muscleRenderer.createFrontAdapter().setPoints(transformer.getMappedPoints());
            if (!success) {
                return;
            }
            if (startShrink) {
                previewController.setPreviewSize(new Size(size.getWidth(), height));
            }
            animator = null;
            // The viewport is read on the render thread and the transformer layout is updated from
            // it. The preview is then refreshed, and the callback is returned to the UI thread.
            previewController.postToRenderThread(() -> {
                if (isActivityInvalid()) {
                    return;
                }
                int[] lensRect = muscleRenderer.createFrontAdapter().getViewport();
                transformer.setLayout(lensRect[0], lensRect[1], lensRect[2], lensRect[3], true);
                activity.refreshPreview(false);
                activity.runOnUiThread(() -> {
                    if (isActivityInvalid()) {
                        return;
                    }
                    if (callback != null) {
                        callback.onCallback(true);
                    }
                });
            });
        });
    }

    private void resizePreviewArea(final int height, final Callback<Boolean> callback) {
        // The callback is invoked only if the activity is still valid when the container resize
        // finishes.
        activity.resizeContainer(height, () -> {
            if (isActivityInvalid()) {
                return;
            }
            if (callback != null) {
                callback.onCallback(true);
            }
        });
    }

    private void playHideAnimation() {
        // Slides the panel from its rest position to 150 dp below it, while visibility is set to
        // GONE at the same moment.
        AnimationHelper.animateTranslationY(panelView, 0, ScreenUtils.dp2px(150f));
    }

    private void playShowAnimation() {
        AnimationHelper.animateTranslationY(panelView, ScreenUtils.dp2px(150f), 0);
    }

    /**
     * The hooks from here to the end of the class are empty or return fixed defaults. Subclasses
     * override only the ones they react to.
     */
    public void onTouch(MotionEvent event) {}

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

    protected void onEnter() {}

    protected void onExit() {}

    protected void onShowFinished() {}

    protected void onShowEnd() {}

    protected void onHidden() {}

    public boolean isPro() {
        return true;
    }

    public boolean isEdited() {
        return false;
    }

    public boolean isPrepared() {
        // Counts as prepared as soon as its view exists, even if the view has never been shown.
        return isViewCreated();
    }

    public boolean hasStepButtons() {
        return true;
    }

    public boolean canTransform() {
        return true;
    }

    public void undo() {}

    public void redo() {}

    /**
     * Goes through onCancel, which by default hides the panel with the full hide sequence.
     */
    public void onBack() {
        onCancel();
    }

    public void onGestureStart() {}

    public void onGestureEnd() {}

    public void onDragStart() {}

    public void onSpringBackStart() {}

    public void onSpringBack() {}

    public void onSpringBackFinish() {}

    public void onPurchased(String skuId) {}

    public void onBillingShown() {}

    public void onVipChanged() {}

    public void release() {}

    public String getString(@StringRes int resId) {
        AppCompatActivity tDialogActivity = activity;
        // Returns an empty string instead of throwing when the activity reference is null.
        return tDialogActivity != null ? tDialogActivity.getResources().getString(resId) : "";
    }

    protected void requestRender() {
        // Skipped until setPreviewController has been called.
        if (previewController != null) {
            previewController.requestRedraw();
        }
    }
}
