/*
 * Fetches a user-research survey from a server and posts back answers and open counts over HTTP,
 * through one shared instance per process. loadSurvey must run first: it records the base address,
 * posts a check request, keeps the returned sid and cid, then fetches the survey by those ids.
 * sendAnswer, reportOpenedTimes, getSid, getCid and findContent all read the state it leaves
 * behind. Every request goes through postJson as an asynchronous JSON POST, and results reach
 * callers through runOnMain so listeners run on the main thread. A successful answer stores true
 * under the survey's sid in private preferences.
 */
package com.prilaren.userresearch.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.prilaren.userresearch.UserResearchActivity;
import com.prilaren.userresearch.data.model.CheckSurveyNeededResponse;
import com.prilaren.userresearch.data.model.SendSurveyAnsRequest;
import com.prilaren.userresearch.data.model.SendSurveyAnsResponse;
import com.prilaren.userresearch.data.model.SurveyContent;
import com.prilaren.userresearch.data.model.SurveyModel;
import com.prilaren.userresearch.data.model.SurveyOpenedTimesRequest;
import com.prilaren.utils.JsonUtil;
import com.prilaren.utils.LogUtil;
import com.prilaren.utils.AppContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class UserResearchManager {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * manager.
     */
    private static volatile UserResearchManager instance;

    /**
     * Shared by all requests, with 120-second connect, read and write timeouts set in the
     * constructor.
     */
    private OkHttpClient client;

    /**
     * Set by loadSurvey; endpoint paths are appended with no separator, so the value needs its own
     * trailing one.
     */
    private String baseUrl;

    /**
     * Holds the last check result; getSid and getCid read their ids from it and give -1 while it
     * or its data is absent.
     */
    private CheckSurveyNeededResponse checkResponse;
    private SendSurveyAnsResponse sendResponse;
    /**
     * Survey from the last successful fetch; while null, findContent returns null and
     * reportOpenedTimes sends nothing.
     */
    private SurveyModel survey;

    private SharedPreferences preferences;

    private UserResearchManager() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        clientBuilder.connectTimeout(120L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(120L, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(120L, TimeUnit.SECONDS);
        client = clientBuilder.build();
    }

    public int getCid() {
        if (checkResponse != null && checkResponse.data != null) {
            return checkResponse.data.cid;
        }
        return -1;
    }

    /**
     * Linear scan of the loaded survey's contents; returns the first entry whose contentId
     * matches, or null when none matches or no survey is loaded.
     */
    public SurveyContent findContent(int contentId) {
        if (survey != null) {
            for (SurveyContent content : survey.svContents) {
                if (contentId == content.contentId) {
                    return content;
                }
            }
        }
        return null;
    }

    public int getSid() {
        if (checkResponse != null && checkResponse.data != null) {
            return checkResponse.data.sid;
        }
        return -1;
    }

    /** Sets the survey server's address and loads the survey it has for this device; the callback gets it, or null. */
    public void loadSurvey(String url, final app.crash.Callback<SurveyModel> callback) {
        baseUrl = url;
        // First step: an empty JSON object is posted to the check endpoint to learn whether a
        // survey is waiting.
        postJson(baseUrl + "sv/check", "{}", new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                checkResponse = JsonUtil.fromJson(response.body().string(), CheckSurveyNeededResponse.class);
                // A sid below zero, including the -1 given when the response or its data is
                // missing, means no survey, so the callback gets null and the second request is
                // never sent.
                if (getSid() < 0) {
                    runOnMain(() -> callback.onResult(null));
                    return;
                }
                SurveyOpenedTimesRequest request = new SurveyOpenedTimesRequest();
                request.sid = getSid();
                request.cid = getCid();
                // Second step, chained inside the first callback so it runs only after sid and cid
                // are known.
                postJson(baseUrl + "sv/get", JsonUtil.toJson(request), new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        survey = JsonUtil.fromJson(response.body().string(), SurveyModel.class);
                        // OkHttp runs these callbacks on its own worker threads, so the result is
                        // posted to the main thread before the caller sees it.
                        runOnMain(() -> callback.onResult(survey));
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnMain(() -> callback.onResult(null));
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                runOnMain(() -> callback.onResult(null));
            }
        });
    }

    public void sendAnswer(SendSurveyAnsRequest request, UserResearchActivity.SendAnswerCallback listener) {
        String dataString = JsonUtil.toJson(request);
        postJson(baseUrl + "ans/send", dataString, new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.body() == null) {
                    return;
                }
                String result = response.body().string();

                sendResponse = JsonUtil.fromJson(result, SendSurveyAnsResponse.class);
                if (sendResponse == null) {
                    return;
                }

                // Success needs both resultCode 100 and data 1; anything else reports false. On
                // success the sid becomes the key, e.g. sid 42 is saved as "42" with value true.
                if (sendResponse.resultCode == 100 && sendResponse.data == 1) {
                    saveBoolean(Integer.toString(survey.sid), true);
                    runOnMain(() -> listener.onResult(true));
                } else {
                    runOnMain(() -> listener.onResult(false));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.log("UserResearchManager", "send survey answer failed");
                runOnMain(() -> listener.onResult(false));
            }
        });
    }

    private void postJson(String url, String content, Callback callback) {
        // The body is sent as UTF-8 JSON; enqueue returns at once and the callback fires later,
        // off the main thread.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), (content));
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(requestBody);
        Request request = requestBuilder.build();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /**
     * The outer check avoids locking once the instance exists; the inner one stops two threads
     * that both saw null from each building one.
     */
    public static UserResearchManager getInstance() {
        if (instance == null) {
            synchronized (UserResearchManager.class) {
                if (instance == null) {
                    instance = new UserResearchManager();
                }
            }
        }
        return instance;
    }

    /**
     * Preferences are opened lazily on first save, from AppContext.context, under the file name
     * "UserResearchManager".
     */
    private void ensurePreferences() {
        if (preferences == null) {
            preferences = AppContext.context.getSharedPreferences("UserResearchManager", Context.MODE_PRIVATE);
        }
    }

    private void runOnMain(Runnable action) {
        // Posting to a Handler on the main looper moves callback delivery from the network thread
        // to the UI thread.
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * Reports the current sid and cid without waiting for or using the outcome; nothing is sent
     * until a survey has loaded.
     */
    public void reportOpenedTimes() {
        SurveyOpenedTimesRequest request = new SurveyOpenedTimesRequest();
        if (survey != null) {
            request.sid = getSid();
            request.cid = getCid();
            postJson(baseUrl + "ans/oc/m", JsonUtil.toJson(request), new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {

                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // ignore error
                }
            });
        }
    }

    public void setSurveyShown(boolean shown) {}

    public void setSurveyClosed(boolean closed) {}

    private void saveBoolean(String key, boolean value) {
        ensurePreferences();
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putBoolean(key, value).apply();
    }

}
