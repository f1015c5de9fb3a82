/*
 * Checks and requests Android runtime permissions for an activity and reports the outcome through
 * a single PermissionCallback. A status check combines checkSelfPermission with the AppOps state
 * for the permissions listed in permissionOpNames, so an op set to MODE_IGNORED counts as denied
 * even when the permission is granted. requestPermissions either reports true at once or asks
 * through the fragment or the activity, showing a tip dialog while the system prompt is up.
 * onRequestPermissionsResult, which the host must forward, closes that dialog and reports the
 * result. Static helpers show a dialog that can open this app's details screen in system settings.
 */
package com.calvinia.muscle.editor.agreement;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.ConfirmDialog2;
import com.calvinia.muscle.editor.dialog.TipDialog;

import java.util.HashMap;
import java.util.Map;

public class PermissionHelper {

    /**
     * Sent with every request and matched in onRequestPermissionsResult, which ignores any other
     * code.
     */
    private static int requestCode = 10;
    /**
     * Maps a permission name to its AppOps operation. The map is filled only on API 23 and later,
     * and permissions missing from it are judged by checkSelfPermission alone.
     */
    public static final Map<String, String> permissionOpNames = new HashMap<>();

    static {
        if (Build.VERSION.SDK_INT >= 23) {
            permissionOpNames.put("android.permission.READ_EXTERNAL_STORAGE", "android:read_external_storage");
            permissionOpNames.put("android.permission.WRITE_EXTERNAL_STORAGE", "android:write_external_storage");
            permissionOpNames.put("android.permission.CAMERA", "android:camera");
        }
    }

    /**
     * The confirm button carries the "later" text and only dismisses. The cancel button carries
     * the "setting" text and opens the application details settings for this package before
     * dismissing.
     */
    public static void showSettingsDialog(final Activity activity, String title, String message) {
        final ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(activity);
        confirmDialog2.setTitle(title);
        confirmDialog2.setMessage(message);
        confirmDialog2.setConfirmText(activity.getString(R.string.later));
        confirmDialog2.setCancelText(activity.getString(R.string.setting));
        confirmDialog2.setListener(new ConfirmDialog2.ButtonListener() {
            @Override
            public void onConfirm() {
                confirmDialog2.dismiss();
            }

            @Override
            public void onCancel() {
                activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", activity.getPackageName(), (String) null)));
                confirmDialog2.dismiss();
            }
        });
        confirmDialog2.show();
    }

    /**
     * Same as showSettingsDialog except that the title is hidden through setHideTitle(true).
     */
    public static void showSettingsDialogNotCancelable(final Activity activity, String title, String message, boolean z) {
        final ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(activity);
        confirmDialog2.setTitle(title);
        confirmDialog2.setMessage(message);
        confirmDialog2.setConfirmText(activity.getString(R.string.later));
        confirmDialog2.setCancelText(activity.getString(R.string.setting));
        confirmDialog2.setHideTitle(true);
        confirmDialog2.setListener(new ConfirmDialog2.ButtonListener() {
            @Override
            public void onConfirm() {
                confirmDialog2.dismiss();
            }

            @Override
            public void onCancel() {
                activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", activity.getPackageName(), (String) null)));
                confirmDialog2.dismiss();
            }
        });
        confirmDialog2.show();
    }

    private TipDialog dialog;
    private Activity activity;
    private Context context;
    private PermissionCallback callback;
    private Fragment fragment;

    //region constructor
    public PermissionHelper(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.context = activity;
        this.callback = callback;
    }
    //endregion

    public boolean checkPermissions(String[] permissions, boolean notifyDenied) {
        // Returns false at the first permission that fails and true when all pass, including for
        // an empty array. Only an AppOps op in MODE_IGNORED can call the callback, and then only
        // when notifyDenied is true and a callback exists; a plainly denied permission returns
        // false without a callback.
        for (String permission : permissions) {
            AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
            String opName = permissionOpNames.get(permission);
            if (appOpsManager == null || opName == null) {
                if (ContextCompat.checkSelfPermission(this.context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } else if (appOpsManager.checkOp(opName, Process.myUid(), this.context.getPackageName()) == AppOpsManager.MODE_IGNORED) {
                PermissionCallback permissionCallback = this.callback;
                if (permissionCallback == null || !notifyDenied) {
                    return false;
                }
                permissionCallback.onResult(false);
                return false;
            } else if (ContextCompat.checkSelfPermission(this.context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions(String[] permissions) {
        boolean granted = true;
        // The empty loop stops at the first permission that isPermissionGranted rejects: for
        // [granted, denied] it ends with granted false at index 1. An empty array leaves granted
        // true and reports success.
        for (int index = 0; index < permissions.length && (granted = isPermissionGranted(permissions[index])); index++) {
        }
        if (!granted) {
            // 没有获得全部权限
            if (fragment != null) {
                // A set fragment takes precedence, and this route shows no tip dialog.
                fragment.requestPermissions(permissions, requestCode);
            } else if (activity != null) {
                androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
                // The tip dialog appears after the system request is issued and is closed in
                // onRequestPermissionsResult.
                showPermissionTipDialog(activity,
                        activity.getString(R.string.media_permission_tip),
                        String.format(activity.getString(R.string.media_permission_message), activity.getString(org.litepal.R.string.app_name)));
            }
        } else {
            // 已获得全部权限
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    /**
     * Applies the same rule as checkPermissions: an AppOps op in MODE_IGNORED means not granted,
     * whatever checkSelfPermission says.
     */
    private boolean isPermissionGranted(String permission) {
        AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
        String opName = permissionOpNames.get(permission);
        if (appOpsManager != null && opName != null && appOpsManager.checkOp(opName, Process.myUid(), this.context.getPackageName()) == AppOpsManager.MODE_IGNORED) {
            return false;
        }
        return ContextCompat.checkSelfPermission(this.context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        if (code != requestCode) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        // Starting from grantResults.length > 0 makes an empty result count as denied; one denied
        // entry among several also gives false.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted = allGranted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            PermissionCallback permissionCallback = this.callback;
            if (permissionCallback != null) {
                permissionCallback.onResult(true);
            }
        } else {
            PermissionCallback permissionCallback2 = this.callback;
            if (permissionCallback2 != null) {
                permissionCallback2.onResult(false);
            }
        }
    }


    /**
     * Only one tip dialog is tracked: an open one is dismissed and replaced by the new one.
     */
    public void showPermissionTipDialog(Activity activity, String title, String content) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        TipDialog tipDialog = new TipDialog(activity);
        tipDialog.setTitle(title);
        tipDialog.setMessage(content);
        this.dialog = tipDialog;
        this.dialog.show();
    }

    /**
     * 权限申请结果回调
     */
    public interface PermissionCallback {
        void onResult(boolean result);
    }
}
