package com.prilaren.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.BillingServer;
import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.activity.SettingActivity;
import com.calvinia.muscle.editor.cn.R;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.prilaren.feedback.manager.FeedbackManager;
import com.prilaren.feedback.message.TalkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String GREETING = "Hello, what can we do for you?";

    private MockWebServer cdn;
    private BillingServer billing;
    private MockWebServer desk;
    /** Messages the desk has stored, in order. */
    private final List<JsonNode> stored = new ArrayList<>();

    @Before
    public void startServers() throws Exception {
        cdn = CdnServer.start();
        billing = BillingServer.start();
        desk = new MockWebServer();
        desk.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getRequestUrl().encodedPath().substring(1);
                try {
                    return new MockResponse().setBody(MAPPER.writeValueAsString(answer(path, request.getBody().readUtf8())));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        desk.start();
        FeedbackManager.baseUrl = desk.url("/").toString();
    }

    @After
    public void stopServers() throws Exception {
        cdn.shutdown();
        billing.server.shutdown();
        desk.shutdown();
    }

    private JsonNode answer(String path, String body) throws Exception {
        switch (path) {
            case "guest/list/autoreply": {
                ObjectNode response = MAPPER.createObjectNode();
                ObjectNode reply = response.putArray("rList").addObject();
                reply.put("rid", 1);
                reply.put("cContent", GREETING);
                reply.put("eContent", GREETING);
                reply.put("rOrder", 1);
                ObjectNode question = response.putArray("qList").addObject();
                question.put("qid", 7);
                question.put("cQues", "How do I remove the watermark?");
                question.put("eQues", "How do I remove the watermark?");
                response.putArray("qtrList");
                return response;
            }
            case "guest/list/keyword":
                return MAPPER.createArrayNode();
            case "guest/c/msg": {
                ArrayNode ids = MAPPER.createObjectNode().putArray("msgIds");
                synchronized (stored) {
                    for (JsonNode message : MAPPER.readTree(body).path("msgs")) {
                        stored.add(message);
                        ids.add(stored.size());
                    }
                }
                ObjectNode response = MAPPER.createObjectNode();
                response.set("msgIds", ids);
                return response;
            }
            default:
                throw new IllegalArgumentException(path);
        }
    }

    private FeedbackActivity openChat() {
        MainActivity home = Flow.home();
        Flow.click(home.findViewById(R.id.ivBtnSetting));
        SettingActivity settings = (SettingActivity) Flow.next(home);
        Flow.click(settings.findViewById(R.id.rlBtnContactUsCn));
        FeedbackActivity chat = (FeedbackActivity) Flow.next(settings);
        // the chat's worker thread has loaded the saved conversation state (a new one replies to nothing, id -1)
        BillingServer.await(() -> TalkManager.getInstance().hasRepliedSince(-1));
        return chat;
    }

    private static List<String> shownTexts(FeedbackActivity chat) {
        RecyclerView list = chat.findViewById(R.id.rv_messages);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 100000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.chat_item_content_text);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void contactUsOpensTheChatWhichGreetsAndSendsTheUsersMessage() {
        FeedbackActivity chat = openChat();
        BillingServer.await(() -> shownTexts(chat).contains(GREETING));
        RecyclerView list = chat.findViewById(R.id.rv_messages);
        int before = list.getAdapter().getItemCount();

        ((EditText) chat.findViewById(R.id.et_input)).setText("My export has a watermark");
        Flow.click(chat.findViewById(R.id.btn_send));

        BillingServer.await(() -> shownTexts(chat).contains("My export has a watermark"));
        assertTrue(list.getAdapter().getItemCount() > before);
        synchronized (stored) {
            assertEquals("My export has a watermark", stored.get(stored.size() - 1).path("msgContent").asText());
        }
        assertEquals("", ((EditText) chat.findViewById(R.id.et_input)).getText().toString());
    }

    @Test
    public void messageTheDeskCannotTakeShowsTheNetworkError() throws Exception {
        FeedbackActivity chat = openChat();
        BillingServer.await(() -> shownTexts(chat).contains(GREETING));
        desk.shutdown();

        ((EditText) chat.findViewById(R.id.et_input)).setText("Hello?");
        Flow.click(chat.findViewById(R.id.btn_send));

        String error = RuntimeEnvironment.getApplication().getString(R.string.network_error);
        BillingServer.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!shownTexts(chat).contains("Hello?"));
    }
}
