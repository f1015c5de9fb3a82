/*
 * A download progress dialog whose binding is inflated in the constructor, so setProgress can be
 * called before the dialog is shown. A value set that early is overwritten by the 0 that bindViews
 * applies in onCreate. Both the cancel text and the back key only notify the listener and never
 * dismiss, so closing is up to the caller.
 */
package com.calvinia.muscle.editor.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.calvinia.muscle.editor.binding.CompressLoadingBinding;

public class DownloadProgressDialog extends FadeDialog {
    private String message;
    private ProgressCancelListener listener;
    private CompressLoadingBinding binding;

    public DownloadProgressDialog(Context context, String message) {
        super(context);
        binding = CompressLoadingBinding.inflate(getLayoutInflater());
        this.message = message;
    }

    private void bindViews() {
        // An empty or null message keeps the layout's default tip.
        if (!TextUtils.isEmpty(message)) {
            binding.tvTip.setText(message);
        }
        binding.progressView.setProgress(0);
        binding.tvBtnCancel.setOnClickListener(v -> {
            if (listener != null) listener.onCancel();
        });
    }

    public void setListener(ProgressCancelListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        binding.progressView.setProgress(progress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding.getRoot());
        bindViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so the default cancel never runs and only the
        // listener reacts.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (listener != null) {
                listener.onCancel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface ProgressCancelListener {
        void onCancel();
    }
}
