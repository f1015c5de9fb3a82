package com.calvinia.muscle.editor.net;

import com.bumptech.glide.load.HttpException;
import com.prilaren.utils.JsonUtil;

import app.cdn.CdnManager;

import com.calvinia.muscle.editor.net.error.ApiError;
import com.calvinia.muscle.editor.net.error.ErrorConstants;

import j.b0;
import j.e_2;
import j.f_2;
import j.w;
import j.z;

import java.io.IOException;

public class HttpHelper {

    public interface ResultCallback<T> {
        void onError(ApiError error);
        void onSuccess(T data);
    }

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
            w client = HttpClientHolder.getInstance().getClient();
            z.a reqBuilder = new z.a();
            reqBuilder.j(targetUrl);
            reqBuilder.c();
            z request = reqBuilder.b();
            client.s(request).T(new f_2() {
                @Override
                public void b(e_2 call, IOException e) {
                    notifyError(targetUrl, e, callback);
                }

                @Override
                public void a(e_2 call, b0 response) throws IOException {
                    try {
                        String rawJson = response.g().string();
                        parseAndDeliver(targetUrl, rawJson, clz, callback);
                    } catch (IOException e) {
                        notifyError(targetUrl, e, null);
                    }
                }
            });
        } catch (Exception e) {
            notifyError(targetUrl, e, callback);
        }

    }
}
