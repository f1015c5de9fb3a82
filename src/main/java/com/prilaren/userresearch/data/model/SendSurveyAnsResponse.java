/*
 * Response body for submitting survey answers: a result code and an integer data field.
 */
package com.prilaren.userresearch.data.model;

public class SendSurveyAnsResponse {

    public int resultCode;

    public int data;
}
