/*
 * Lazily creates one shared OkHttpClient for the app's HTTP calls and hands it out through a
 * lazily created singleton holder.
 */
package com.calvinia.muscle.editor.net;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class HttpClientHolder {

    public static HttpClientHolder instance;

    public static HttpClientHolder getInstance() {
        if (instance == null) {
            synchronized (HttpClientHolder.class) {
                if (instance == null) {
                    instance = new HttpClientHolder();
                }
            }
        }
        return instance;
    }

    private HttpClientHolder() {

    }

    private OkHttpClient client;

    /**
     * Built on the first call under the holder's lock, with 60-second connect, read and write
     * timeouts and the dispatcher limited to 8 running requests per host; later calls return the
     * same client.
     */
    public OkHttpClient getClient() {
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                    builder.connectTimeout(60, TimeUnit.SECONDS);
                    builder.readTimeout(60, TimeUnit.SECONDS);
                    builder.writeTimeout(60, TimeUnit.SECONDS);
                    client = builder.build();
                    client.dispatcher().setMaxRequestsPerHost(8);
                }
            }
        }
        return client;
    }
}
