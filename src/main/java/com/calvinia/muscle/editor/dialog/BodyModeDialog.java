/*
 * Dialog for choosing single-person (mode 1) or multi-person (mode 0) detection. onCreate seeds a
 * pending mode from CustomDataSettings.detectMode, and tapping a row changes only that pending
 * value and the highlight. The setting is written and the listener called only when OK is pressed;
 * the cancel icon closes without saving.
 */
package com.calvinia.muscle.editor.dialog;

import android.content.Context;
import android.os.Bundle;

import com.calvinia.muscle.editor.binding.SelectRecognizeBodyModeBinding;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;

/**
 * 多人单人模型选择对话框
 */
public class BodyModeDialog extends FadeDialog {

    /**
     * Inflated in the constructor so the views exist before onCreate attaches the root.
     */
    SelectRecognizeBodyModeBinding binding;
    private BodyModeListener listener;
    private int mode;

    public BodyModeDialog(Context context) {
        super(context);
        binding = SelectRecognizeBodyModeBinding.inflate(getLayoutInflater());
    }

    /**
     * Returns early when the mode is unchanged, so tapping the already selected row skips the
     * redraw; the analytics event in the click handler is still logged on every tap.
     */
    private void setMode(int mode) {
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        refreshSelection();
    }

    private void setupListeners() {
        refreshSelection();
        binding.ivCancel.setOnClickListener(v -> dismissWithAnimation());
        binding.tvBtnOk.setOnClickListener(v -> {
            CustomDataSettings.setDetectMode(mode);
            if (listener != null) {
                listener.onConfirm();
            }
            dismissWithAnimation();
        });
        // 1：单人模式，0：多人模式
        binding.rlSingleBodyMode.setOnClickListener(v -> {
            setMode(1);
            EventLogger.logValue("settings_multibody_popup_single", "1.0");
        });
        binding.rlMultiBodyMode.setOnClickListener(v -> {
            setMode(0);
            EventLogger.logValue("settings_multibody_popup_multi", "1.0");
        });
    }

    /**
     * Clears both selectors and then sets one, so exactly one is highlighted; any value other than
     * 1 shows the multi-person option.
     */
    private void refreshSelection() {
        binding.btnSingleSelector.setSelected(false);
        binding.btnMultiSelector.setSelected(false);
        if (mode == 1) {
            binding.btnSingleSelector.setSelected(true);
        } else {
            binding.btnMultiSelector.setSelected(true);
        }
    }

    public void setListener(BodyModeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding.getRoot());
        // Read here rather than in the constructor, so each onCreate picks up the stored value; it
        // must come before setupListeners, which calls refreshSelection.
        mode = CustomDataSettings.detectMode;
        setupListeners();
    }

    @Override
    public void show() {
        super.show();
        EventLogger.logValue("settings_multibody_popup", "1.0");
    }

    public interface BodyModeListener {
        void onConfirm();
    }
}
