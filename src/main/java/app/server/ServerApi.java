/*
 * Fetches the server's switch config by posting an empty JSON object through
 * TextArtApi.enqueueRaw. It therefore shares that class's base address, test-host switch and
 * response parsing, and its callback runs on an OkHttp worker thread.
 */
package app.server;

import com.calvinia.muscle.aimuscle.server.respond.ApiSwitchConfig;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * 服务器开关接口，与 TextArtApi 同一基址。
 */
public class ServerApi {

    private static final ServerApi instance = new ServerApi();

    private final OkHttpClient client = new OkHttpClient();

    public static ServerApi getInstance() {
        return instance;
    }

    public void getApiSwitch(TextArtApi.Callback<ApiSwitchConfig> callback) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{}");
        // The callback gets the data only for a successful reply, and null for any failure.
        TextArtApi.enqueueRaw(client, "api/switch", body, ApiSwitchConfig.class,
                response -> callback.onResult(response != null && response.successful() ? response.data : null));
    }
}
