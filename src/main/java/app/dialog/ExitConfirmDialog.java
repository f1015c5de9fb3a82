/*
 * Shows a confirmation built on the shared two-button layout, with its title, body and both button
 * labels read from string resources once the base dialog reports that its view exists. Each button
 * tells an optional listener the choice, confirm or cancel, and then dismisses. The listener has
 * to be set before a button is tapped for the choice to reach it.
 */
package app.dialog;

import android.app.Activity;
import android.widget.TextView;

import com.weltetec.moledetect.R;
import com.calvinia.muscle.editor.dialog.BaseDialog;

public class ExitConfirmDialog extends BaseDialog {

    /**
     * Optional; while it is null, both buttons only dismiss the dialog.
     */
    private ExitConfirmListener listener;

    private void bindButtons() {
        // Marks the dialog non-cancelable before any text or click handler is attached.
        setCancelable(false);
        TextView tvTitle = (TextView) findView(R.id.tv_title);
        TextView tvContent = (TextView) findView(R.id.tv_content);
        TextView tvYes = (TextView) findView(R.id.tv_yes);
        TextView tvNo = (TextView) findView(R.id.tv_no);

        tvTitle.setText(getContext().getString(com.calvinia.muscle.editor.cn.R.string.exitpop_title));
        tvContent.setText(getContext().getString(com.calvinia.muscle.editor.cn.R.string.exitpop_body));
        tvYes.setText(getContext().getString(com.calvinia.muscle.editor.cn.R.string.exitpop_btn_try));
        tvNo.setText(getContext().getString(com.calvinia.muscle.editor.cn.R.string.exitpop_btn_cancel));

        // The listener runs before dismiss(), while the dialog is still on screen.
        tvYes.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm();
            }
            dismiss();
        });
        tvNo.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
        });
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // The views only exist after the base class creates them, so lookups and binding happen
        // here and not in the constructor.
        bindButtons();
    }

    @Override
    protected void onShow() {
        super.onShow();
    }

    public ExitConfirmDialog(Activity context) {
        super(context);
    }

    /**
     * Returns this for chaining; a second call replaces the first listener.
     */
    public ExitConfirmDialog setListener(ExitConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected int getLayoutId() {
        return com.calvinia.muscle.editor.cn.R.layout.dialog_common_2btn;
    }

    public interface ExitConfirmListener {
        void onConfirm();
        void onCancel();
    }
}
