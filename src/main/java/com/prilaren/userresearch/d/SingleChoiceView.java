/*
 * Row for one option of a single-choice question: a radio icon, the option text and an optional
 * picture loaded through Glide with a spinner. Tapping the row always marks its option selected
 * and notifies the listener; a tap never deselects, so deselection happens only through
 * setSingleOptionSelected(false). getOption gives outside code each row's Option, and picture taps
 * forward the url.
 */
package com.prilaren.userresearch.d;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.prilaren.userresearch.data.model.Option;

import app.debug.res.AnimIds;
import app.debug.res.DrawableIds;
import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

public class SingleChoiceView extends RelativeLayout {

    private LinearLayout optionContainer;

    private ImageView pic;

    private ImageView picLoading;

    /**
     * The Option passed to bind itself; setSingleOptionSelected writes the flag into it, so the
     * caller sees the change.
     */
    private Option option;

    private ImageView checkIcon;

    private TextView contentText;

    private SingleChoiceListener listener;

    public SingleChoiceView(Context context) {
        this(context, null);
    }

    public SingleChoiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleChoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(LayoutIds.item_research_single_choice, this);
        optionContainer = view.findViewById(ViewIds.single_option);
        checkIcon = view.findViewById(ViewIds.iv_single_choice);
        contentText = view.findViewById(ViewIds.tv_single_content);
        pic = view.findViewById(ViewIds.single_option_pic);
        picLoading = view.findViewById(ViewIds.single_option_pic_loading);
        bindClicks();
    }

    // bind click events
    private void bindClicks() {
        optionContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting is unconditional: tapping a row that is already selected keeps it
                // selected and still notifies the listener.
                setSingleOptionSelected(true);

                if (listener != null) {
                    listener.onOptionClick(option);
                }
            }
        });
        pic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards only the url; selection stays as it was.
                if (option != null && listener != null) {
                    listener.onPicClick(option.imgUrl);
                }
            }
        });
    }

    public void bind(Option option, SingleChoiceListener listener) {
        this.option = option;
        this.listener = listener;

        setVisibility(VISIBLE);

        contentText.setText(option.content);

        // The icon mirrors the saved flag, so a reused or rebound row shows the earlier choice.
        setIvSingleChoice(option.isSelected);

        // The picture appears only for a non-null, non-empty url; otherwise picture and spinner
        // are GONE and take no space.
        if (option.imgUrl != null && !option.imgUrl.equals("")) {
            pic.setVisibility(VISIBLE);
            picLoading.setVisibility(VISIBLE);
            Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), AnimIds.loading_animation);
            picLoading.startAnimation(rotateAnimation);
            // A SimpleTarget lets the spinner stop and hide in the same step as the drawable is
            // set.
            Glide.with(getContext()).load(option.imgUrl).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    pic.setImageDrawable(resource);
                    picLoading.clearAnimation();
                    picLoading.setVisibility(GONE);
                }
            });
        } else {
            pic.setVisibility(GONE);
            picLoading.setVisibility(GONE);
        }
    }

    public Option getOption() {
        return option;
    }

    public void setIvSingleChoice(boolean isChecked) {
        // Radio-style icons, unlike the checkbox-style ones MultiChoiceView uses.
        checkIcon.setImageResource(isChecked ? DrawableIds.rb_selected : DrawableIds.rb_default);
    }

    /**
     * Keeps the model flag and the icon in step; before bind there is no option, so neither is
     * touched.
     */
    public void setSingleOptionSelected(boolean isSelected) {
        if (option != null) {
            option.isSelected = isSelected;
            setIvSingleChoice(isSelected);
        }
    }

    public interface SingleChoiceListener {
        void onOptionClick(Option option);

        void onPicClick(String url);
    }
}
