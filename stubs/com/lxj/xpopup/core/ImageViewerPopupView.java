// Stand-in for XPopup's ImageViewerPopupView (com.lxj:xpopup, not served): one image, tap to close, long press to the listener.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lxj.xpopup.interfaces.OnImageViewerLongPressListener;
import com.lxj.xpopup.interfaces.XPopupImageLoader;

public class ImageViewerPopupView extends BasePopupView {

    private final Object url;
    private final int bgColor;
    private final XPopupImageLoader imageLoader;
    private final OnImageViewerLongPressListener longPressListener;

    public ImageViewerPopupView(Context context, Object url, int bgColor, XPopupImageLoader imageLoader,
                                OnImageViewerLongPressListener longPressListener) {
        super(context);
        this.url = url;
        this.bgColor = bgColor;
        this.imageLoader = imageLoader;
        this.longPressListener = longPressListener;
    }

    @Override
    protected View createContentView() {
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(bgColor);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> dismiss());
        // Long presses always report position 0, and the loader is asked for position 0, since
        // this stub shows one image rather than XPopup's pageable list.
        imageView.setOnLongClickListener(v -> {
            if (longPressListener != null) {
                longPressListener.onLongPressed(this, 0);
            }
            return true;
        });
        if (imageLoader != null) {
            imageLoader.loadImage(0, url, imageView);
        }
        return imageView;
    }
}
