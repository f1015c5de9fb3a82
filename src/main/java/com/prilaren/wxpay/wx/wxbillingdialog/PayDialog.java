/*
 * Configurable result dialog. Chained setters store the icon, texts, button mode and agreement
 * visibility in fields. onCreate binds views and click handlers, and onStart copies the stored
 * values into the views each time the dialog starts. showTwoButtons chooses between a single done
 * button and a close/yes pair. Each button acts only when RateLimiter.isIntervalElapsed(200)
 * returns true, then dismisses and reports to PayDialogListener. The yes button also needs a
 * ticked agreement whenever the agreement row is shown.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.res.LayoutIds;
import app.res.ViewIds;
import app.util.RateLimiter;

public class PayDialog extends BaseDialog {


    private TextView closeButton;
    private TextView doneButton;
    private TextView yesButton;
    private PayDialogListener listener;


    private ImageView iconView;
    private TextView titleView;
    private TextView tipView;
    /**
     * Only yesIconRes starts at -1, its marker for no icon; iconRes starts at 0.
     */
    private int iconRes, yesIconRes = -1;
    private String titleText;
    private String tipText;
    private String doneText;
    private String closeText;
    private String yesText;
    private boolean showTwoButtons;
    private LinearLayout twoButtonsLayout;
    private boolean showAgreement;

    public PayDialog(Activity context) {
        super(context, LayoutIds.dialog_pay, (int) (context.getResources().getDisplayMetrics().widthPixels -
                context.getResources().getDisplayMetrics().density * 60),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false,
                true);

    }

    /**
     * Needs the views found in onCreate, so it is called from onStart, after creation.
     */
    private void updateViews() {

        if (showTwoButtons) {
            doneButton.setVisibility(View.GONE);
            twoButtonsLayout.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.VISIBLE);
            twoButtonsLayout.setVisibility(View.GONE);
        }


        iconView.setImageResource(iconRes);
        titleView.setText(titleText);
        tipView.setText(tipText);


        doneButton.setText(doneText);
        closeButton.setText(closeText);
        yesButton.setText(yesText);

        // The drawable goes on the left of the yes text, at its intrinsic size.
        if(yesIconRes!=-1){
            Drawable drawable = ResourcesCompat.getDrawable(getContext().getResources(), yesIconRes, null);
            yesButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }


    }

    public PayDialog setListener(PayDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public PayDialog setCloseText(String closeText) {
        this.closeText = closeText;
        return this;
    }

    public PayDialog setDoneText(String doneText) {
        this.doneText = doneText;
        return this;
    }

    /**
     * Read in onCreate, so it must be set before the dialog is first shown.
     */
    public PayDialog setShowAgreement(boolean showAgreement) {
        this.showAgreement = showAgreement;
        return this;
    }

    public PayDialog setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public PayDialog setTipText(String tipText) {
        this.tipText = tipText;
        return this;
    }

    public PayDialog setTitle(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public PayDialog setShowTwoButtons(boolean showTwoButtons) {
        this.showTwoButtons = showTwoButtons;
        return this;
    }



    public PayDialog setYesIconRes(int yesIconRes) {
        this.yesIconRes = yesIconRes;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iconView = findViewById(ViewIds.iv_icon);
        titleView = findViewById(ViewIds.tv_title);
        tipView = findViewById(ViewIds.tv_tip);
        doneButton = findViewById(ViewIds.tv_done);
        closeButton = findViewById(ViewIds.tv_close);
        yesButton = findViewById(ViewIds.tv_yes);
        twoButtonsLayout = findViewById(ViewIds.ll_two_btns);
        AgreementView tips = findViewById(ViewIds.rlTips);
        // The hidden agreement has GONE visibility, which makes shakeIfUnchecked return true
        // without shaking.
        if (!showAgreement) {
            tips.setVisibility(View.GONE);
        }


        closeButton.setOnClickListener(v -> {
            if (RateLimiter.isIntervalElapsed(200)) {
                dismiss();
                if (listener != null) {
                    listener.onCloseClick();
                }
            }
        });

        findViewById(ViewIds.fl_yes).setOnClickListener(v -> {
            if (RateLimiter.isIntervalElapsed(200)) {
                // Proceeds when the agreement is ticked or hidden. A visible, unticked agreement
                // shakes and keeps the dialog open.
                if (tips.shakeIfUnchecked() || !showAgreement) {
                    dismiss();
                    if (listener != null) {
                        listener.onYesClick();
                    }
                }
            }
        });
        doneButton.setOnClickListener(v -> {
            if (RateLimiter.isIntervalElapsed(200)) {
                dismiss();
                if (listener != null) {
                    listener.onDoneClick();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Values passed to the setters before show() reach the views here.
        updateViews();
    }


    public PayDialog setYesText(String yesText) {
        this.yesText=yesText;
        return this;
    }


    /**
     * All three callbacks are abstract, so every caller implements each one even when only some
     * buttons are visible.
     */
    public static abstract class PayDialogListener {
        public abstract void onCloseClick();

        public abstract void onDoneClick();

        public abstract void onYesClick();

    }

}
