/*
 * Custom view holding a text box for a free-text answer with a live character counter. Input is
 * capped at 500 characters; each edit stores the text, redraws the counter and forwards the text
 * to the listener that bind sets.
 */
package com.prilaren.userresearch.d;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

public class FillBlankView extends RelativeLayout {

    /**
     * Last text seen by the watcher; stays empty until the first edit.
     */
    private String text = "";

    private EditText input;
    private TextView countText;

    private TextChangeListener listener;

    public FillBlankView(Context context) {
        this(context, null);
    }

    public FillBlankView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FillBlankView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(LayoutIds.item_research_fill_blank, this);
        input = view.findViewById(ViewIds.input_text);
        countText = view.findViewById(ViewIds.tv_char_nums);
        // LengthFilter drops characters past 500, so the counter can reach but never exceed 500.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        addTextListener();
    }

    // listen for text changes
    private void addTextListener() {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every edit, deletions included; the listener may still be null before
                // bind, hence the check.
                text = charSequence.toString();
                updateCount();
                if (listener != null) {
                    listener.onTextChanged2(text);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    public void updateCount() {
        int num = input.getText().length();
        // The counter is red exactly at the cap and grey otherwise, e.g. "500/500" red, "499/500"
        // grey.
        if (num == 500) {
            countText.setTextColor(Color.RED);
        } else {
            countText.setTextColor(0xff999999);
        }
        countText.setText(num + "/500");
    }



    public void bind(TextChangeListener listener) {
        this.listener = listener;
        setVisibility(VISIBLE);
        // Refreshes the counter so it matches any text already in the box when the view is bound.
        updateCount();
    }

    public interface TextChangeListener {
        void onTextChanged2(String text);
    }

}
