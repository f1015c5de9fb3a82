/*
 * Acts as a process-wide client for a feedback and refund service: it builds form or body
 * parameters, sends them through NetworkClient, parses JSON replies with JsonUtil and hands the
 * results to callbacks. setAppInfo has to run before any request, because each request reads appId
 * from the singleton, and every request except the upload also sends a device token. The token is
 * generated once and then kept in memory and in SharedPreferences. Static helpers shrink large
 * images into a private compress folder before upload and delete that folder and the media folder
 * on request.
 */
package com.prilaren.feedback.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.prilaren.feedback.FeedbackActivity;
import com.prilaren.feedback.http.response.ListRefundProgressResponse;
import com.prilaren.feedback.http.response.UnreadResponse;
import com.prilaren.feedback.http.response.UploadResponse;
import com.prilaren.feedback.http.response.WechatRefundReasonResponse;
import com.prilaren.feedback.http.HttpError;
import com.prilaren.feedback.http.NetworkClient;
import com.prilaren.feedback.request.WechatRefundRequest;
import com.prilaren.feedback.util.BitmapUtil;
import com.prilaren.utils.AppContext;
import com.prilaren.utils.FileUtils;
import com.prilaren.utils.JsonUtil;

import app.crash.Callback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FeedbackManager {

    public interface UploadCallback {
        void onUploadSuccess(UploadResponse uploadResponse);
        void onUploadError(HttpError error);
    }

    // base address of the feedback desk; tests point it at a loopback server
    public static String baseUrl = "https://support.feedback-desk.example/";

    /**
     * volatile, so a thread that sees a non-null reference from the unlocked check also sees a
     * fully built object.
     */
    private static volatile FeedbackManager instance;

    private String appId;//appid
    private String deviceUuid;//该手机的uuid

    public static FeedbackManager getInstance() {
        if (instance == null) {
            synchronized (FeedbackManager.class) {
                if (instance == null) {
                    instance = new FeedbackManager();
                }
            }
        }
        return instance;
    }

    /**
     * When the flag is true, only the text before the first dot is kept, so "banner.cfg" becomes
     * "banner". Otherwise the string is stored as given. A null argument stores a fixed
     * placeholder text in either case, so appId is non-null after this call.
     */
    public void setAppInfo(boolean fileName, String string) {
        if (fileName) {
            if (string != null) {
                String fileNamePre = string;
                String[] split = fileNamePre.split("\\.");
                appId = split[0];
            } else {
                appId = "没有传入广告名";
            }

        }else{
            if (string != null) {
                appId = string;
            }else{
                appId = "没有传入appId";
            }
        }
    }

    /**
     * Lazily loads the token. It comes from memory if present, then from the "feedback_config"
     * preferences, and is generated as a random UUID only when both are empty. The method is
     * synchronized, so concurrent first calls cannot create two different ids. apply() writes to
     * disk asynchronously. AppContext.context has to be set before the first call.
     */
    private synchronized String getDeviceUuid() {
        if (TextUtils.isEmpty(deviceUuid)) {
            SharedPreferences preferences = AppContext.context.getSharedPreferences("feedback_config", Context.MODE_PRIVATE);
            String uuid = preferences.getString("device_uuid", null);
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                preferences.edit().putString("device_uuid", uuid).apply();
            }
            this.deviceUuid = uuid;
        }
        return deviceUuid;
    }

    public String getToken() {
        return getDeviceUuid();
    }

    public void openFeedback(Activity activity) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    /**
     * Both a network error and a reply that fails to parse reach the callback as null, so callers
     * cannot tell them apart.
     */
    public void getRefundProgress(final Callback<ListRefundProgressResponse> callback) {
        Map<String, String> params = new HashMap<>(2);
        params.put("appId", appId);//产品appId
        params.put("token", getDeviceUuid());
        NetworkClient.getInstance().request(baseUrl + "guest/list/refund/progress", params, new NetworkClient.MessageListener() {
            @Override
            public void onError(HttpError error, String errMsg) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onSuccess(String resultStr) {
                ListRefundProgressResponse response = null;
                try {
                    response = JsonUtil.readValue(resultStr, ListRefundProgressResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onResult(response);
                }
            }
        });
    }

    public void getRefundReasons(final Callback<WechatRefundReasonResponse> callback) {
        Map<String, String> params = new HashMap<>(1);
        params.put("appId", appId);
        NetworkClient.getInstance().request(baseUrl + "guest/list/refund/reason", params, new NetworkClient.MessageListener() {
            @Override
            public void onError(HttpError error, String errMsg) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onSuccess(String resultStr) {
                WechatRefundReasonResponse response = null;
                try {
                    response = JsonUtil.readValue(resultStr, WechatRefundReasonResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onResult(response);
                }
            }
        });
    }

    /**
     * Falls back to 0 on a network error, a parse failure or a null parsed response, so the
     * callback always receives a number.
     */
    public void getUnreadRefundCount(final Callback<Integer> callback) {
        Map<String, String> params = new HashMap<>(2);
        params.put("appId", appId);//产品appId
        params.put("token", getDeviceUuid());
        NetworkClient.getInstance().request(baseUrl + "guest/refund/progress/unreadcount", params, new NetworkClient.MessageListener() {
            @Override
            public void onError(HttpError error, String errMsg) {
                if (callback != null) {
                    callback.onResult(0);
                }
            }

            @Override
            public void onSuccess(String resultStr) {
                UnreadResponse response = null;
                try {
                    response = JsonUtil.readValue(resultStr, UnreadResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onResult(response == null ? 0 : response.unreadCount);
                }
            }
        });
    }

    /**
     * The caller's request object is modified: its appId and token are overwritten before being
     * copied into the body map. Replies go unparsed to the listener.
     */
    public void submitRefund(WechatRefundRequest request, NetworkClient.MessageListener listener) {
        request.appId = appId;
        request.token = getDeviceUuid();
        Map<String, Object> param = new HashMap<>();
        param.put("appId", request.appId);
        param.put("token", request.token);
        param.put("wxorderNum", request.wxorderNum);
        param.put("wxorderMoney", request.wxorderMoney);
        param.put("refundReason", request.refundReason);
        param.put("refundReasonDetail", request.refundReasonDetail);
        param.put("dealPics", request.dealPics);
        param.put("otherPics", request.otherPics);
        param.put("wxid", request.wxid);

        NetworkClient.getInstance().requestWithBody(baseUrl + "guest/c/refund/order", param, listener);
    }

    /**
     * A reply that fails to parse still goes to onUploadSuccess, but with a null response, so the
     * callback has to check for null.
     */
    public void uploadFile(File file, final UploadCallback callback) {
        NetworkClient.getInstance().upload(baseUrl + "file/upload/v2", file, new NetworkClient.MessageListener() {
            @Override
            public void onError(HttpError error, String errMsg) {
                if (callback != null) {
                    callback.onUploadError(error);
                }
            }

            @Override
            public void onSuccess(String resultStr) {
                UploadResponse response = null;
                try {
                    response = JsonUtil.readValue(resultStr, UploadResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onUploadSuccess(response);
                }
            }
        });
    }

    /**
     * Images are resized only when the shorter side exceeds 720. Example: 1080x1920 has a minimum
     * of 1080, so a scaled copy is written and its path returned. 720x1280 has a minimum of
     * exactly 720 and keeps the original path, which is also returned after an IOException. The
     * copy keeps the source's file name, so two sources with the same name map to the same target
     * path.
     */
    public static String compressImage(Context context, String path) {
        try {
            BitmapFactory.Options options = BitmapUtil.decodeBounds(path);
            if(Math.min(options.outWidth, options.outHeight) > 720) {
                File newFile = new File(getCompressDir(context) + "/" + FileUtils.getFileName(path));
                FileUtils.prepareFile(newFile);
                BitmapUtil.saveBitmap(BitmapUtil.decodeScaled(path, 720), newFile);
                return newFile.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    public static void clearAllCache(Context context) {
        clearCompressCache(context);
        clearMediaCache(context);
    }

    public static void clearCompressCache(Context context) {
        File compressDir = new File(getCompressDir(context));
        if (compressDir.exists()) {
            FileUtils.deleteFile(compressDir);
        }
    }

    public static void clearMediaCache(Context context) {
        File mediaDir = new File(getMediaDir(context));
        if (mediaDir.exists()) {
            FileUtils.deleteFile(mediaDir);
        }
    }

    /**
     * Both cache folders live under the app's internal files directory, so the clear methods touch
     * only this app's private storage.
     */
    public static String getMediaDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/feedback/media";
    }

    public static String getCompressDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/feedback/compress";
    }

}
