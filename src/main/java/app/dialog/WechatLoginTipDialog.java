/*
 * Shows a login prompt on a different dialog base class that takes its layout, width and height in
 * the constructor. The optional title and tip are applied only once, in onCreate. Unset or empty
 * values leave the layout's own text in place. The close button and the login button both dismiss
 * first and then notify an optional listener.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prilaren.wxpay.wx.wxbillingdialog.BaseDialog;
import com.calvinia.muscle.editor.cn.R;

public class WechatLoginTipDialog extends BaseDialog {

    private String title;
    private String tip;
    private WechatLoginListener listener;

    public WechatLoginTipDialog(Context context) {
        // Width is the screen width minus 60 density-scaled units: 1080 px at density 3 gives 1080
        // - 180 = 900 px. The height wraps its content.
        super(context, R.layout.dialog_aimuscle_wechat_login_tip, (int)
                (context.getResources().getDisplayMetrics().widthPixels -
                        context.getResources().getDisplayMetrics().density * 60),
                ViewGroup.LayoutParams.WRAP_CONTENT, false, true);
    }

    public WechatLoginTipDialog setListener(WechatLoginListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Read only in onCreate, so it must be set before the dialog is created; later calls have no
     * effect on the shown text.
     */
    public WechatLoginTipDialog setTip(String tip) {
        this.tip = tip;
        return this;
    }

    public WechatLoginTipDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView btnClose = findViewById(com.weltetec.moledetect.R.id.btn_close);
        FrameLayout btnWxLogin = findViewById(R.id.btn_wxlogin);
        // TextUtils.isEmpty treats both null and "" as unset, keeping the layout's default title.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(com.weltetec.moledetect.R.id.tv_title)).setText(title);
        }
        if (!TextUtils.isEmpty(tip)) {
            ((TextView) findViewById(R.id.tv_tip)).setText(tip);
        }
        // Dismisses before calling the listener, so a callback that shows another dialog does so
        // after this one is closed.
        btnClose.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onClose();
            }
        });
        btnWxLogin.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onWechatLogin();
            }
        });
    }

    public interface WechatLoginListener {
        void onClose();
        void onWechatLogin();
    }
}
