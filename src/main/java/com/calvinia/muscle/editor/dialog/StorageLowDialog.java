/*
 * Non-cancelable storage warning that shows the free space and offers yes and no buttons, which
 * call onConfirm and onCancel and then fade out. The text is formatted once in onCreate, so
 * setFreeSpace must be called before the first show; later calls do not change the shown text.
 */
package com.calvinia.muscle.editor.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.calvinia.muscle.editor.binding.StorageLowTipBinding;
import com.calvinia.muscle.editor.cn.R;

public class StorageLowDialog extends FadeDialog {

    private double freeSpace;
    private StorageLowTipBinding binding;
    private StorageListener listener;

    public StorageLowDialog(Context context) {
        super(context);
        binding = StorageLowTipBinding.inflate(getLayoutInflater());
    }

    private void setupViews() {
        String fmt = getContext().getString(R.string.storage_low_tip);
        // The string resource needs a placeholder that accepts a double, such as %f; otherwise
        // String.format throws IllegalFormatConversionException.
        String text = String.format(fmt, freeSpace);
        binding.tvTip.setText(text);
        binding.tvNo.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismissWithAnimation();
        });
        binding.tvYes.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm();
            }
            dismissWithAnimation();
        });
    }

    public void setListener(StorageListener listener) {
        this.listener = listener;
    }

    public void setFreeSpace(double freeSpace) {
        this.freeSpace = freeSpace;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding.getRoot());
        setupViews();
        setCancelable(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key dismisses the dialog without calling either listener method.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissWithAnimation();
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface StorageListener {
        void onConfirm();
        void onCancel();
    }

}
