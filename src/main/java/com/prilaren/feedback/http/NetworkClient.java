/*
 * Shared OkHttp wrapper for the feedback features: GET, form POST, JSON POST and multipart file
 * upload, each reporting through one MessageListener with either the body text or an HttpError.
 * Failures while building a request are reported at once on the caller's thread as
 * ParameterConstructError. get, request and requestWithBody run asynchronously, so their listener
 * is called on an OkHttp worker thread, while upload blocks the caller. Every response passes
 * through callback, which maps status, empty body and read failures to errors and closes the
 * response in a finally block.
 */
package com.prilaren.feedback.http;

import androidx.annotation.NonNull;

import com.prilaren.utils.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkClient {

    /**
     * Each request reports through one of these two methods.
     */
    public interface MessageListener {
        void onError(HttpError error, String errorMsg);

        void onSuccess(String result);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static NetworkClient instance;
    /**
     * Connecting may take 15 s, reading and writing 30 s each; one shared client lets requests
     * reuse pooled connections.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Created lazily; synchronized so concurrent first calls still share one instance.
     */
    public static synchronized NetworkClient getInstance() {
        if (instance == null) {
            instance = new NetworkClient();
        }
        return instance;
    }

    public void get(String url, MessageListener listener) {
        Request request;
        try {
            // An invalid URL throws while building and is reported as ParameterConstructError.
            request = new Request.Builder().url(url).get().build();
        } catch (Exception e) {
            listener.onError(HttpError.ParameterConstructError, e.getMessage());
            return;
        }
        enqueue(request, listener);
    }

    public void request(String url, Map<String, String> params, MessageListener listener) {
        Request request;
        try {
            FormBody.Builder body = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Null values are skipped, so their keys are not sent at all; a null map posts
                    // an empty form.
                    if (entry.getValue() != null) {
                        body.add(entry.getKey(), entry.getValue());
                    }
                }
            }
            request = new Request.Builder().url(url).post(body.build()).build();
        } catch (Exception e) {
            listener.onError(HttpError.ParameterConstructError, e.getMessage());
            return;
        }
        enqueue(request, listener);
    }

    public void requestWithBody(String url, Map<String, Object> body, MessageListener listener) {
        Request request;
        try {
            // A serialization failure is reported like any other build failure.
            String json = JsonUtil.writeValueAsString(body);
            request = new Request.Builder().url(url).post(RequestBody.create(json, JSON)).build();
        } catch (Exception e) {
            listener.onError(HttpError.ParameterConstructError, e.getMessage());
            return;
        }
        enqueue(request, listener);
    }

    public void upload(String url, File file, MessageListener listener) {
        Request request;
        try {
            // The file goes in one form part named "file" with its own name and a generic binary
            // type; its contents are read when the request is written.
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(file, MediaType.parse("application/octet-stream")))
                    .build();
            request = new Request.Builder().url(url).post(body).build();
        } catch (Exception e) {
            listener.onError(HttpError.ParameterConstructError, e.getMessage());
            return;
        }
        // On the calling thread: the refund form counts the answers of its uploads one after another.
        Call call = client.newCall(request);
        Callback callback = callback(listener);
        try {
            // execute blocks until the response arrives, so this must not run on the main thread;
            // results go through the same callback as async requests.
            callback.onResponse(call, call.execute());
        } catch (IOException e) {
            callback.onFailure(call, e);
        }
    }

    private void enqueue(Request request, final MessageListener listener) {
        // Completion runs on an OkHttp background thread; listeners must switch threads themselves
        // before touching views.
        client.newCall(request).enqueue(callback(listener));
    }

    private Callback callback(final MessageListener listener) {
        return new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                listener.onError(HttpError.NetwordError, e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful()) {
                        // Any non-2xx code becomes NetwordError with text such as "http 500",
                        // without reading the body.
                        listener.onError(HttpError.NetwordError, "http " + response.code());
                        return;
                    }
                    String result = body == null ? null : body.string();
                    if (result == null || result.isEmpty()) {
                        // A 2xx reply with no or an empty body counts as ResponseParseError, so
                        // onSuccess only ever gets non-empty text.
                        listener.onError(HttpError.ResponseParseError, "empty response");
                        return;
                    }
                    listener.onSuccess(result);
                } catch (IOException e) {
                    // A body read that fails midway also counts as a parse error.
                    listener.onError(HttpError.ResponseParseError, e.getMessage());
                } finally {
                    // Closing in finally releases the response on every path, including the early
                    // returns.
                    response.close();
                }
            }
        };
    }
}
