/*
 * BaseDialog whose layout resource is supplied at runtime through setLayoutId().
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Activity;

public class LayoutDialog extends BaseDialog {

    /**
     * Must be set before the first show(); the layout is inflated once, so later changes do not
     * affect an already inflated dialog.
     */
    private int layoutId = -1;

    public LayoutDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return layoutId;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }
}
