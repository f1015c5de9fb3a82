/*
 * Holds the edit activity plus the preview controller and renderer bound to a panel, with empty
 * attach and detach hooks for subclasses.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.app.Activity;

import com.calvinia.muscle.editor.render.preview.ImagePreviewController;
import com.calvinia.muscle.editor.render.preview.MuscleImageRenderer;

/**
 * 图片编辑面板基类
 */
public class PanelHost {
    protected ImagePreviewController engine;
    protected MuscleImageRenderer renderer;
    protected ImageEditActivity activity;

    public PanelHost(ImageEditActivity activity) {
        this.activity = activity;
    }

    public void onAttach() {

    }

    public void onDetach() {
    }

    /**
     * True when no activity is set, or it is finishing or already destroyed.
     */
    public boolean isActivityGone() {
        Activity activity = this.activity;
        return activity == null || activity.isFinishing() || this.activity.isDestroyed();
    }

    public void bindEngine(ImagePreviewController engine) {
        this.engine = engine;
        // The cast expects the controller's renderer to be a MuscleImageRenderer; any other type
        // throws ClassCastException here.
        this.renderer = (MuscleImageRenderer) engine.getRenderer();
    }
}
