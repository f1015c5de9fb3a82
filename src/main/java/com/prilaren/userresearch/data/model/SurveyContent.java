package com.prilaren.userresearch.data.model;

import java.util.List;

/**
 * One item of a survey, identified by contentId.
 */
public class SurveyContent {

    public int contentId;

    public String title;

    // 0 = single choice, 1 = multi choice, 2 = fill blank
    public int type;

    public List<Option> options;
}
