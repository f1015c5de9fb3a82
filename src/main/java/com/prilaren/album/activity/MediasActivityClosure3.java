package com.prilaren.album.activity;

import com.lxj.xpopup.core.BasePopupView;

import f.h.b.i.e_2;

class MediasActivityClosure3 implements e_2 {
  final MediasActivity activity;

  @Override
  public void onLongPressed(BasePopupView basePopupView, int position) {
  }

  MediasActivityClosure3(MediasActivity mediasActivity) {
    this.activity = mediasActivity;
  }
}
