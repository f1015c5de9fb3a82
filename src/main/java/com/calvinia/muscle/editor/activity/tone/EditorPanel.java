/*
 * Base for screen sections that reuse views already in the activity layout instead of inflating
 * their own, holding the player and offering onEnter and onExit hooks.
 */
package com.calvinia.muscle.editor.activity.tone;

import android.view.View;

import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.video.player.VideoPlayer;

public class EditorPanel {
    protected EditActivity activity;
    protected VideoPlayer editor;
    public EditorPanel(EditActivity act) {
        activity = act;
    }
    public boolean isActivityUnavailable() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Returns null if the id is absent; a wrong target type fails with ClassCastException at the
     * caller's assignment.
     */
    public <T extends View> T findView(int id) {
        return activity.findViewById(id);
    }

    public void setEditor(VideoPlayer videoEditor) {
        editor = videoEditor;
    }

    public void onEnter() { }
    public void onExit() { }
}
