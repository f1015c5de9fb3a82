/*
 * Runs a MockWebServer whose dispatcher strips the leading slash from each request path, records
 * it, and hands it with the request to answer under the desk's own lock; the returned JSON becomes
 * the response body, and any exception, an unknown path included, becomes a bare 400. State builds
 * up across calls: stored messages take their 1-based position as id, each refund submission
 * becomes a record numbered from 1 and adds one to the unread count, and listing progress returns
 * every record and resets that count. called and stored let a test query the same state under the
 * same lock.
 */
package com.calvinia.muscle.editor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prilaren.feedback.manager.FeedbackManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Loopback stand-in for the feedback desk behind FeedbackManager.baseUrl: the chat's auto replies, question options
 * and their answers, keyword replies and stored messages (MessageRepository), and the refund reasons, uploads,
 * orders, progress and unread count (FeedbackManager).
 */
public final class FeedbackServer {

    /**
     * Public so a test can look for the very strings the desk serves; KEYWORD is the only keyword
     * offered and the only one keyword/reply answers.
     */
    public static final String GREETING = "Hello, what can we do for you?";
    public static final String REPLY = "Thank you, we have your message and will answer soon.";
    public static final String QUESTION = "How do I remove the watermark?";
    public static final String ANSWER = "Become VIP on the Pro page; your exports then have no watermark.";
    public static final String KEYWORD = "refund";
    public static final String KEYWORD_REPLY = "Tap Apply for a refund below a reply to ask for your money back.";

    /**
     * One mapper both parses request bodies and writes every response.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * start binds this server, and its root URL becomes FeedbackManager.baseUrl.
     */
    public final MockWebServer server = new MockWebServer();
    /** Messages the desk has stored, in order. */
    public final List<JsonNode> messages = new ArrayList<>();
    /** Refund requests as the app sent them, in order. */
    public final List<JsonNode> refunds = new ArrayList<>();
    /** The desk's own numbers for the apps and devices (tokens) it has heard from, from 1. */
    private final Map<String, Long> apps = new HashMap<>();
    /**
     * Keyed by the token sent with a refund; a refund without a token maps under a null key, which
     * HashMap accepts.
     */
    private final Map<String, Long> users = new HashMap<>();
    /** The desk's refund records, in the shape of WechatRefund. */
    private final List<ObjectNode> records = new ArrayList<>();
    /**
     * Byte size of each upload's whole request body, in order; the count also names the URL
     * returned for it.
     */
    public final List<Long> uploads = new ArrayList<>();
    /**
     * Every path requested, duplicates kept, including requests that then failed with 400.
     */
    public final List<String> paths = new ArrayList<>();
    /**
     * Refunds submitted since the last progress listing.
     */
    private int unread;

