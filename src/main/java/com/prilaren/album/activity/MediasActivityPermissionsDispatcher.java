package com.prilaren.album.activity;

import com.prilaren.album.bean.MediaType;

import java.lang.ref.WeakReference;

import m.a.a;
import m.a.b;

public class MediasActivityPermissionsDispatcher {
  private static a PENDING_TAKEPHOTO;
  private static final int REQUEST_LOADDATA = 0;
  private static final int REQUEST_TAKEPHOTO = 1;
  private static final String[] PERMISSION_LOADDATA = {"android.permission.READ_EXTERNAL_STORAGE"};
  public static final String[] PERMISSION_TAKEPHOTO = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
  public static final String[] PERMISSION_AUDIO = {"android.permission.RECORD_AUDIO"};

  private MediasActivityPermissionsDispatcher() {
  }

  public interface MediasActivityPermissionsDispatcherCallBack {
    void requestPermissions();
  }

  static void loadDataWithPermissionCheck(MediasActivity mediasActivity) {
    if (b.b(mediasActivity, PERMISSION_LOADDATA)) {
      mediasActivity.loadData();
    } else {
      androidx.core.app.a.m(mediasActivity, PERMISSION_LOADDATA, 0);
    }
  }

  static void onRequestPermissionsResult(MediasActivity mediasActivity, int requestCode, int[] grantResults) {
    if (requestCode == 0) {
      if (b.e(grantResults)) {
        mediasActivity.loadData();
      }
    } else if (requestCode == 1) {
      if (b.e(grantResults)) {
        a pendingRequest = PENDING_TAKEPHOTO;
        if (pendingRequest != null) {
          pendingRequest.grant();
        }
      } else if (b.d(mediasActivity, PERMISSION_TAKEPHOTO)) {
        mediasActivity.onPermissionDenied();
      } else {
        mediasActivity.onPermissionNeverAsk();
      }
      PENDING_TAKEPHOTO = null;
    }
  }

  private static final class MediasActivityTakePhotoPermissionRequest implements a {
    private final MediaType mediaType;
    private final WeakReference<MediasActivity> weakTarget;

    private MediasActivityTakePhotoPermissionRequest(MediasActivity mediasActivity, MediaType mediaType) {
      this.weakTarget = new WeakReference<>(mediasActivity);
      this.mediaType = mediaType;
    }

    public void proceed() {
      MediasActivity mediasActivity = this.weakTarget.get();
      if (mediasActivity != null) {
        androidx.core.app.a.m(mediasActivity, MediasActivityPermissionsDispatcher.PERMISSION_TAKEPHOTO, 1);
      }
    }

    @Override
    public void grant() {
      MediasActivity mediasActivity = this.weakTarget.get();
      if (mediasActivity != null) {
        mediasActivity.takePhoto(this.mediaType);
      }
    }

    public void cancel() {
      MediasActivity mediasActivity = this.weakTarget.get();
      if (mediasActivity != null) {
        mediasActivity.onPermissionDenied();
      }
    }
  }

  static void takePhotoWithPermissionCheck(MediasActivity mediasActivity, MediaType mediaType, MediasActivityPermissionsDispatcherCallBack mediasActivityPermissionsDispatcherCallBack) {
    if (b.b(mediasActivity, PERMISSION_TAKEPHOTO)) {
      mediasActivity.takePhoto(mediaType);
      return;
    }
    PENDING_TAKEPHOTO = new MediasActivityTakePhotoPermissionRequest(mediasActivity, mediaType);
    androidx.core.app.a.m(mediasActivity, PERMISSION_TAKEPHOTO, 1);
    if (mediasActivityPermissionsDispatcherCallBack != null) {
      mediasActivityPermissionsDispatcherCallBack.requestPermissions();
    }
  }

  static void takePhotoWithPermissionCheckAudio(MediasActivity mediasActivity, MediaType mediaType, MediasActivityPermissionsDispatcherCallBack mediasActivityPermissionsDispatcherCallBack) {
    if (b.b(mediasActivity, PERMISSION_AUDIO)) {
      mediasActivity.takePhoto(mediaType);
      return;
    }
    PENDING_TAKEPHOTO = new MediasActivityTakePhotoPermissionRequest(mediasActivity, mediaType);
    androidx.core.app.a.m(mediasActivity, PERMISSION_AUDIO, 1);
    if (mediasActivityPermissionsDispatcherCallBack != null) {
      mediasActivityPermissionsDispatcherCallBack.requestPermissions();
    }
  }
}
