/*
 * Client for the AI task server. Each call builds a request body, posts it to the base address
 * plus a path, and delivers a parsed result to a Callback. post turns a request bean into JSON, or
 * sends {} when there is no bean. enqueueRaw adds the URL, sends the request with OkHttp and
 * parses the reply into a ServerResponse that wraps the given data class. dataOf then reduces that
 * wrapper to its data, or to null on any failure. Network results reach callbacks on OkHttp's
 * worker thread, not on the caller's thread.
 */
package app.server;

import com.calvinia.muscle.aimuscle.server.request.PUTextArtGetResultReq;
import com.calvinia.muscle.aimuscle.server.request.PUTextArtStageReq;
import com.calvinia.muscle.aimuscle.server.request.QueryProCardReq;
import com.calvinia.muscle.aimuscle.server.request.UnidreamP2PAsyncInferVo;
import com.calvinia.muscle.aimuscle.server.respond.ApiContentConfig;
import com.calvinia.muscle.aimuscle.server.respond.NoticeInfo;
import com.calvinia.muscle.aimuscle.server.respond.QueryProCardInfo;
import com.calvinia.muscle.aimuscle.server.respond.QueryTaskResultResponse;
import com.calvinia.muscle.aimuscle.server.respond.QueryTaskStatusVO;
import com.calvinia.muscle.aimuscle.server.respond.ServerResponse;
import com.calvinia.muscle.aimuscle.server.respond.TextArtAsyncInferVO;
import com.calvinia.muscle.aimuscle.server.respond.UploadResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import ai.processor.ProcessTask;
import app.cdn.CdnManager;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * AI服务器接口。基址为 baseUrl；CdnManager.useTestHost 时使用 CdnManager.testBaseUrl。
 */
public class TextArtApi {

    /**
     * Mutable and read through getBaseUrl on each request. It must end with a slash, because paths
     * such as textart/submit are appended to it directly.
     */
    public static String baseUrl = "https://ai.resource-com.example/";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Unknown JSON fields are ignored, so the server can add fields without breaking parsing. One
     * configured mapper is shared by all requests.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final OkHttpClient client = new OkHttpClient();

    public interface Callback<T> {
        void onResult(T result);
    }

    private static final TextArtApi instance = new TextArtApi();

    public static TextArtApi getInstance() {
        return instance;
    }

    /**
     * Chosen on every call, so flipping CdnManager.useTestHost affects requests started afterwards
     * but not those already enqueued.
     */
    static String getBaseUrl() {
        return CdnManager.useTestHost ? CdnManager.testBaseUrl : baseUrl;
    }

    /**
     * Sends the file as the multipart field "file" under its own name, with a zip media type. The
     * callback gets the upload data, or null.
     */
    public void uploadTextArt(String path, Callback<Float> progress, Callback<UploadResponse> callback) {
        File file = new File(path);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/zip"), file))
                .build();
        enqueue(client, "textart/upload", body, UploadResponse.class, callback);
    }

    /**
     * Copies the task's prompt, both cfg weights and the uploaded fileUrl into the request, with a
     * consume count of one and the device locale string, for example zh_CN.
     */
    public void submitTask(ProcessTask task, Callback<TextArtAsyncInferVO> callback) {
        UnidreamP2PAsyncInferVo req = new UnidreamP2PAsyncInferVo();
        req.prompt = task.prompt;
        req.textCfg = task.textCfg;
        req.imgCfg = task.imgCfg;
        req.promptImg = task.fileUrl;
        req.consumeCount = 1;
        req.locale = Locale.getDefault().toString();
        post("textart/submit", req, TextArtAsyncInferVO.class, response -> {
            // A GPU rejection is reported as a non-null VO with resultCode -10008 instead of null,
            // so callers can tell it apart from other failures.
            if (response != null && response.gpuReject()) {
                TextArtAsyncInferVO vo = new TextArtAsyncInferVO();
                vo.resultCode = -10008;
                callback.onResult(vo);
                return;
            }
            callback.onResult(response != null && response.successful() ? response.data : null);
        });
    }

