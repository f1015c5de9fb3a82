/*
 * Card with 6dp rounded corners and no shadow, holding a single full-size ImageView created in
 * code. setImgPath loads the given URL or path into it with Glide. CENTER_CROP makes the image
 * fill the card, so the rounded corners clip it.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class ImageCardView extends CardView {
    private ImageView imageView;
    private Context context;

    public ImageCardView(Context context) {
        // All constructors chain to the three-argument one, so initView runs exactly once
        // whichever is used.
        this(context, null);
    }

    public ImageCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        setRadius(ScreenUtils.dp2px(6));
        setCardElevation(0);
        imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView);
    }

    public void setImgPath(String url) {
        // Binding the request to the ImageView ties it to that view's lifecycle, and a later call
        // replaces the earlier load into the same view.
        Glide.with(imageView)
                .load(url)
                .into(imageView);
    }
}
