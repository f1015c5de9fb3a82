/*
 * A survey identified by sid, together with its ordered list of content items.
 */
package com.prilaren.userresearch.data.model;

import java.util.List;

public class SurveyModel {

    public int sid;

    public List<SurveyContent> svContents;
}