    public void queryTaskStatus(ProcessTask task, Callback<QueryTaskStatusVO> callback) {
        PUTextArtStageReq req = new PUTextArtStageReq();
        req.taskId = task.taskId;
        // Sends only taskId; the callback gets the status data, or null.
        post("textart/stage", req, QueryTaskStatusVO.class, dataOf(callback));
    }

    public void queryTaskResults(List<ProcessTask> tasks, Callback<QueryTaskResultResponse> callback) {
        // Joins the ids with commas and no spaces. For example, tasks with ids a and b give "a,b",
        // and an empty list sends an empty string.
        StringBuilder ids = new StringBuilder();
        for (ProcessTask task : tasks) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(task.taskId);
        }
        PUTextArtGetResultReq req = new PUTextArtGetResultReq();
        req.taskIds = ids.toString();
        post("textart/result", req, QueryTaskResultResponse.class, dataOf(callback));
    }

    public void queryProCard(Callback<QueryProCardInfo> callback) {
        post("procard/query", new QueryProCardReq(), QueryProCardInfo.class, dataOf(callback));
    }

    public void getNoticeBoard(Callback<NoticeInfo> callback) {
        // A null request makes post send {} as the body.
        post("notice/info", null, NoticeInfo.class, dataOf(callback));
    }

    public void getBoardConfig(Callback<ApiContentConfig> callback) {
        post("notice/content", null, ApiContentConfig.class, dataOf(callback));
    }

    /**
     * Collapses a wrapper to its data. A null response (network, HTTP or parse failure) and an
     * unsuccessful one both give null, so callers cannot tell these cases apart.
     */
    private static <T> Callback<ServerResponse<T>> dataOf(Callback<T> callback) {
        return response -> callback.onResult(response != null && response.successful() ? response.data : null);
    }

    /**
     * A serialization failure reports null right away on the caller's thread, unlike network
     * results, which arrive on OkHttp's thread.
     */
    private <T> void post(String path, Object req, Class<T> cls, Callback<ServerResponse<T>> callback) {
        String json;
        try {
            json = req == null ? "{}" : MAPPER.writeValueAsString(req);
        } catch (IOException e) {
            callback.onResult(null);
            return;
        }
        enqueueRaw(client, path, RequestBody.create(JSON, json), cls, callback);
    }

    /**
     * For callers that want only the data; it wraps the callback with dataOf before sending.
     */
    private static <T> void enqueue(OkHttpClient client, String path, RequestBody body, Class<T> cls,
                                    Callback<T> callback) {
        enqueueRaw(client, path, body, cls, dataOf(callback));
    }

    /**
     * Package-private so ServerApi can reuse the same URL building, sending and parsing steps.
     */
    static <T> void enqueueRaw(OkHttpClient client, String path, RequestBody body, Class<T> cls,
                               Callback<ServerResponse<T>> callback) {
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException when the base address plus path
            // is not a valid http or https URL; this is reported as null instead of crashing.
            request = new Request.Builder().url(getBaseUrl() + path).post(body).build();
        } catch (IllegalArgumentException e) {
            callback.onResult(null);
            return;
        }
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ServerResponse<T> result = null;
                try {
                    // A non-2xx status or a missing body leaves the result null without reading
                    // anything; parse errors are logged and also give null.
                    if (response.isSuccessful() && response.body() != null) {
                        // Builds the generic type ServerResponse<cls>, so Jackson fills data with
                        // the requested class instead of a map.
                        JavaType type = MAPPER.getTypeFactory().constructParametricType(ServerResponse.class, cls);
                        result = MAPPER.readValue(response.body().string(), type);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally frees the connection in every case, including non-2xx
                    // responses whose body was never read.
                    response.close();
                }
                // Runs after the body is closed, with null for a failed status, a missing body or
                // a parse error.
                callback.onResult(result);
            }
        });
    }
}
