/*
 * Shows a fixed notice that is non-cancelable; its single OK button only dismisses it, with no
 * callback.
 */
package app.dialog;

import android.app.Activity;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.BaseDialog;

public class ProUserCardNoEnoughDialog extends BaseDialog {


    public ProUserCardNoEnoughDialog(Activity context) {
        super(context);
    }

    private void bindOkClick() {
        findView(R.id.tv_ok).setOnClickListener(v -> dismiss());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_aimuscle_pro_user_card_no_enough;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setCancelable(false);
        bindOkClick();
    }
}
