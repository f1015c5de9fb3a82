/*
 * Shows a fixed network-error message whose single button, like the back press, only dismisses it.
 * No result is reported to the caller.
 */
package app.dialog;

import android.app.Activity;

import com.weltetec.moledetect.R;
import com.calvinia.muscle.editor.dialog.BaseDialog;

public class NetworkErrorDialog extends BaseDialog {

    public NetworkErrorDialog(Activity context) {
        super(context);
    }

    private void bindYesClick() {
        findView(R.id.tv_yes).setOnClickListener(v -> dismiss());
    }

    @Override
    protected void onBackPressed() {
        // Back closes the dialog directly, with no callback.
        dismiss();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        bindYesClick();
    }

    @Override
    protected void onShow() {
        super.onShow();
    }

    @Override
    protected int getLayoutId() {
        return com.calvinia.muscle.editor.cn.R.layout.dialog_network_error;
    }
}
