/*
 * Presents a subscription offer with close, continue, subscribe and restore buttons, each wired to
 * an optional Runnable. When the view is created, bindViews caches the views and then
 * bindPriceAndActions attaches the clicks and fills in the prices. The yearly price and its
 * discount against twelve monthly payments are shown only when both prices exist and are above
 * zero. The subscribe and restore labels are underlined. Those two buttons leave the dialog open,
 * while close and continue dismiss it.
 */
package app.dialog;

import android.app.Activity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinia.muscle.editor.bean.PriceInfo;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.BaseDialog;
import com.calvinia.muscle.editor.manager.ConfigManager;

public class SaveBillingDialog extends BaseDialog {

    private ImageView closeView;
    private TextView continueView;
    private TextView priceView;
    private TextView discountView;
    private TextView subscribeView;
    private TextView restoreView;
    /**
     * Each action is optional; a null action only skips its callback, and the dismiss behavior
     * stays the same.
     */
    private Runnable closeAction;
    private Runnable continueAction;
    private Runnable subscribeAction;
    private Runnable restoreAction;

    public SaveBillingDialog(Activity context) {
        super(context);
    }

    /**
     * Must run before bindPriceAndActions, which dereferences all six view fields.
     */
    private void bindViews() {
        closeView = (ImageView) findView(R.id.iv_close);
        continueView = (TextView) findView(R.id.tv_continue);
        priceView = (TextView) findView(R.id.tv_price);
        discountView = (TextView) findView(R.id.tv_discount);
        subscribeView = (TextView) findView(R.id.tvSubscribe);
        restoreView = (TextView) findView(R.id.tvBtnRestore);
    }

    private void bindPriceAndActions() {
        // Close runs its action before dismiss().
        closeView.setOnClickListener(v -> {
            if (closeAction != null) {
                closeAction.run();
            }
            dismiss();
        });

        // Continue works the other way round: it dismisses first and runs the action after.
        continueView.setOnClickListener(v -> {
            dismiss();
            if (continueAction != null) {
                continueAction.run();
            }
        });

        PriceInfo priceInfo = ConfigManager.getPriceInfo();
        // 确保月订阅和年订阅价格都存在且大于0
        if (priceInfo != null
                && priceInfo.monthlyPrice != null
                && priceInfo.monthlyPrice.getIntPrice() > 0
                && priceInfo.yearlyPrice != null
                && priceInfo.yearlyPrice.getIntPrice() > 0) {
            // 填上年订阅价格
            String yearPrice = String.format(getContext().getString(R.string.price_cn), priceInfo.yearlyPrice.getIntPrice() + "");
            // The yearly amount is the integer price, inserted as text into the price format
            // string.
            priceView.setText(yearPrice);
            // 算折扣
            float year = priceInfo.yearlyPrice.getIntPrice();
            // Compares the yearly price with twelve monthly payments. With monthly 10 and yearly
            // 90, all is 120 and percent is 1 - 90/120 = 0.25, so the discount is 25.
            float all = priceInfo.monthlyPrice.getIntPrice() * 12f;
            float percent = 1f - year / all;
            // Rounds up, so monthly 10 and yearly 100 give 16.67, which is shown as 17%.
            int discount = (int) Math.ceil(percent * 100f);
            String discountStr = String.format(getContext().getString(R.string.aiendpage_paypop_discount), (discount + "%"));
            discountView.setText(discountStr);
        }

        // 价格以外的按钮设置
        SpannableString content = new SpannableString(getContext().getString(R.string.subscribe_explain));
        // Underlines the whole string, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        subscribeView.setText(content);

        content = new SpannableString(getContext().getString(R.string.restore));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        restoreView.setText(content);

        // Subscribe and restore do not call dismiss(), so the dialog stays open after them.
        subscribeView.setOnClickListener(v -> {
            if (subscribeAction != null) {
                subscribeAction.run();
            }
        });
        restoreView.setOnClickListener(v -> {
            if (restoreAction != null) {
                restoreAction.run();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_aimuscle_save_billing;
    }

    public SaveBillingDialog setCloseAction(Runnable closeAction) {
        this.closeAction = closeAction;
        return this;
    }

    public SaveBillingDialog setContinueAction(Runnable okAction) {
        this.continueAction = okAction;
        return this;
    }

    public SaveBillingDialog setRestoreAction(Runnable restoreAction) {
        this.restoreAction = restoreAction;
        return this;
    }

    public SaveBillingDialog setSubscribeAction(Runnable subscribeAction) {
        this.subscribeAction = subscribeAction;
        return this;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        bindViews();
        // Views are bound before prices and clicks, since the second step uses the cached view
        // fields.
        bindPriceAndActions();
    }
}
