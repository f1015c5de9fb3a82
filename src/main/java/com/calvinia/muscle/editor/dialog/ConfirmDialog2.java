/*
 * Confirmation dialog with a title, a message and two buttons, built on FadeDialog's animated show
 * and dismiss. The setters only store values. onCreate(), which the platform runs on the first
 * show, attaches the binding's root view and copies the stored values into it, so every setter
 * must be called before that first show. Button taps go to the listener and do not close the
 * dialog themselves.
 */
package com.calvinia.muscle.editor.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.calvinia.muscle.editor.binding.SelectDialogBinding;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class ConfirmDialog2 extends FadeDialog {

    /**
     * Inflated at construction; the Dialog superclass already provides a layout inflater by the
     * time field initializers run.
     */
    private SelectDialogBinding binding = SelectDialogBinding.inflate(getLayoutInflater());

    private String title;
    private String message;
    private String cancelText;
    private String confirmText;
    private boolean hideTitle;
    private ConfirmDialog2.ButtonListener listener;

    public interface ButtonListener {
        void onConfirm();

        void onCancel();
    }

    public ConfirmDialog2(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding.getRoot());
        bindContent();
    }

    /**
     * Null or empty strings leave the layout's own text in place.
     */
    private void bindContent() {
        if (!TextUtils.isEmpty(title)) {
            binding.title.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            binding.message.setText(message);
        }
        // confirmText is shown on btnCancel and cancelText on btnOk, which matches the click
        // handlers below: btnCancel triggers onConfirm() and btnOk triggers onCancel().
        if (!TextUtils.isEmpty(confirmText)) {
            binding.btnCancel.setText(confirmText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            binding.btnOk.setText(cancelText);
        }
        // The message view must have RelativeLayout params for this cast to work; with no title,
        // it gets a 30dp top margin and a 10dp bottom margin.
        if (hideTitle) {
            binding.title.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) binding.message.getLayoutParams();
            params.topMargin = ScreenUtils.dpToPx(30);
            params.bottomMargin = ScreenUtils.dpToPx(10);
            binding.message.setLayoutParams(params);
        }

        binding.btnCancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm();
            }
        });
        binding.btnOk.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
    }

    public ConfirmDialog2 setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    public ConfirmDialog2 setMessage(String message) {
        this.message = message;
        return this;
    }

    public ConfirmDialog2 setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    public void setHideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
    }

    public ConfirmDialog2 setTitle(String title) {
        this.title = title;
        return this;
    }
}
