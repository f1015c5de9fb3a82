// Stand-in for XPopup's Glide image loader (com.lxj:xpopup, not served).
package com.lxj.xpopup.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lxj.xpopup.interfaces.XPopupImageLoader;

public class SmartGlideImageLoader implements XPopupImageLoader {

    private final int errorImage;

    /**
     * The highQuality flag is ignored in this stub, whereas the XPopup loader uses it.
     */
    public SmartGlideImageLoader(boolean highQuality, int errorImage) {
        this.errorImage = errorImage;
    }

    @Override
    public void loadImage(int position, Object url, ImageView imageView) {
        Glide.with(imageView).load(url).error(errorImage).into(imageView);
    }
}
