/*
 * Request body naming a survey by its sid and cid.
 */
package com.prilaren.userresearch.data.model;

public class SurveyOpenedTimesRequest {

    public int sid;

    public int cid;
}
