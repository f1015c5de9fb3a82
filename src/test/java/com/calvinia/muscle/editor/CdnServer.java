package com.calvinia.muscle.editor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.cdn.CdnManager;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Loopback stand-in for the app's CDN: serves the files the app ships under src/main/assets by their path, and
 * points the app's CDN setting (CdnManager.useTestHost / testBaseUrl) at itself. The privacy and terms pages it serves
 * are under src/test/resources/cdn.
 */
public final class CdnServer {

    /**
     * Only the static start is used; no instances are made.
     */
    private CdnServer() {
    }

    public static MockWebServer start() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath().substring(1);
                // A path is looked up under the shipped assets first, so a file in both folders is
                // served from assets.
                File file = new File("src/main/assets", path);
                if (!file.isFile()) {
                    file = new File("src/test/resources/cdn", path);
                }
                // The bare root and missing files get 404.
                if (path.isEmpty() || !file.isFile()) {
                    return new MockResponse().setResponseCode(404);
                }
                try {
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (IOException e) {
                    // A file that exists but cannot be read gets 500.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
        // Set after start so the URL is known; Flow.loopback reads useTestHost to decide whether
        // to start another CDN.
        CdnManager.useTestHost = true;
        CdnManager.testBaseUrl = server.url("/").toString();
        return server;
    }
}
