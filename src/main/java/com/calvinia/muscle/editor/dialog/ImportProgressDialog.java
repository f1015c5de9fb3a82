/*
 * Shows import progress as a bar plus a formatted tip line. setProgress updates both, reading the
 * value back from the progress view for the text. The cancel text and the back key only notify the
 * listener; closing is up to the caller.
 */
package com.calvinia.muscle.editor.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.calvinia.muscle.editor.binding.ImportVideoBinding;
import com.calvinia.muscle.editor.cn.R;

public class ImportProgressDialog extends FadeDialog {
    private ImportCancelListener listener;
    private ImportVideoBinding binding;

    public ImportProgressDialog(Context context) {
        super(context);
        binding = ImportVideoBinding.inflate(getLayoutInflater());
    }

    private void bindViews() {
        binding.progressView.setProgress(0);
        // The tip's format placeholder gets the progress with a percent sign appended, so the
        // initial 0 becomes "0%".
        binding.tvTip.setText(
                String.format(getContext().getString(R.string.import_video_tip), binding.progressView.getProgress() + "%"));
        binding.tvBtnCancel.setOnClickListener(v -> {
            if (listener != null) listener.onCancel();
        });
    }

    public void setListener(ImportCancelListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // The text is rebuilt from getProgress() rather than the argument, so it shows what the
        // view holds, e.g. setProgress(42) shows "42%".
        binding.progressView.setProgress(progress);
        binding.tvTip.setText(
                String.format(getContext().getString(R.string.import_video_tip), binding.progressView.getProgress() + "%"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding.getRoot());
        bindViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumed so the default back handling doesn't run; the listener decides what happens.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (listener != null) listener.onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface ImportCancelListener {
        void onCancel();
    }
}
