/*
 * Message-only FadeDialog: the stored title and message are copied into the bound views when the
 * platform first creates the dialog, so the setters must be called before the first show().
 */
package com.calvinia.muscle.editor.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.calvinia.muscle.editor.binding.TipDialogBinding;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class TipDialog extends FadeDialog {

    /**
     * Inflated at construction with the Dialog's layout inflater.
     */
    private TipDialogBinding binding = TipDialogBinding.inflate(getLayoutInflater());

    private String title;
    private String message;
    private boolean hideTitle;

    public TipDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding.getRoot());
        bindContent();
    }

    /**
     * Null or empty values keep the layout's text; hiding the title requires the message to have
     * RelativeLayout params and gives it a 30dp top margin and a 10dp bottom margin.
     */
    private void bindContent() {
        if (!TextUtils.isEmpty(title)) {
            binding.title.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            binding.message.setText(message);
        }
        if (hideTitle) {
            binding.title.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) binding.message.getLayoutParams();
            params.topMargin = ScreenUtils.dpToPx(30);
            params.bottomMargin = ScreenUtils.dpToPx(10);
            binding.message.setLayoutParams(params);
        }
    }

    public TipDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public TipDialog setTitle(String title) {
        this.title = title;
        return this;
    }
}
