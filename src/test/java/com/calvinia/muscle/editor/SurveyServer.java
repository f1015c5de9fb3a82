/*
 * Runs a MockWebServer that parses each request body as JSON outside the lock, then answers by
 * path under the survey's own lock; a body that is not JSON, or a path with no case, gets a bare
 * 400. Unlike the other servers, start sets no app address: a test takes the base from url and
 * passes it to the app itself. Answers sent to the survey accumulate in answers.
 */
package com.calvinia.muscle.editor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Loopback stand-in for the user-research survey server that UserResearchManager.loadSurvey is pointed at: it has one
 * survey (sid 3) with one single-choice question, and keeps the answers sent to it.
 */
public final class SurveyServer {

    /**
     * Used by both sv/check and sv/get, so the survey the check points to is the one get returns.
     */
    public static final int SID = 3;
    public static final String QUESTION = "How often do you edit photos?";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Each survey owns its server; url reads its root address once start has bound it.
     */
    public final MockWebServer server = new MockWebServer();
    public final List<JsonNode> answers = new ArrayList<>();

    public static SurveyServer start() throws IOException {
        SurveyServer survey = new SurveyServer();
        survey.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath().substring(1);
                try {
                    // Parsing before taking the lock keeps a bad body from holding it; every path,
                    // sv/check included, needs a JSON body.
                    JsonNode body = MAPPER.readTree(request.getBody().readUtf8());
                    synchronized (survey) {
                        return new MockResponse().setBody(MAPPER.writeValueAsString(survey.answer(path, body)));
                    }
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        survey.server.start();
        return survey;
    }

    public String url() {
        return server.url("/").toString();
    }

    private JsonNode answer(String path, JsonNode body) {
        ObjectNode response = MAPPER.createObjectNode();
        switch (path) {
            case "sv/check":
                // 100 with data carrying cid 1 and sid 3 is how this server reports that a survey
                // is waiting.
                response.put("resultCode", 100);
                response.putObject("data").put("cid", 1).put("sid", SID);
                return response;
            case "sv/get": {
                response.put("sid", SID);
                ObjectNode content = response.putArray("svContents").addObject();
                content.put("contentId", 1);
                content.put("title", QUESTION);
                // Type 0 with three options is the single survey question.
                content.put("type", 0);
                ArrayNode options = content.putArray("options");
                options.addObject().put("content", "Every day");
                options.addObject().put("content", "Every week");
                options.addObject().put("content", "Rarely");
                return response;
            }
            case "ans/send":
                // The whole request body is kept in arrival order, unchecked, for a test to
                // inspect.
                answers.add(body);
                return response.put("resultCode", 100).put("data", 1);
            // Acknowledged with 100; nothing is kept.
            case "ans/oc/m":
                return response.put("resultCode", 100);
            default:
                // Caught in the dispatcher and answered with 400.
                throw new IllegalArgumentException(path);
        }
    }
}
