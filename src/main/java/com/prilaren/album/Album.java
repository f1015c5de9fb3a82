/*
 * A fluent builder fills an AlbumConfig and launches the picker activity with that config as the
 * "albumConfig" extra. Callers chain setters after create() and finish with an open or
 * openForResult overload. The shorter overloads delegate to the four-argument forms. Those default
 * the activity class to MediasActivity and build an Intent when none is given. open sets forResult
 * to false and openForResult sets it to true before the config is attached, so the flag always
 * matches how the picker was started.
 */
package com.prilaren.album;

import android.app.Activity;
import android.content.Intent;

import com.prilaren.album.activity.MediasActivity;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.MediaType;

public class Album {
  public static final String KEY_ALBUM_MEDIAS = "medias";
  public static final String TRANS_ANIM_NAME = "transition";
  private AlbumConfig albumConfig;

  private Album() {
    this.albumConfig = AlbumConfig.getDefaultInstance();
  }

  public static Album create() {
    return new Album();
  }

  /**
   * This is private, so only the launch methods set the flag and it cannot disagree with the way
   * the activity is started.
   */
  private Album forResult(boolean forResult) {
    this.albumConfig.forResult = forResult;
    return this;
  }

  public Album canPreview(boolean canPreview) {
    this.albumConfig.canPreview = canPreview;
    return this;
  }

  public Album maxPhoto(int maxSelectPhoto) {
    this.albumConfig.maxSelectPhoto = maxSelectPhoto;
    return this;
  }

  public Album mediaPage(MediaType mediaType) {
    this.albumConfig.mediaPage = mediaType;
    return this;
  }

  public Album mediaType(MediaType mediaType) {
    this.albumConfig.mediaType = mediaType;
    return this;
  }

  public Album minPhoto(int minSelectPhoto) {
    this.albumConfig.minSelectPhoto = minSelectPhoto;
    return this;
  }

  public void open(Activity activity) {
    open(activity, null);
  }

  public void openForResult(Activity activity, int requestCode) {
    openForResult(activity, null, requestCode);
  }

  public Album single(boolean singleSelect) {
    this.albumConfig.singleSelect = singleSelect;
    return this;
  }

  public Album stateId(int stateId) {
    this.albumConfig.stateId = stateId;
    return this;
  }

  public Album useAndroidQ(boolean useAndroidQ) {
    this.albumConfig.useAndroidQ = useAndroidQ;
    return this;
  }

  public Album useCamera(boolean useCamera) {
    this.albumConfig.useCamera = useCamera;
    return this;
  }

  public void open(Activity activity, Class<? extends MediasActivity> cls) {
    open(activity, cls, null, false);
  }

  public void openForResult(Activity activity, Class<? extends MediasActivity> cls, int requestCode) {
    openForResult(activity, cls, null, requestCode);
  }

  public void open(Activity activity, Class<? extends MediasActivity> cls, Intent intent) {
    open(activity, cls, intent, false);
  }

  public void openForResult(Activity activity, Class<? extends MediasActivity> cls, Intent intent, int requestCode) {
    // A null activity makes the call return without doing anything.
    if (activity == null) {
      return;
    }
    forResult(true);
    if (cls == null) {
      cls = MediasActivity.class;
    }
    if (intent == null) {
      intent = new Intent(activity, cls);
    }
    // setClass runs even for an intent the caller supplied, so its target component is replaced
    // while its extras stay on it.
    intent.setClass(activity, cls);
    // The config is put last and overwrites any "albumConfig" extra already in the caller's
    // intent.
    intent.putExtra("albumConfig", this.albumConfig);
    activity.startActivityForResult(intent, requestCode);
  }

  public void open(Activity activity, Class<? extends MediasActivity> cls, Intent intent, boolean clearTop) {
    if (activity == null) {
      return;
    }
    forResult(false);
    if (cls == null) {
      cls = MediasActivity.class;
    }
    if (intent == null) {
      intent = new Intent(activity, cls);
    }
    intent.setClass(activity, cls);
    if (clearTop) {
      // setFlags replaces, rather than adds to, any flags already set on a caller-supplied intent.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    intent.putExtra("albumConfig", this.albumConfig);
    activity.startActivity(intent);
  }
}
