/*
 * A yes/no prompt with chained setters that the user can't dismiss by tapping outside. The setters
 * store the tip text and whether the "never show again" toggle appears. onCreate inflates the
 * layout and wires the clicks, and onStart applies the stored values each time the dialog is
 * shown. Either answer button fades the dialog out, then reports the answer and the toggle's
 * selected state to the listener.
 */
package com.calvinia.muscle.editor.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvinia.muscle.editor.cn.R;

public class DetectChangeDialog extends FadeDialog {
    /**
     * Optional; when null the buttons still dismiss, but nothing is reported.
     */
    private DetectChangeListener listener;
    private TextView tvTip, tvYes, tvNo, tvNeverPop;
    private boolean showNeverPop;
    private String tip;

    public DetectChangeDialog(Context context) {
        super(context);
    }

    private void bindViews() {
        tvTip = findViewById(R.id.tvTip);
        tvYes = findViewById(com.weltetec.moledetect.R.id.tv_yes);
        tvNo = findViewById(com.weltetec.moledetect.R.id.tv_no);
        tvNeverPop = findViewById(R.id.tv_never_pop);
        // The toggle's selected flag is read at click time, so it is reported even when the toggle
        // is hidden; it is false if never tapped.
        tvYes.setOnClickListener(v -> {
            dismissWithAnimation();
            if (listener != null) {
                listener.onResult(true, tvNeverPop.isSelected());
            }
        });
        tvNo.setOnClickListener(v -> {
            dismissWithAnimation();
            if (listener != null) {
                listener.onResult(false, tvNeverPop.isSelected());
            }
        });
        // The view's selected state serves as the checkbox value, and each tap flips it.
        tvNeverPop.setOnClickListener(v -> {
            tvNeverPop.setSelected(!tvNeverPop.isSelected());
        });
    }

    public DetectChangeDialog setListener(DetectChangeListener listener) {
        this.listener = listener;
        return this;
    }

    public DetectChangeDialog setShowNeverPop(boolean showNeverPop) {
        this.showNeverPop = showNeverPop;
        return this;
    }

    public DetectChangeDialog setTip(String tip) {
        this.tip = tip;
        return this;
    }

    /**
     * A null tip keeps the layout's default text. This runs on every onStart, so setters called
     * before show take effect.
     */
    private void initView() {
        if (tip != null) {
            tvTip.setText(tip);
        }
        tvNeverPop.setVisibility(showNeverPop ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_detect_change);
        bindViews();
        // Back presses and outside touches don't close the dialog, so only the two buttons end it.
        setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        initView();
    }

    public interface DetectChangeListener {
        void onResult(boolean isYes, boolean neverPop);
    }
}
