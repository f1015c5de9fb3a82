/*
 * Drives the support chat end to end: each test starts three loopback servers, reaches
 * FeedbackActivity by clicking from the home screen through settings, then waits through
 * Flow.await for results that arrive off the main thread. shownTexts lays the message list out and
 * reads its text rows, firstOption finds the first quick-question row, and send types and submits
 * a message. The assertions compare what the list shows with what the desk server recorded.
 */
package com.prilaren.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.BillingServer;
import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.FeedbackServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.activity.SettingActivity;
import com.calvinia.muscle.editor.cn.R;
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

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private MockWebServer cdn;
    private BillingServer billing;
    private FeedbackServer desk;

    /**
     * Fresh servers for each test keep one test's recorded requests out of the next.
     */
    @Before
    public void startServers() throws Exception {
        cdn = CdnServer.start();
        billing = BillingServer.start();
        desk = FeedbackServer.start();
    }

    @After
    public void stopServers() throws Exception {
        cdn.shutdown();
        billing.server.shutdown();
        desk.server.shutdown();
    }

    private FeedbackActivity openChat() {
        MainActivity home = Flow.home();
        Flow.click(home.findViewById(R.id.ivBtnSetting));
        SettingActivity settings = (SettingActivity) Flow.next(home);
        Flow.click(settings.findViewById(R.id.rlBtnContactUsCn));
        FeedbackActivity chat = (FeedbackActivity) Flow.next(settings);
        // the chat's worker thread has loaded the saved conversation state (a new one replies to nothing, id -1)
        Flow.await(() -> TalkManager.getInstance().hasRepliedSince(-1));
        return chat;
    }

    private static List<String> shownTexts(FeedbackActivity chat) {
        RecyclerView list = chat.findViewById(R.id.rv_messages);
        // RecyclerView creates child rows only while laying out, so the list is measured and laid
        // out here before its children are read; the 100000-pixel bound leaves room for every
        // message, not just a screen's worth.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 100000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.chat_item_content_text);
            // Rows without this text view are skipped instead of failing.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Reads the current children without laying out again, and returns null until some row holds a
     * non-empty option list, which makes it usable as an await condition.
     */
    private static View firstOption(FeedbackActivity chat) {
        RecyclerView list = chat.findViewById(R.id.rv_messages);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView options = list.getChildAt(i).findViewById(R.id.rv_options);
            if (options != null && options.getChildCount() > 0) {
                return options.getChildAt(0);
            }
        }
        return null;
    }

    private static void send(FeedbackActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_input)).setText(text);
        Flow.click(chat.findViewById(R.id.btn_send));
    }

    @Test
    public void contactUsOpensTheChatWhichGreetsSendsTheUsersMessageAndShowsTheDesksReply() {
        FeedbackActivity chat = openChat();
        Flow.await(() -> shownTexts(chat).contains(FeedbackServer.GREETING));

        send(chat, "My export has a watermark");

        Flow.await(() -> shownTexts(chat).contains(FeedbackServer.REPLY));
        List<String> texts = shownTexts(chat);
        // The user's message must sit above the desk's reply in the list.
        assertTrue(texts.indexOf("My export has a watermark") < texts.indexOf(FeedbackServer.REPLY));
        assertTrue(desk.stored("My export has a watermark"));
        // The input box is cleared once the message has been sent.
        assertEquals("", ((EditText) chat.findViewById(R.id.et_input)).getText().toString());
    }

    @Test
    public void questionOptionBringsItsAnswerWithTheRefundButton() {
        FeedbackActivity chat = openChat();
        Flow.await(() -> firstOption(chat) != null);
        assertEquals(FeedbackServer.QUESTION, ((TextView) firstOption(chat).findViewById(R.id.tv_content)).getText().toString());

        Flow.click(firstOption(chat));

        Flow.await(() -> shownTexts(chat).contains(FeedbackServer.ANSWER));
        assertTrue(desk.stored(FeedbackServer.QUESTION));
        RecyclerView list = chat.findViewById(R.id.rv_messages);
        // The answer is the last row of the list laid out by the shownTexts call in the await
        // above.
        View answer = list.getChildAt(list.getChildCount() - 1);
        assertEquals(FeedbackServer.ANSWER, ((TextView) answer.findViewById(R.id.chat_item_content_text)).getText().toString());
        assertEquals(View.VISIBLE, answer.findViewById(R.id.tv_refund).getVisibility());
    }

    @Test
    public void messageWithAKeywordBringsTheKeywordReply() {
        FeedbackActivity chat = openChat();
        // Also waits for the keyword list request, so the message below goes out only after the
        // desk has been asked for keywords.
        Flow.await(() -> shownTexts(chat).contains(FeedbackServer.GREETING) && desk.called("guest/list/keyword"));

        send(chat, "I want a refund");

        Flow.await(() -> shownTexts(chat).contains(FeedbackServer.KEYWORD_REPLY));
        // The keyword reply takes the place of the generic reply instead of being added to it.
        assertTrue(!shownTexts(chat).contains(FeedbackServer.REPLY));
    }

    @Test
    public void messageTheDeskCannotTakeShowsTheNetworkError() throws Exception {
        FeedbackActivity chat = openChat();
        Flow.await(() -> shownTexts(chat).contains(FeedbackServer.GREETING));
        // Stopping the desk before sending makes the send request fail.
        desk.server.shutdown();

        send(chat, "Hello?");

        String error = RuntimeEnvironment.getApplication().getString(R.string.network_error);
        Flow.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The failed message is not added to the list.
        assertTrue(!shownTexts(chat).contains("Hello?"));
    }
}
