/*
 * A consent prompt the user can't close by tapping outside: a title, content that scrolls past a
 * height cap, an optional extra line, and a checkbox row that must be ticked before confirm is
 * accepted. The binding is inflated in the constructor. onCreate binds the views and clicks,
 * reading noCheckbox at that point, and onStart copies the texts, labels and gravity into the
 * views on each show. Confirming with the box unticked shakes the row instead of closing;
 * otherwise the dialog fades out and onConfirm runs. Cancel dismisses at once and calls onCancel.
 */
package com.calvinia.muscle.editor.dialog;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.binding.EnquiryBinding;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class TipDialog2 extends FadeDialog {

    private EnquiryBinding binding;
    private String confirmLabel, cancelLabel, extraText;
    private SpannableString titleText, contentText;
    private TextView confirmView, cancelView, contentView, titleView, extraView;
    private ImageView checkBox;
    private RelativeLayout actionPanel;
    /**
     * Read in bindViews during onCreate, so it must be set before the first show to hide the row.
     * It is also checked on each confirm click.
     */
    private boolean noCheckbox = false;
    private int gravity = Gravity.LEFT;
    private TipActionListener listener;

    public TipDialog2(Context context) {
        super(context);
        binding = EnquiryBinding.inflate(getLayoutInflater());
    }

    private void bindViews() {
        contentView = binding.tvTipContent;
        cancelView = binding.tvInactive;
        confirmView = binding.tvActive;
        // The binding names don't match the roles: tvTitle holds the extra text and tvTips holds
        // the title.
        extraView = binding.tvTitle;
        checkBox = binding.ivTipsPoint;
        titleView = binding.tvTips;
        actionPanel = binding.rlTips;
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        titleView.setMovementMethod(LinkMovementMethod.getInstance());
        // Caps the content at screen height minus 250 dp, e.g. 2400 − 400 = 2000 px at a density
        // of 1.6.
        contentView.setMaxHeight(ScreenUtils.getScreenHeight() - ScreenUtils.dpToPx(250));
        // Without the checkbox row, the confirm button gets a 15 dp bottom margin in its place.
        if (noCheckbox) {
            binding.rlTips.setVisibility(View.GONE);
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) binding.tvActive.getLayoutParams();
            llp.bottomMargin = ScreenUtils.dpToPx(15);
            binding.tvActive.setLayoutParams(llp);
        }
        setCancelable(false);
        bindClicks();
    }

    private void bindClicks() {
        checkBox.setOnClickListener(v -> {
            checkBox.setSelected(!checkBox.isSelected());
        });
        cancelView.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onCancel();
        });
        confirmView.setOnClickListener(v -> {
            // The tick check is skipped when noCheckbox is set, so confirm then always proceeds.
            if (!checkBox.isSelected() && !noCheckbox) {
                // Shake the checkbox row until the box is ticked
                int w = ScreenUtils.dpToPx(5);
                // Keyframe fractions are points in the 500 ms run, e.g. at 0.36 (180 ms) the row
                // is 2w (10 dp) to the right of its rest position.
                PropertyValuesHolder shake = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                        Keyframe.ofFloat(0.f, 0f),
                        Keyframe.ofFloat(.12f, -w * 1f),
                        Keyframe.ofFloat(.36f, w * 2f),
                        Keyframe.ofFloat(.6f, -w * 2f),
                        Keyframe.ofFloat(.84f, w * 2f),
                        Keyframe.ofFloat(1f, -w * 1f));
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(actionPanel, shake);
                animator.setDuration(500);
                animator.start();
            } else {
                // Confirm fades out, while cancel dismisses at once.
                dismissWithAnimation();
                if (listener != null) listener.onConfirm();
            }
        });
    }

    private void initView() {
        // Null title, content or labels leave those views empty, because the labels are set with
        // no check.
        titleView.setText(titleText);
        contentView.setText(contentText);
        contentView.setGravity(gravity);
        confirmView.setVisibility(View.VISIBLE);
        cancelView.setVisibility(View.VISIBLE);
        cancelView.setText(cancelLabel);
        confirmView.setText(confirmLabel);
        // The extra line is only ever made visible here, never hidden, so its starting visibility
        // comes from the layout.
        if (!TextUtils.isEmpty(extraText)) {
            extraView.setVisibility(View.VISIBLE);
            extraView.setText(extraText);
        }
    }

    public TipDialog2 setConfirmLabel(String confirmLabel) {
        this.confirmLabel = confirmLabel;
        return this;
    }

    public TipDialog2 setTitle(SpannableString title) {
        this.titleText = title;
        return this;
    }

    // Has no effect
    public TipDialog2 setSizeHint(int w, int h) {
        return this;
    }

    public TipDialog2 setListener(TipActionListener l) {
        this.listener = l;
        return this;
    }

    public TipDialog2 setNoCheckbox(boolean cb) {
        this.noCheckbox = cb;
        return this;
    }

    public TipDialog2 setCancelLabel(String c) {
        this.cancelLabel = c;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding.getRoot());
        bindViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        initView();
    }

    public TipDialog2 setContent(SpannableString content) {
        this.contentText = content;
        return this;
    }

    public TipDialog2 setExtraText(String text) {
        this.extraText = text;
        return this;
    }

    // Has no effect
    public TipDialog2 setHeightLimit(int heightLimit) {
        return this;
    }

    /**
     * An abstract class rather than an interface, so callers subclass it and implement both
     * callbacks.
     */
    public abstract static class TipActionListener {
        protected abstract void onConfirm();

        protected abstract void onCancel();
    }
}
