/*
 * Bean for a per-question-type auto reply, filled by Jackson through its setters. Its
 * getReplayContent chooses among three reply texts: cnReply for the domestic app version,
 * otherwise gpReplyCn or gpReply according to the default locale's language.
 */
package com.prilaren.feedback.http.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.prilaren.feedback.AppVersion;

import java.util.Locale;

public class AppQuesTypeReply {
    private Long qtrId;
    private Long quesId;
    private Long appId;


    /*
     * cnReply: 国内自动回复用这条
     * gpReply: 国际版英文自动回复
     * gpReplyCn: 国际版中文自动回复
     * */

    private String gpReply;
    private String gpReplyCn;
    private String cnReply;


    /*
     * {"supportRefund": 1}
     */
    private RefundExtend extendObj = new RefundExtend();

    public Long getAppId() {
        return appId;
    }

    public String getCnReply() {
        return cnReply;
    }

    public RefundExtend getExtendObj() {
        return extendObj;
    }

    public String getGpReply() {
        return gpReply;
    }


    public String getGpReplyCn() {
        return gpReplyCn;
    }

    public Long getQtrId() {
        return qtrId;
    }

    public Long getQuesId() {
        return quesId;
    }

    /**
     * Kept out of JSON. The version check comes first, so VERSION_CN returns cnReply even on a
     * Chinese-locale device. Any other version returns gpReplyCn on a zh_CN device (language "zh")
     * and gpReply on en_US.
     */
    @JsonIgnore
    public String getReplayContent(AppVersion appVersion) {
        if (appVersion == AppVersion.VERSION_CN) return cnReply;
        String language = Locale.getDefault().getLanguage();
        boolean isZh = language.equals("zh");
        return isZh ? gpReplyCn : gpReply;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public void setCnReply(String cnReply) {
        this.cnReply = cnReply;
    }

    public void setExtendObj(RefundExtend extendObj) {
        this.extendObj = extendObj;
    }

    public void setGpReply(String gpReply) {
        this.gpReply = gpReply;
    }

    public void setGpReplyCn(String gpReplyCn) {
        this.gpReplyCn = gpReplyCn;
    }

    public void setQtrId(Long qtrId) {
        this.qtrId = qtrId;
    }

    public void setQuesId(Long quesId) {
        this.quesId = quesId;
    }
}
