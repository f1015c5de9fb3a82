/*
 * Serves every request from one dispatcher. Each path is logged, and any path starting with a
 * failing prefix gets a 500. Fixed endpoints get a JSON envelope built by ok, and other paths fall
 * through to test files, task result photos and then app assets. Uploads, submitted tasks and the
 * card count are shared state that later requests read: submit spends a card and stores the task
 * body, and a result photo is found through the task's promptImg naming an upload. start also
 * points CdnManager at this server.
 */
package com.calvinia.muscle.aimuscle;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvinia.muscle.editor.Flow;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.cdn.CdnManager;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Loopback stand-in for the AI muscle server and the CDN behind CdnManager.testBaseUrl: keeps the uploaded zips,
 * hands out task ids, reports stages, serves the uploaded photo back as the task's result, counts the user's cards;
 * any other path is served from {@link #files} (CDN files a test puts up) or src/main/assets.
 */
public final class AiServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public final MockWebServer server = new MockWebServer();
    /**
     * Upload bytes keyed by generated ids such as f1.
     */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /**
     * Parsed submit bodies keyed by task id; resultImage reads promptImg from them.
     */
    public final Map<String, JsonNode> tasks = new ConcurrentHashMap<>();
    public final Map<String, String> files = new ConcurrentHashMap<>();
    /**
     * Path prefixes, not exact paths, that answer 500.
     */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /**
     * Not thread-safe on its own, so every access synchronises on the list; MockWebServer
     * dispatches off the test thread.
     */
    public final List<String> paths = new ArrayList<>();
    /**
     * Spent by each accepted submit and reported as free by procard/query.
     */
    public volatile int freeCards = 3;
    /**
     * When set, every known task's result is a -1 error with this message and no data.
     */
    public volatile String taskError;
    /**
     * One counter for both uploads and tasks, so after one upload the first task id is t2.
     */
    private final AtomicInteger ids = new AtomicInteger();

    public static AiServer start() throws IOException {
        AiServer ai = new AiServer();
        ai.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return ai.answer(request);
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        ai.server.start();
        CdnManager.useTestHost = true;
        // The base URL exists only after start, so it is set here.
        CdnManager.testBaseUrl = ai.server.url("/").toString();
        return ai;
    }

    private MockResponse answer(RecordedRequest request) throws IOException {
        // Drops the leading slash, e.g. /textart/submit becomes textart/submit.
        String path = request.getRequestUrl().encodedPath().substring(1);
        synchronized (paths) {
            paths.add(path);
        }
        // Checked before every route, so a failing prefix also hides files and assets.
        for (String prefix : failing) {
            if (path.startsWith(prefix)) {
                return new MockResponse().setResponseCode(500);
            }
        }
        switch (path) {
            case "textart/upload":
                return upload(request);
            case "textart/submit": {
                // The body is parsed before the card check, so a malformed body fails with 500
                // even with no cards left.
                JsonNode req = MAPPER.readTree(request.getBody().readUtf8());
                if (freeCards <= 0) {
                    // No card left: error code -1, no data, nothing spent.
                    return ok(null, -1);
                }
                freeCards--;
                String taskId = "t" + ids.incrementAndGet();
                tasks.put(taskId, req);
                Map<String, Object> vo = new LinkedHashMap<>();
                vo.put("taskId", taskId);
                vo.put("pos", 0);
                vo.put("sec", 0);
                return ok(vo, 100);
            }
            case "textart/stage": {
                Map<String, Object> vo = new LinkedHashMap<>();
                // Every stage poll reports status 1 at position 0.
                vo.put("status", 1);
                vo.put("pos", 0);
                vo.put("sec", 0);
                return ok(vo, 100);
            }
            case "textart/result":
                // taskIds is a single comma-separated string.
                return results(MAPPER.readTree(request.getBody().readUtf8()).path("taskIds").asText());
            case "procard/query": {
                Map<String, Object> vo = new LinkedHashMap<>();
                vo.put("free", freeCards);
                vo.put("vipGift", 0);
                vo.put("extraBuy", 0);
                return ok(vo, 100);
            }
            case "notice/info":
            case "notice/content":
            case "api/switch":
                return ok(new LinkedHashMap<>(), 100);
            default:
                break;
        }
        // Test files take precedence over result photos and assets.
        if (files.containsKey(path)) {
            return new MockResponse().setBody(files.get(path));
        }
        if (path.startsWith("r/")) {
            byte[] image = resultImage(path.substring(2));
            return image == null ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setBody(new Buffer().write(image));
        }
        // Relative to the working directory; the empty root path and directories give 404.
        File file = new File("src/main/assets", path);
        if (path.isEmpty() || !file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
    }

    private MockResponse upload(RecordedRequest request) throws IOException {
        String type = request.getHeader("Content-Type");
        // Everything after boundary= (9 characters) is taken as the boundary.
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            // Only the first part is stored; an empty multipart gets error -1.
            MultipartReader.Part part = reader.nextPart();
            if (part == null) {
                return ok(null, -1);
            }
            String id = "f" + ids.incrementAndGet();
            uploads.put(id, part.body().readByteArray());
            Map<String, Object> vo = new LinkedHashMap<>();
            // resultImage later takes the last segment of this URL as the upload key.
            vo.put("fileUrl", server.url("/f/" + id).toString());
            return ok(vo, 100);
        }
    }

    private MockResponse results(String taskIds) throws IOException {
        Map<String, Object> results = new LinkedHashMap<>();
        for (String taskId : taskIds.split(",")) {
            // Unknown ids are left out of the results map rather than reported.
            if (!tasks.containsKey(taskId)) {
                continue;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            Map<String, Object> data = new LinkedHashMap<>();
            if (taskError != null) {
                result.put("resultCode", -1);
                result.put("msg", taskError);
                data = null;
            } else {
                result.put("resultCode", 100);
                data.put("enhanceState", 1);
                data.put("resultUrl", server.url("/r/" + taskId).toString());
            }
            // An error result carries data null.
            result.put("data", data);
            results.put(taskId, result);
        }
        Map<String, Object> vo = new LinkedHashMap<>();
        vo.put("results", results);
        return ok(vo, 100);
    }

    /** The photo (first .jpg) of the zip that the task's promptImg names. */
    public byte[] resultImage(String taskId) throws IOException {
        JsonNode task = tasks.get(taskId);
        if (task == null) {
            return null;
        }
        String url = task.path("promptImg").asText();
        // e.g. promptImg .../f/f1 looks up upload f1.
        byte[] zip = uploads.get(url.substring(url.lastIndexOf('/') + 1));
        if (zip == null) {
            return null;
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Returns the first .jpg entry, read until the stream reports the entry's end.
                if (entry.getName().endsWith(".jpg")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    return out.toByteArray();
                }
            }
        }
        return null;
    }

    /**
     * Entry names in the order the zip stores them.
     */
    public List<String> zipEntries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    public boolean requested(String path) {
        synchronized (paths) {
            return paths.contains(path);
        }
    }

    /**
     * Wraps data in an envelope whose success is true and msg empty only for code 100; any other
     * code gives msg error.
     */
    private static MockResponse ok(Object data, int code) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", code == 100);
        body.put("resultCode", code);
        body.put("msg", code == 100 ? "" : "error");
        body.put("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(MAPPER.writeValueAsString(body));
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** The shown view (an in-window dialog's too) whose text is {@code text}, or null. */
    public static View findText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    private static View findText(View view, String text) {
        // Depth-first; a TextView matches when its text equals the given string and it is shown,
        // and the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the app's 500 ms double-tap throttle (Throttle.isIntervalElapsedWithin, wall clock) pass. */
    public static void pastThrottle() {
        // Waits over 550 ms of wall clock, 50 ms beyond the throttle.
        long start = System.currentTimeMillis();
        Flow.await(() -> System.currentTimeMillis() - start > 550);
    }
}
