/*
 * A prompt with a close icon and a confirm button that the user can't dismiss by tapping outside.
 * The close icon only fades the dialog out, while confirm notifies the listener and then fades it
 * out. The binding is inflated in the constructor and attached in onCreate.
 */
package com.calvinia.muscle.editor.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.calvinia.muscle.editor.binding.FailExportTipBinding;

public class TwoButtonDialog extends FadeDialog {
    private TwoButtonListener listener;
    private FailExportTipBinding binding;

    public TwoButtonDialog(Context context) {
        super(context);
        binding = FailExportTipBinding.inflate(getLayoutInflater());
    }

    private void bindViews() {
        binding.ivCancel.setOnClickListener(v -> {
            dismissWithAnimation();
        });
        binding.tvYes.setOnClickListener(v -> {
            // The listener runs before the dismissal animation starts.
            if (listener != null) listener.onConfirm();
            dismissWithAnimation();
        });
    }

    public void setListener(TwoButtonListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding.getRoot());
        bindViews();
        setCancelable(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back still fades the dialog out here, even though setCancelable(false) blocks the
        // default cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) dismissWithAnimation();
        return super.onKeyDown(keyCode, event);
    }

    public interface TwoButtonListener {
        void onConfirm();
    }
}
