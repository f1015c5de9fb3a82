/*
 * Loading dialog that the back key cannot close. Its only exit for the user is the cancel text,
 * which is visible from creation when cancelable is true, or later after showCancelButton. The
 * one-argument constructor keeps it hidden.
 */
package com.calvinia.muscle.editor.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.calvinia.muscle.editor.binding.LoadingBinding;

public class WaitingDialog extends FadeDialog {

    private LoadingBinding binding;
    private boolean cancelable;

    public WaitingDialog(Context context) {
        this(context, false);
    }

    public WaitingDialog(Context context, boolean cancelable) {
        super(context);
        binding = LoadingBinding.inflate(getLayoutInflater());
        this.cancelable = cancelable;
    }

    private void setupViews() {
        if (cancelable) {
            binding.tvCancel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the text's space in the layout, so showing it later does not shift
            // the other views.
            binding.tvCancel.setVisibility(View.INVISIBLE);
        }
        // The click handler is attached even while the text is hidden, so showCancelButton only
        // has to change visibility.
        binding.tvCancel.setOnClickListener(v -> dismissWithAnimation());
    }

    /**
     * The binding exists from the constructor, so this can be called at any time. A call made
     * before onCreate is undone by setupViews when cancelable is false.
     */
    public void showCancelButton() {
        binding.tvCancel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding.getRoot());
        setupViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key without dismissing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //不能返回
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
