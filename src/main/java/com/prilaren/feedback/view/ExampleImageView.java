/*
 * Overlay showing one example image with a close button, inflated and added to the given container
 * in the constructor. Its root swallows clicks so views beneath don't react. setOnCloseListener
 * only reports the close tap and does not remove the overlay, so the caller must detach it.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.debug.res.LayoutIds;
import app.debug.res.ViewIds;

public class ExampleImageView {
    private View rootView;
    private ImageView shotView;
    private ImageView closeButton;
    private int imageRes;

    public interface OnCloseListener {
        void onClose();
    }

    public ExampleImageView(Context context, ViewGroup cancelView, int imgRes) {
        rootView = LayoutInflater.from(context).inflate(LayoutIds.view_vx_img_example, cancelView, false);
        cancelView.addView(rootView);
        // Must be set before initViews, which reads it to fill the image view.
        imageRes = imgRes;
        initViews();
    }

    private void initViews() {
        this.closeButton = rootView.findViewById(ViewIds.btn_close);
        this.shotView = rootView.findViewById(ViewIds.iv_shot);
        this.shotView.setImageResource(imageRes);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截事件
            }
        });
    }

    public View getView() {
        return rootView;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }
}
