/*
 * Gates MediasActivity actions behind runtime permissions. Each action runs at once if its
 * permissions are held; otherwise a request is sent, and the activity must forward the result to
 * onRequestPermissionsResult here. Request code 0 covers storage read for loading data. Code 1
 * covers taking a photo, with either camera and storage or audio alone. A pending photo request
 * waits in a static field between the request and the result, and it is cleared once code 1 is
 * answered.
 */
package com.prilaren.album.activity;

import com.prilaren.album.bean.MediaType;

import java.lang.ref.WeakReference;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

public class MediasActivityPermissionsDispatcher {
  /**
   * Holds at most one pending photo request, and each new request replaces the previous one.
   */
  private static GrantableRequest PENDING_TAKEPHOTO;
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
    if (PermissionUtils.hasSelfPermissions(mediasActivity, PERMISSION_LOADDATA)) {
      mediasActivity.loadData();
    } else {
      // For code 0 only a grant has an effect, which is running loadData. A denial does nothing.
      ActivityCompat.requestPermissions(mediasActivity, PERMISSION_LOADDATA, 0);
    }
  }

  static void onRequestPermissionsResult(MediasActivity mediasActivity, int requestCode, int[] grantResults) {
    if (requestCode == 0) {
      if (PermissionUtils.verifyPermissions(grantResults)) {
        mediasActivity.loadData();
      }
    } else if (requestCode == 1) {
      if (PermissionUtils.verifyPermissions(grantResults)) {
        GrantableRequest pendingRequest = PENDING_TAKEPHOTO;
        if (pendingRequest != null) {
          pendingRequest.grant();
        }
      } else if (PermissionUtils.shouldShowRequestPermissionRationale(mediasActivity, PERMISSION_TAKEPHOTO)) {
        mediasActivity.onPermissionDenied();
      } else {
        mediasActivity.onPermissionNeverAsk();
      }
      // Cleared whatever the outcome, so an old request cannot be granted by a later result.
      PENDING_TAKEPHOTO = null;
    }
  }

  private static final class MediasActivityTakePhotoPermissionRequest implements GrantableRequest {
    private final MediaType mediaType;
    /**
     * The reference is weak so the static pending request does not keep a finished activity alive.
     */
    private final WeakReference<MediasActivity> weakTarget;

    private MediasActivityTakePhotoPermissionRequest(MediasActivity mediasActivity, MediaType mediaType) {
      this.weakTarget = new WeakReference<>(mediasActivity);
      this.mediaType = mediaType;
    }

    /**
     * Sends the camera and storage request again under code 1, if the activity still exists.
     */
    public void proceed() {
      MediasActivity mediasActivity = this.weakTarget.get();
      if (mediasActivity != null) {
        ActivityCompat.requestPermissions(mediasActivity, MediasActivityPermissionsDispatcher.PERMISSION_TAKEPHOTO, 1);
      }
    }

    @Override
    public void grant() {
      MediasActivity mediasActivity = this.weakTarget.get();
      if (mediasActivity != null) {
        mediasActivity.takePhoto(this.mediaType);
      }
    }

    /**
     * Reports a denial to the activity, if it still exists.
     */
    public void cancel() {
      MediasActivity mediasActivity = this.weakTarget.get();
      if (mediasActivity != null) {
        mediasActivity.onPermissionDenied();
      }
    }
  }

  static void takePhotoWithPermissionCheck(MediasActivity mediasActivity, MediaType mediaType, MediasActivityPermissionsDispatcherCallBack mediasActivityPermissionsDispatcherCallBack) {
    if (PermissionUtils.hasSelfPermissions(mediasActivity, PERMISSION_TAKEPHOTO)) {
      mediasActivity.takePhoto(mediaType);
      return;
    }
    // Stored before asking, so a later grant resumes takePhoto with the same mediaType.
    PENDING_TAKEPHOTO = new MediasActivityTakePhotoPermissionRequest(mediasActivity, mediaType);
    ActivityCompat.requestPermissions(mediasActivity, PERMISSION_TAKEPHOTO, 1);
    if (mediasActivityPermissionsDispatcherCallBack != null) {
      // The callback fires right after the request is sent, not after the user answers it.
      mediasActivityPermissionsDispatcherCallBack.requestPermissions();
    }
  }

  /**
   * Follows the same flow as takePhotoWithPermissionCheck but checks the audio permission alone. A
   * grant still leads to takePhoto with the given media type.
   */
  static void takePhotoWithPermissionCheckAudio(MediasActivity mediasActivity, MediaType mediaType, MediasActivityPermissionsDispatcherCallBack mediasActivityPermissionsDispatcherCallBack) {
    if (PermissionUtils.hasSelfPermissions(mediasActivity, PERMISSION_AUDIO)) {
      mediasActivity.takePhoto(mediaType);
      return;
    }
    PENDING_TAKEPHOTO = new MediasActivityTakePhotoPermissionRequest(mediasActivity, mediaType);
    ActivityCompat.requestPermissions(mediasActivity, PERMISSION_AUDIO, 1);
    if (mediasActivityPermissionsDispatcherCallBack != null) {
      mediasActivityPermissionsDispatcherCallBack.requestPermissions();
    }
  }
}
