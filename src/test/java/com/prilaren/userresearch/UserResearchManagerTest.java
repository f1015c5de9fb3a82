/*
 * Robolectric test of the survey flow through the UserResearchManager singleton. It loads a survey
 * from a local SurveyServer and builds one SingleChoiceView per option of the first question into
 * a vertical LinearLayout added over MainActivity. It then clicks the second option, whose
 * listener sends an answer request, and checks the send result, the sid and selected index the
 * server received, and a shared-preferences flag kept under the survey id. The server starts
 * before the test and is shut down after it.
 */
package com.prilaren.userresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.SurveyServer;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.cn.R;
import com.fasterxml.jackson.databind.JsonNode;
import com.prilaren.userresearch.b.UserResearchManager;
import com.prilaren.userresearch.d.SingleChoiceView;
import com.prilaren.userresearch.data.model.Option;
import com.prilaren.userresearch.data.model.SendSurveyAnsRequest;
import com.prilaren.userresearch.data.model.SurveyContent;
import com.prilaren.userresearch.data.model.SurveyModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The README's survey example: load a survey, show its question with the userresearch.d views, send the answer. */
@RunWith(RobolectricTestRunner.class)
public class UserResearchManagerTest {

    private SurveyServer surveyServer;

    @Before
    public void startServer() throws Exception {
        surveyServer = SurveyServer.start();
    }

    @After
    public void stopServer() throws Exception {
        surveyServer.server.shutdown();
    }

    @Test
    public void surveyLoadsShowsItsQuestionAndSendsTheChosenAnswer() {
        MainActivity home = Flow.home();
        UserResearchManager manager = UserResearchManager.getInstance();
        // One-element arrays let the callbacks store results that the test thread polls with
        // Flow.await. The slot stays null until the callback runs.
        SurveyModel[] loaded = new SurveyModel[1];
        manager.loadSurvey(surveyServer.url(), survey -> loaded[0] = survey);
        Flow.await(() -> loaded[0] != null);

        SurveyContent question = loaded[0].svContents.get(0);
        assertEquals(SurveyServer.QUESTION, question.title);
        LinearLayout container = new LinearLayout(home);
        container.setOrientation(LinearLayout.VERTICAL);
        // Boxed Boolean, so null means no reply yet and await can tell that apart from a false
        // result.
        Boolean[] sent = new Boolean[1];
        for (int i = 0; i < question.options.size(); i++) {
            // The anonymous listener cannot capture the changing loop variable, so the index is
            // copied here and becomes the answer's selected index.
            final int index = i;
            SingleChoiceView view = new SingleChoiceView(home);
            view.bind(question.options.get(i), new SingleChoiceView.SingleChoiceListener() {
                @Override
                public void onOptionClick(Option option) {
                    SendSurveyAnsRequest.Answer answer = new SendSurveyAnsRequest.Answer();
                    answer.contentId = question.contentId;
                    answer.selected = Collections.singletonList(index);
                    SendSurveyAnsRequest request = new SendSurveyAnsRequest();
                    // Both ids come from the manager, and the check below expects sid to equal
                    // SurveyServer.SID. The manager must therefore still hold the loaded survey's
                    // ids at click time.
                    request.sid = manager.getSid();
                    request.cid = manager.getCid();
                    request.answers = Collections.singletonList(answer);
                    manager.sendAnswer(request, success -> sent[0] = success);
                }

                @Override
                public void onPicClick(String url) {
                }
            });
            container.addView(view);
        }
        home.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Flow.idle(100);

        // Child 1 is the second option, so the request carries index 1. The check below reads that
        // value back from answers[0].selected[0] in the body the server received.
        Flow.click(container.getChildAt(1).findViewById(R.id.single_option));
        Flow.await(() -> sent[0] != null);

        assertTrue(sent[0]);
        synchronized (surveyServer) {
            JsonNode received = surveyServer.answers.get(0);
            assertEquals(SurveyServer.SID, received.path("sid").asInt());
            assertEquals(1, received.path("answers").get(0).path("selected").get(0).asInt());
        }
        // After a successful send, the UserResearchManager preferences must hold true under the
        // survey id written as a string.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("UserResearchManager", Context.MODE_PRIVATE)
                .getBoolean(String.valueOf(SurveyServer.SID), false));
    }
}
