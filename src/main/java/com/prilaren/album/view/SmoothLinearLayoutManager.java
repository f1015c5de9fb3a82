/*
 * Adds a constructor taking an orientation, applied after the parent SmartLinearLayoutManager is
 * built from the context.
 */
package com.prilaren.album.view;

import android.content.Context;

import com.calvinia.muscle.editor.view.SmartLinearLayoutManager;

public class SmoothLinearLayoutManager extends SmartLinearLayoutManager {

    public SmoothLinearLayoutManager(Context context, int orientation) {
        super(context);
        setOrientation(orientation);
    }
}
