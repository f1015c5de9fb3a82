/*
 * Asks the user to agree before network use, with one button to agree and one to decline. The
 * dialog is made non-cancelable, so these two buttons are its only exits in this class. Each
 * button reports to an optional listener before it dismisses.
 */
package app.dialog;

import android.app.Activity;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.BaseDialog;

public class NetAgreeDialog extends BaseDialog {

    private NetAgreeListener listener;

    /**
     * The listener is notified before dismiss(), so it still sees the dialog showing.
     */
    private void onConfirmClick() {
        if (listener != null) {
            listener.onConfirm();
        }
        dismiss();
    }

    private void onCancelClick() {
        if (listener != null) {
            listener.onCancel();
        }
        dismiss();
    }

    /**
     * onViewCreated also calls setCancelable(false), so the flag is set by both paths before the
     * clicks are bound.
     */
    private void bindClickListeners() {
        setCancelable(false);
        findView(R.id.tv_ok).setOnClickListener(v -> onConfirmClick());
        findView(com.weltetec.moledetect.R.id.tv_no).setOnClickListener(v -> onCancelClick());
    }

    public NetAgreeDialog(Activity context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_aimuscle_net_agree;
    }

    public NetAgreeDialog setListener(NetAgreeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setCancelable(false);
        bindClickListeners();
    }

    @Override
    protected void onShow() {
        super.onShow();
    }

    public interface NetAgreeListener {
        void onConfirm();
        void onCancel();
    }

}
