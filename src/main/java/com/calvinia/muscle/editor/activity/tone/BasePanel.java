/*
 * Base for bottom editing panels that inflate their layout lazily on first show and receive many
 * editor and playback callbacks, all empty by default so subclasses override only what they need.
 * togglePanel drives visibility: showing inflates if needed, sets VISIBLE, then runs onShow and
 * onPanelShown; hiding runs onBeforeHide, sets GONE, then runs onPanelHidden. bindEditor stores
 * the player and, when its effect layer is a BodyEffect, keeps that effect as layer for
 * subclasses.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.video.player.BodyEffect;
import com.calvinia.muscle.editor.video.player.VideoPlayer;

public abstract class BasePanel {
    protected EditActivity activity;
    protected VideoPlayer editor;
    protected View panelView;
    protected BodyEffect layer;
    /**
     * Default height is 125 dp, converted to pixels once when the panel object is built;
     * subclasses may overwrite it.
     */
    protected int panelHeight = ScreenUtils.dpToPx(125.0f);
    public BasePanel(EditActivity act) {
        activity = act;
    }

    /**
     * Runs at most once per instance: it returns early when the view already exists, and also when
     * getLayoutId gives 0, in which case panelView stays null and togglePanel shows nothing.
     */
    private void inflatePanel() {
        if (panelView != null || getLayoutId() == 0) {
            return;
        }
        panelView = LayoutInflater.from(activity).inflate(getLayoutId(), null);
        createPanelView();
        // 避免点击穿透
        panelView.setClickable(true);
        onInflated();
    }

    protected abstract void createPanelView();
    public boolean canShow() { return true; }
    protected abstract int getLayoutId();
    protected void onInflated() {}

    public boolean isBlocking() {
        return false;
    }
    public boolean canGoBack() {
        return false;
    }
    public void onTouch(MotionEvent event) {}
    public void onDone() {}
    public void onTime(long t) {}
    public void onStepApplied(EditStep next) {}
    public void onStepChanged(EditStep prev, EditStep now) {}
    public void onFrame(long timeUs, int count) {}
    public void onPlay() {}
    public void onPlayback(long currUs, long startUs, long baseUs, long totalUs) {}
    public void onTrimRange(long currUs, long startUs, long baseUs, long totalUs, long extraUs) {}
    public void onTitleChanged(String title) {}
    public void onResume() {}
    public void onPause() {}
    public void onEditChanged() {}
    public void onPlayStopped() {}
    public void onProgressChanged(int p) {}
    public void onTimeChanged(long t) {}
    public void onDestroy() {}
    public void onPrepared() {}
    public void onRefresh() {}
    public void onReset() {}
    protected void onBeforeHide() {}
    public void onTransformStart() {}
    public void onTransformChanged(int count) {}
    public void onSpringBack() {}
    public void onBillingOpened() {}
    // page-view report of the body (true) or face (false) sub-panels: analytics only
    protected void reportPageView(boolean body) {}

    protected void requestRender() {
        if (editor != null) {
            editor.refreshFrame();
        }
    }

    public void bindEditor(VideoPlayer videoEditor) {
        editor = videoEditor;
        // The layer is only assigned for a BodyEffect; otherwise, or when null is passed, layer
        // keeps its earlier value while editor is replaced.
        if (videoEditor != null && videoEditor.getEffectLayer() instanceof BodyEffect) {
            layer = (BodyEffect) videoEditor.getEffectLayer();
        }
    }

    public void togglePanel(boolean visible) {
        if (visible) {
            inflatePanel();
        }
        // Reached with null when the layout id is 0, or when hiding a panel that was never shown;
        // in both cases no hook runs.
        if (panelView == null) {
            return;
        }
        if (visible) {
            panelView.setVisibility(View.VISIBLE);
            onShow();
            onPanelShown();
        } else {
            // onBeforeHide runs while the view is still visible, so subclasses can read its state
            // before it goes GONE.
            onBeforeHide();
            panelView.setVisibility(View.GONE);
            onPanelHidden();
        }
    }

    public boolean isActivityUnavailable() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    protected void onPanelShown() {}
    protected void onPanelHidden() {}
    public void onRotate(int deg) {}

    protected void onShow() {}

    public int getPanelHeight() {
        return panelHeight;
    }
    public View getPanelView() {
        return panelView;
    }
    public String getString2(int resId) {
        return activity != null ? activity.getResources().getString(resId) : "";
    }
    public boolean hasPanelView() {
        return panelView != null;
    }
    public boolean isPanelVisible() {
        return panelView != null && panelView.getVisibility() == View.VISIBLE;
    }
    public boolean isHidden() {
        // True when the activity is null, finishing or destroyed, or the panel is not inflated or
        // not visible; delayed tasks use this to skip their work.
        return isActivityUnavailable() || !isPanelVisible();
    }
    /**
     * Needs a non-null activity, unlike the checked helpers above.
     */
    public void closeActivityPanel() {
        activity.backFromSubPanel();
    }
    public void hidePanel() {
        togglePanel(false);
    }
    public void onPanelHide() {
        togglePanel(false);
    }

}
