/*
 * Fetches JSON with an HTTP GET and turns it into an object of a given class, reporting the
 * outcome through a ResultCallback. request enqueues the call on the shared client, and the
 * response body goes to parseAndDeliver. Failures from building the request, the network, reading
 * the body or parsing all go to notifyError. notifyError reports I/O failures to CdnManager and
 * passes an ApiError to the callback.
 */
package com.calvinia.muscle.editor.net;

import com.bumptech.glide.load.HttpException;
import com.prilaren.utils.JsonUtil;

import app.cdn.CdnManager;

import com.calvinia.muscle.editor.net.error.ApiError;
import com.calvinia.muscle.editor.net.error.ErrorConstants;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class HttpHelper {

    public interface ResultCallback<T> {
        void onError(ApiError error);
        void onSuccess(T data);
    }

    /**
     * A null callback makes this a no-op, so the CdnManager report is skipped too; any error that
     * gets through reaches the callback with the server-error code.
     */
    private static <T> void notifyError(String url, Exception exception, ResultCallback<T> callback) {
        if (callback == null) {
            return;
        }
        if (exception instanceof IOException) {
            if (exception instanceof HttpException) {
                CdnManager.getInstance().onRequestError(null, ((HttpException) exception).getStatusCode(), url);
            } else {
                CdnManager.getInstance().onRequestError(((IOException) exception), -1, url);
            }
        }
        callback.onError(new ApiError(ErrorConstants.serverError.getCode(), exception.getMessage()));
    }

    /**
     * A parse IOException goes through notifyError, so it is also reported to CdnManager with code
     * -1 when it is not an HttpException.
     */
    private static <T> void parseAndDeliver(String targetUrl, String rawJson, Class<T> clz, ResultCallback<T> callback) {
        if (callback == null) {
            return;
        }
        try {
            T t = JsonUtil.readValue(rawJson, clz);
            callback.onSuccess(t);
        } catch (IOException e) {
            notifyError(targetUrl, e, callback);
        }
    }

    public static <T> void request(String targetUrl, Class<T> clz, ResultCallback<T> callback) {
        try {
            OkHttpClient client = HttpClientHolder.getInstance().getClient();
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(targetUrl);
            reqBuilder.get();
            Request request = reqBuilder.build();
            // enqueue returns at once; OkHttp runs these callbacks on its background threads, so
            // ResultCallback is not called on the UI thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    notifyError(targetUrl, e, callback);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The body is read as text whatever the status code; string() consumes the
                        // body, so it can be read only once.
                        String rawJson = response.body().string();
                        parseAndDeliver(targetUrl, rawJson, clz, callback);
                    } catch (IOException e) {
                        notifyError(targetUrl, e, callback);
                    }
                }
            });
        } catch (Exception e) {
            // Catches synchronous failures, such as Request.Builder rejecting a malformed URL with
            // IllegalArgumentException.
            notifyError(targetUrl, e, callback);
        }

    }
}
