package com.calvinia.muscle.editor.net;

import j.w;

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

    private w client;

    public w getClient() {
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    w.b builder = new w().r();
                    builder.d(60, TimeUnit.SECONDS);
                    builder.j(60, TimeUnit.SECONDS);
                    builder.l(60, TimeUnit.SECONDS);
                    client = builder.c();
                    client.i().j(8);
                }
            }
        }
        return client;
    }
}
