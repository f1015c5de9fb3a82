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
import com.prilaren.utils.SharedContext;

import j.a0;
import j.b0;
import j.e_2;
import j.f_2;
import j.u;
import j.w;
import j.z;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class UserResearchManager {

    private static volatile UserResearchManager instance;

    private w client;

    private String baseUrl;

    private CheckSurveyNeededResponse checkResponse;
    private SendSurveyAnsResponse sendResponse;
    private SurveyModel survey;

    private SharedPreferences preferences;

    private UserResearchManager() {
        w.b clientBuilder = new w().r();
        clientBuilder.d(120L, TimeUnit.SECONDS);
        clientBuilder.j(120L, TimeUnit.SECONDS);
        clientBuilder.l(120L, TimeUnit.SECONDS);
        client = clientBuilder.c();
    }

    public int getCid() {
        if (checkResponse != null && checkResponse.data != null) {
            return checkResponse.data.cid;
        }
        return -1;
    }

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

    public void sendAnswer(SendSurveyAnsRequest request, UserResearchActivity.SendAnswerCallback listener) {
        String dataString = JsonUtil.toJson(request);
        postJson(baseUrl + "ans/send", dataString, new f_2() {
            @Override
            public void a(e_2 call, final b0 response) throws IOException {
                if (response.g() == null) {
                    return;
                }
                String result = response.g().string();

                sendResponse = JsonUtil.fromJson(result, SendSurveyAnsResponse.class);
                if (sendResponse == null) {
                    return;
                }

                if (sendResponse.resultCode == 100 && sendResponse.data == 1) {
                    saveBoolean(Integer.toString(survey.sid), true);
                    runOnMain(() -> listener.onResult(true));
                } else {
                    runOnMain(() -> listener.onResult(false));
                }
            }

            @Override
            public void b(e_2 call, IOException e) {
                LogUtil.log("UserResearchManager", "send survey answer failed");
                runOnMain(() -> listener.onResult(false));
            }
        });
    }

    private void postJson(String url, String content, f_2 callback) {
        a0 requestBody = a0.d(u.d("application/json;charset=utf-8"), (content));
        z.a requestBuilder = new z.a();
        requestBuilder.j(url);
        requestBuilder.h(requestBody);
        z request = requestBuilder.b();
        e_2 call = client.s(request);
        call.T(callback);
    }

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

    private void ensurePreferences() {
        if (preferences == null) {
            preferences = SharedContext.context.getSharedPreferences("UserResearchManager", Context.MODE_PRIVATE);
        }
    }

    private void runOnMain(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public void reportOpenedTimes() {
        SurveyOpenedTimesRequest request = new SurveyOpenedTimesRequest();
        if (survey != null) {
            request.sid = getSid();
            request.cid = getCid();
            postJson(baseUrl + "ans/oc/m", JsonUtil.toJson(request), new f_2() {
                @Override
                public void a(e_2 call, b0 response) throws IOException {

                }

                @Override
                public void b(e_2 call, IOException e) {
                    // ignore error
                }
            });
        }
    }

    public void setSurveyShown(boolean shown) {}

    public void setSurveyClosed(boolean closed) {}

    private void saveBoolean(String key, boolean value) {
        ensurePreferences();
        preferences.edit().putBoolean(key, value).apply();
    }

}