    /** Starts the desk and points the app at it. */
    public static FeedbackServer start() throws IOException {
        // The desk object doubles as the lock shared by the dispatcher, called and stored.
        FeedbackServer desk = new FeedbackServer();
        desk.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath().substring(1);
                try {
                    // MockWebServer serves requests on its own threads, so answers and the test's
                    // reads through called and stored must not interleave.
                    synchronized (desk) {
                        desk.paths.add(path);
                        // The path is recorded before answer runs, so a failing request still
                        // counts for called.
                        return new MockResponse().setBody(MAPPER.writeValueAsString(desk.answer(path, request)));
                    }
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        desk.server.start();
        // The URL ends in "/", so the app's relative paths arrive as /guest/..., which the
        // dispatcher strips to the case keys below.
        FeedbackManager.baseUrl = desk.server.url("/").toString();
        return desk;
    }

    private JsonNode answer(String path, RecordedRequest request) throws IOException {
        ObjectNode response = MAPPER.createObjectNode();
        switch (path) {
            // Two replies ordered by rid, one question with qid 7 whose extend field is itself a
            // JSON string setting supportRefund, and one answer tied to it through quesId 7.
            case "guest/list/autoreply": {
                ArrayNode replies = response.putArray("rList");
                addReply(replies, 1, GREETING);
                addReply(replies, 2, REPLY);
                ObjectNode question = response.putArray("qList").addObject();
                question.put("qid", 7);
                question.put("cQues", QUESTION);
                question.put("eQues", QUESTION);
                question.put("extend", "{\"supportRefund\":1}");
                ObjectNode answer = response.putArray("qtrList").addObject();
                answer.put("qtrId", 1);
                answer.put("quesId", 7);
                answer.put("cnReply", ANSWER);
                return response;
            }
            case "guest/list/keyword":
                return MAPPER.createArrayNode().add(KEYWORD);
            case "guest/list/keyword/reply": {
                ArrayNode replies = MAPPER.createArrayNode();
                // A body without keywords iterates as empty and gets []; each entry equal to
                // KEYWORD, even a repeat, stores one new message and returns its id.
                for (JsonNode keyword : MAPPER.readTree(request.getBody().readUtf8()).path("keywords")) {
                    if (KEYWORD.equals(keyword.asText())) {
                        replies.addObject().put("msg", KEYWORD_REPLY).put("msgId", store(MAPPER.createObjectNode()
                                .put("msgContent", KEYWORD_REPLY)));
                    }
                }
                return replies;
            }
            case "guest/c/msg": {
                ArrayNode ids = response.putArray("msgIds");
                // With two messages already stored, a body of three msgs returns msgIds [3, 4, 5].
                for (JsonNode message : MAPPER.readTree(request.getBody().readUtf8()).path("msgs")) {
                    ids.add(store(message));
                }
                return response;
            }
            case "guest/c/msg/resolved":
                return response.put("resultCode", 0);
            case "guest/list/refund/reason": {
                ArrayNode reasons = response.putArray("reasons");
                reasons.addObject().put("shortText", "重复扣款");
                reasons.addObject().put("shortText", "其他原因");
                return response;
            }
            // The first upload is answered with /files/1.png, the second with /files/2.png, since
            // the size is read after the add.
            case "file/upload/v2":
                uploads.add(request.getBodySize());
                return response.put("imgUrl", server.url("/files/" + uploads.size() + ".png").toString());
            case "guest/c/refund/order": {
                JsonNode refund = MAPPER.readTree(request.getBody().readUtf8());
                refunds.add(refund);
                ObjectNode record = MAPPER.createObjectNode();
                // Record ids are 1-based positions in records, matching their order in the
                // progress list.
                record.put("id", records.size() + 1);
                // Tokens A, B, A get uids 1, 2, 1; app ids are numbered the same way in their own
                // map.
                record.put("uid", number(users, refund.path("token").textValue()));
                record.put("appId", number(apps, refund.path("appId").textValue()));
                for (String field : new String[] {"wxid", "wxorderNum", "refundReason", "refundReasonDetail",
                        "dealPics", "otherPics"}) {
                    // Copied as sent; Jackson stores an absent field as JSON null.
                    record.set(field, refund.get(field));
                }
                // An absent or non-numeric amount becomes 0.
                record.put("wxorderMoney", refund.path("wxorderMoney").floatValue());
                records.add(record);
                unread++;
                return response.put("resultCode", 0);
            }
            case "guest/list/refund/progress": {
                // One item per record in submission order, each with a single progress entry that
                // repeats the record's id, uid and appId, status 0 and the current time.
                ArrayNode list = response.putArray("refundProgress");
                for (ObjectNode record : records) {
                    ObjectNode item = list.addObject();
                    item.set("refund", record);
                    ObjectNode progress = item.putArray("refundProgressList").addObject();
                    progress.set("id", record.get("id"));
                    progress.set("workorderId", record.get("id"));
                    progress.set("uid", record.get("uid"));
                    progress.set("appId", record.get("appId"));
                    progress.put("progressStatus", 0);
                    progress.put("shortText", "提交成功");
                    progress.put("gmtCreate", System.currentTimeMillis());
                }
                // Listing counts as reading, so unreadcount reports 0 until the next refund.
                unread = 0;
                return response;
            }
            case "guest/refund/progress/unreadcount":
                return response.put("unreadCount", unread);
            default:
                // Caught in the dispatcher and answered with 400.
                throw new IllegalArgumentException(path);
        }
    }

    /**
     * rid also serves as rOrder, and both language fields carry the same text.
     */
    private static void addReply(ArrayNode replies, int rid, String text) {
        ObjectNode reply = replies.addObject();
        reply.put("rid", rid);
        reply.put("cContent", text);
        reply.put("eContent", text);
        reply.put("rOrder", rid);
    }

    /**
     * size + 1 yields the next number because entries are never removed.
     */
    private static long number(Map<String, Long> numbers, String key) {
        if (!numbers.containsKey(key)) {
            numbers.put(key, numbers.size() + 1L);
        }
        return numbers.get(key);
    }

    /**
     * The id handed back is the message's 1-based position, so ids from msg and keyword/reply
     * share one sequence.
     */
    private long store(JsonNode message) {
        messages.add(message);
        return messages.size();
    }

    public synchronized boolean called(String path) {
        return paths.contains(path);
    }

    /**
     * Matches a stored message by its msgContent text, exactly and case-sensitively.
     */
    public synchronized boolean stored(String content) {
        for (JsonNode message : messages) {
            if (content.equals(message.path("msgContent").asText())) {
                return true;
            }
        }
        return false;
    }
}
