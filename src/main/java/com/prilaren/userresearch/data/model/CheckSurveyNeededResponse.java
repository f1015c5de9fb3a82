/*
 * Response body of a survey check: a result code plus cid and sid.
 */
package com.prilaren.userresearch.data.model;

public class CheckSurveyNeededResponse {

    public int resultCode;

    public Data data;

    public static class Data {
        public int cid;
        public int sid;
    }
}
