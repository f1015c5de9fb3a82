/*
 * Non-cancelable two-button prompt built on the rate-us layout. The left button calls onLeftClick
 * and the underlined later text calls onRightClick; both then fade the dialog out. The back key
 * also fades it out but calls neither listener method.
 */
package com.calvinia.muscle.editor.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.calvinia.muscle.editor.binding.RateUsBinding;
import com.calvinia.muscle.editor.util.UnderlineHelper;

public class ConfirmDialog extends FadeDialog {

    private RateUsBinding binding;
    private ConfirmListener listener;

    public ConfirmDialog(Context context) {
        super(context);
        binding = RateUsBinding.inflate(getLayoutInflater());
    }

    /**
     * The listener is null-checked at click time, so setListener can be called before or after the
     * dialog is shown.
     */
    private void setupButtons() {
        binding.tvRateUs.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLeftClick();
            }
            dismissWithAnimation();
        });
        UnderlineHelper.underlineText(binding.tvLater);
        binding.tvLater.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRightClick();
            }
            dismissWithAnimation();
        });
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding.getRoot());
        setupButtons();
        setCancelable(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts the fade-out dismissal and still passes the key to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissWithAnimation();
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface ConfirmListener {
        void onLeftClick();
        void onRightClick();
    }

}
