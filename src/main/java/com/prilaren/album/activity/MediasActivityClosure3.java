/*
 * A long-press listener for the image viewer that keeps its MediasActivity and does nothing on a
 * long press.
 */
package com.prilaren.album.activity;

import com.lxj.xpopup.core.BasePopupView;

import com.lxj.xpopup.interfaces.OnImageViewerLongPressListener;

class MediasActivityClosure3 implements OnImageViewerLongPressListener {
  final MediasActivity activity;

  @Override
  public void onLongPressed(BasePopupView basePopupView, int position) {
  }

  MediasActivityClosure3(MediasActivity mediasActivity) {
    this.activity = mediasActivity;
  }
}
