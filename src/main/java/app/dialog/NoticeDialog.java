/*
 * Shows a one-button notice whose title, tip and button label come from chained setters. The views
 * are looked up once the view is created. The stored strings are copied into them on each show, so
 * any setter called before show() appears.
 */
package app.dialog;

import android.app.Activity;
import android.widget.TextView;

import com.weltetec.moledetect.R;
import com.calvinia.muscle.editor.dialog.BaseDialog;

public class NoticeDialog extends BaseDialog {

    /**
     * Unset fields keep their initial value, so setText never gets null from a field that was
     * never set.
     */
    private String titleText = "";
    private String tipText = "";
    private String okText = "";
    private TextView titleView;
    private TextView tipView;
    private TextView okView;

    private void bindViews() {
        titleView = (TextView) findView(R.id.tv_title);
        tipView = (TextView) findView(com.calvinia.muscle.editor.cn.R.id.tv_tip);
        okView = (TextView) findView(com.calvinia.muscle.editor.cn.R.id.tv_ok);
        // The OK button only dismisses; no result goes back to the caller.
        okView.setOnClickListener(v1 -> dismiss());
    }

    /**
     * Needs bindViews to have run first, or the view fields are still null.
     */
    private void fillTexts() {
        titleView.setText(titleText);
        tipView.setText(tipText);
        okView.setText(okText);
    }

    public NoticeDialog setTip(String tip) {
        this.tipText = tip;
        return this;
    }

    public NoticeDialog setTitle(String title) {
        this.titleText = title;
        return this;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setCancelable(false);
        bindViews();
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Texts are pushed on every show, so values set before a later show() are picked up.
        fillTexts();
    }

    public NoticeDialog setOkText(String okText) {
        this.okText = okText;
        return this;
    }

    public NoticeDialog(Activity context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return com.calvinia.muscle.editor.cn.R.layout.dialog_aimuscle_notice;
    }
}
