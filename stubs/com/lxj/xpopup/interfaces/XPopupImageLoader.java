// Stand-in for XPopup's image loader interface (com.lxj:xpopup, not served).
package com.lxj.xpopup.interfaces;

import android.widget.ImageView;

public interface XPopupImageLoader {
    void loadImage(int position, Object url, ImageView imageView);
}
