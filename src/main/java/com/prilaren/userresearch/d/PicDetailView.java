/*
 * View that shows one picture by url with a back button. show makes it visible, loads the image
 * through Glide and attaches the click handlers; hide only makes it invisible, leaving the last
 * image in place.
 */
package com.prilaren.userresearch.d;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

public class PicDetailView extends RelativeLayout {

    private ImageView detailPic;
    private ImageView backButton;

    private RelativeLayout detailLayout;

    public PicDetailView(Context context) {
        this(context, null);
    }

    public PicDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PicDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(LayoutIds.research_pic_detail_view, this);
        detailLayout = view.findViewById(ViewIds.detail_layout);
        detailPic = view.findViewById(ViewIds.detail_pic);
        backButton = view.findViewById(ViewIds.btn_back);
    }

    /**
     * Handlers are attached here, called from show rather than at construction, so before the
     * first show neither the back button nor the layout reacts to taps.
     */
    private void bindClicks() {
        // The empty listener makes the layout clickable, so taps on it are not passed to views
        // behind.
        detailLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public void show(String imgUrl) {
        setVisibility(VISIBLE);
        // Glide loads straight into the image view, so a later show replaces the previous picture.
        Glide.with(getContext()).load(imgUrl).into(detailPic);
        bindClicks();
    }
}
