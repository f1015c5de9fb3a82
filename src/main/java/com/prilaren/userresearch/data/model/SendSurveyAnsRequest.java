/*
 * Request body carrying answers for survey sid and cid; each Answer holds selected integers or
 * free text for one content item.
 */
package com.prilaren.userresearch.data.model;

import java.util.List;

public class SendSurveyAnsRequest {

    public int sid;

    public int cid;

    public List<Answer> answers;

    public static class Answer {
        public int contentId;
        public List<Integer> selected;
        public String text;
    }
}
