/*
 * Shows a retry-or-cancel prompt on the shared two-button layout, with texts taken from string
 * resources. Both buttons and the back press go through two private handlers. Each handler
 * notifies an optional listener and then dismisses, so back behaves exactly like the cancel
 * button. Unlike the exit prompt, this dialog is not marked non-cancelable.
 */
package app.dialog;

import android.app.Activity;
import android.widget.TextView;

import com.weltetec.moledetect.R;
import com.calvinia.muscle.editor.dialog.BaseDialog;

public class FailProcessDialog extends BaseDialog {

    private FailProcessListener listener;

    /**
     * Notifies first and then dismisses; with no listener set it only closes.
     */
    private void onConfirmClick() {
        if (listener != null) {
            listener.onConfirm();
        }
        dismiss();
    }

    private void bindButtons() {
        TextView tvTitle = (TextView) findView(R.id.tv_title);
        TextView tvContent = (TextView) findView(R.id.tv_content);
        TextView tvYes = (TextView) findView(R.id.tv_yes);
        TextView tvNo = (TextView) findView(R.id.tv_no);

        tvTitle.setText(getContext().getString(com.calvinia.muscle.editor.cn.R.string.failprocess_title));
        tvContent.setText(getContext().getString(com.calvinia.muscle.editor.cn.R.string.failprocess_body));
        tvYes.setText(getContext().getString(com.calvinia.muscle.editor.cn.R.string.failprocess_btn_try));
        tvNo.setText(getContext().getString(com.calvinia.muscle.editor.cn.R.string.failprocess_btn_cancel));

        // Both clicks delegate to the named handlers so that onBackPressed can reuse the cancel
        // path.
        tvYes.setOnClickListener(v -> onConfirmClick());
        tvNo.setOnClickListener(v -> onCancelClick());
    }

    private void onCancelClick() {
        if (listener != null) {
            listener.onCancel();
        }
        dismiss();
    }

    /**
     * Back is not a silent close: the listener receives onCancel() just as if the cancel button
     * were tapped.
     */
    @Override
    protected void onBackPressed() {
        onCancelClick();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // Runs after the base class has inflated the layout, which findView needs.
        bindButtons();
    }

    @Override
    protected void onShow() {
        super.onShow();
    }

    public FailProcessDialog(Activity context) {
        super(context);
    }

    public FailProcessDialog setListener(FailProcessListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected int getLayoutId() {
        return com.calvinia.muscle.editor.cn.R.layout.dialog_common_2btn;
    }

    public interface FailProcessListener {
        void onConfirm();
        void onCancel();
    }
}
