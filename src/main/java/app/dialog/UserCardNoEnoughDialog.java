/*
 * Shows a non-cancelable notice with a close button and an unlock button. Each button dismisses
 * the dialog first and then runs its optional Runnable. A caller can therefore open another screen
 * or dialog from the action after this one has already been dismissed.
 */
package app.dialog;

import android.app.Activity;

import com.weltetec.moledetect.R;
import com.calvinia.muscle.editor.dialog.BaseDialog;

public class UserCardNoEnoughDialog extends BaseDialog {

    /**
     * Either action may stay null; the matching button then only dismisses.
     */
    private Runnable closeAction;
    private Runnable unlockProAction;

    public UserCardNoEnoughDialog(Activity context) {
        super(context);
    }

    /**
     * dismiss() is called before the action runs, so anything the action shows comes after this
     * dialog is closed.
     */
    private void onUnlockProClick() {
        dismiss();
        if (unlockProAction != null) {
            unlockProAction.run();
        }
    }

    private void bindClickListeners() {
        findView(R.id.tv_close).setOnClickListener(v -> onCloseClick());
        findView(com.calvinia.muscle.editor.cn.R.id.tv_unlock_pro).setOnClickListener(v -> onUnlockProClick());
    }

    private void onCloseClick() {
        dismiss();
        if (closeAction != null) {
            closeAction.run();
        }
    }

    @Override
    protected int getLayoutId() {
        return com.calvinia.muscle.editor.cn.R.layout.dialog_aimuscle_common_user_card_no_enough;
    }

    public UserCardNoEnoughDialog setCloseAction(Runnable closeAction) {
        this.closeAction = closeAction;
        return this;
    }

    public UserCardNoEnoughDialog setUnlockProAction(Runnable unlockProAction) {
        this.unlockProAction = unlockProAction;
        return this;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // Non-cancelable, so the two bound buttons are this class's ways to close it.
        setCancelable(false);
        bindClickListeners();
    }
}
