/*
 * Row for one option of a multiple-choice question: a check icon, the option text and an optional
 * picture. bind attaches an Option and a listener; tapping the row flips isSelected on that same
 * Option, redraws the icon and tells the listener, while tapping the picture forwards its url.
 * Pictures load through Glide, with a spinner shown until the image arrives.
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

public class MultiChoiceView extends RelativeLayout {

    private LinearLayout optionContainer;

    private ImageView pic;

    private ImageView picLoading;

    /**
     * The Option passed to bind itself; selection changes are written straight into it, so the
     * caller sees them.
     */
    private Option option;

    private ImageView checkIcon;

    private TextView contentText;

    private MultiChoiceListener listener;

    public MultiChoiceView(Context context) {
        this(context, null);
    }

    public MultiChoiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiChoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(LayoutIds.item_research_multi_choice, this);
        optionContainer = view.findViewById(ViewIds.multi_option);
        checkIcon = view.findViewById(ViewIds.iv_multi_choice);
        contentText = view.findViewById(ViewIds.tv_multi_content);
        pic = view.findViewById(ViewIds.multi_option_pic);
        picLoading = view.findViewById(ViewIds.multi_option_pic_loading);
        bindClicks();
    }

    // bind click events
    private void bindClicks() {
        optionContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the listener call, so the listener reads the new state;
                // with no option bound the listener still fires, with null.
                if (option != null) {
                    option.isSelected = !option.isSelected;
                    setIvMultiChoice(option.isSelected);
                }
                if (listener != null) {
                    listener.onOptionClick(option);
                }
            }
        });
        pic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picture taps go only to the listener and leave the selection unchanged.
                if (option != null && listener != null) {
                    listener.onPicClick(option.imgUrl);
                }
            }
        });
    }

    public void bind(final Option option, final MultiChoiceListener listener) {
        this.option = option;
        this.listener = listener;

        setVisibility(VISIBLE);

        contentText.setText(option.content);

        // The icon starts from the option's current flag, so a reused or rebound row shows the
        // earlier choice.
        setIvMultiChoice(option.isSelected);

        // The picture appears only for a non-null, non-empty url; otherwise picture and spinner
        // are GONE and take no space.
        if (option.imgUrl != null && !option.imgUrl.equals("")) {
            pic.setVisibility(VISIBLE);
            picLoading.setVisibility(VISIBLE);
            Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), AnimIds.loading_animation);
            picLoading.startAnimation(rotateAnimation);
            // A SimpleTarget receives the drawable so the image can be set and the spinner stopped
            // and hidden in one step.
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

    public void setIvMultiChoice(boolean isChecked) {
        // Checkbox-style icons, unlike the radio-style ones SingleChoiceView uses.
        checkIcon.setImageResource(isChecked ? DrawableIds.chb_selected : DrawableIds.chb_default);
    }

    public interface MultiChoiceListener {
        void onOptionClick(Option option);

        void onPicClick(String url);
    }
}
