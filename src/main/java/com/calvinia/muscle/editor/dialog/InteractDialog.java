/*
 * A configurable prompt that offers either an inactive/active button pair or a single confirm
 * button, with an optional tip, title and title icon. The setters only store values. BaseDialog's
 * onViewCreated hook binds the views and click handlers, and its onShow hook applies the stored
 * content on every show, so setters must run before show. Each button dismisses first when
 * dismissOnClick is set, then calls the matching listener method.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.cn.R;

public class InteractDialog extends BaseDialog {

    private TextView tipView, inactiveView, activeView, titleView, confirmView;
    private ConstraintLayout panel;
    private InteractActionListener listener;
    private SpannableString tipText;
    private String inactiveText, activeText, titleText, confirmText;
    private int maxWidth, maxHeight, width, height;
    /**
     * -1 means no title icon; any other value is used as a drawable resource id for the title's
     * left drawable.
     */
    private int titleIconRes = -1;
    private int layoutRes = R.layout.dialog_interact;
    private int titleColor = Color.BLACK;
    /**
     * Values at or below 0 leave the layout's text sizes alone; positive values go to setTextSize,
     * which reads them as sp.
     */
    private int textSize = -1;
    private int smallTextSize = -1;
    /**
     * True shows the active/inactive pair and hides confirm; false hides the pair and shows
     * confirm.
     */
    private boolean showActive = true;
    /**
     * When false, clicks only notify the listener and the dialog stays open.
     */
    private boolean dismissOnClick = true;

    public InteractDialog(Activity activity) {
        super(activity);
    }

    private void bindListeners() {
        // In all three handlers the dismissal comes before the callback.
        inactiveView.setOnClickListener(v -> {
            if (dismissOnClick) {
                dismiss();
            }
            if (listener != null) {
                listener.onInactiveClick();
            }
        });
        activeView.setOnClickListener(v -> {
            if (dismissOnClick) {
                dismiss();
            }
            if (listener != null) {
                listener.onActiveClick();
            }
        });
        confirmView.setOnClickListener(v -> {
            if (dismissOnClick) {
                dismiss();
            }
            if (listener != null) {
                listener.onConfirm();
            }
        });
    }

    private void applyContent() {
        // An empty tip hides the tip view instead of leaving blank space.
        if (!TextUtils.isEmpty(tipText)) {
            tipView.setText(tipText);
        } else {
            tipView.setVisibility(View.GONE);
        }
        if (textSize > 0) {
            tipView.setTextSize(textSize);
        }
        if (!TextUtils.isEmpty(inactiveText)) {
            inactiveView.setText(inactiveText);
        }
        if (!TextUtils.isEmpty(activeText)) {
            activeView.setText(activeText);
        }
        if (smallTextSize > 0) {
            activeView.setTextSize(smallTextSize);
            inactiveView.setTextSize(smallTextSize);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        if (showActive) {
            activeView.setVisibility(View.VISIBLE);
            inactiveView.setVisibility(View.VISIBLE);
            confirmView.setVisibility(View.GONE);
        } else {
            // INVISIBLE rather than GONE keeps the pair's layout space while confirm is shown.
            activeView.setVisibility(View.INVISIBLE);
            inactiveView.setVisibility(View.INVISIBLE);
            confirmView.setVisibility(View.VISIBLE);
        }
        // Guarded because the title view can be absent from the layout.
        if (titleView != null) {
            if (!TextUtils.isEmpty(titleText)) {
                titleView.setText(titleText);
                titleView.setTextColor(titleColor);
                titleView.setVisibility(View.VISIBLE);
            } else if (titleIconRes == -1) {
                titleView.setVisibility(View.GONE);
            }
            // The icon goes in the left compound slot; zeros clear all four slots.
            if (titleIconRes == -1) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                titleView.setCompoundDrawablesWithIntrinsicBounds(titleIconRes, 0, 0, 0);
            }
        }
        // True only when both limits are positive: 300x0 gives product 0 and -1x-1 fails the width
        // test, so both are skipped.
        if (maxHeight * maxWidth > 0 && maxWidth > 0) {
            panel.setMaxWidth(maxWidth);
            panel.setMaxHeight(maxHeight);
        }
        // Applied only when both width and height are nonzero. The cast requires the panel's
        // parent to be a FrameLayout.
        if (width * height != 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
            params.width = width;
            params.height = height;
            panel.setLayoutParams(params);
        }
    }

    private void bindViews() {
        tipView = findView(R.id.tv_tip_content);
        // LinkMovementMethod makes clickable spans in the tip respond to taps.
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
        inactiveView = findView(R.id.tv_inactive);
        activeView = findView(R.id.tv_active);
        titleView = findView(com.weltetec.moledetect.R.id.tv_title);
        panel = findView(com.prilaren.album.R.id.cl_panel);
        confirmView = findView(R.id.tv_confirm);
        // Not cancelable, so only the buttons close this dialog.
        setCancelable(false);
        bindListeners();
    }

    public InteractDialog setActiveText(String activeText) {
        this.activeText = activeText;
        return this;
    }

    public InteractDialog setListener(InteractActionListener listener) {
        this.listener = listener;
        return this;
    }

    public InteractDialog setInactiveText(String inactiveText) {
        this.inactiveText = inactiveText;
        return this;
    }

    public InteractDialog setTipText(String tipText) {
        // Wrapping the text as a SpannableString lets the tip carry spans that the link movement
        // method can act on.
        this.tipText = new SpannableString(tipText);
        return this;
    }

    @Override
    protected int getLayoutId() {
        return layoutRes;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        bindViews();
    }

    @Override
    protected void onShow() {
        super.onShow();
        applyContent();
    }

    public interface InteractActionListener {
        void onInactiveClick();

        void onActiveClick();

        void onConfirm();
    }

    /**
     * A no-op listener that callers can subclass, overriding only the callbacks they need.
     */
    public static class EmptyInteractListener implements InteractActionListener {
        @Override
        public void onInactiveClick() {
        }

        @Override
        public void onActiveClick() {
        }

        @Override
        public void onConfirm() {
        }
    }
}
