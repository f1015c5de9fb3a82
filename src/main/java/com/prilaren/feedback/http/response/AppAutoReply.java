/*
 * Holds one auto-reply entry that Jackson decodes from JSON. It carries a Chinese and an English
 * text, and getReplyContent returns one of them according to the device's default language. It
 * also carries a refund-support extension and two flags that are kept out of JSON.
 */
package com.prilaren.feedback.http.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppAutoReply {
    @JsonProperty("rid")
    public Long rid;
    @JsonProperty("appId")
    public Long appId;
    @JsonProperty("cContent")
    public String cContent;
    @JsonProperty("eContent")
    public String eContent;
    @JsonProperty("rOrder")
    public Integer rOrder;

    /**
     * This field is typed as the nested RefundExtend below, not the top-level class of that name
     * in this package. It starts non-null, so a reply without extendObj still reads supportRefund
     * as 0.
     */
    @JsonProperty("extendObj")
    public RefundExtend extendObj = new RefundExtend();

    @JsonIgnore
    public boolean isQuestionAutoReply;
    @JsonIgnore
    public boolean isReplyForQues;

    @JsonIgnore
    private long time = System.currentTimeMillis();

    @JsonIgnore
    public String getFormatTime() {
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
        return dateFormat.format(new Date(time));
    }

    @JsonIgnore
    public String getReplyContent() {
        // Returns cContent only when the language code is "zh" (e.g. zh_CN or zh_TW); any other
        // language, such as en_US, gets eContent.
        String language = Locale.getDefault().getLanguage();
        boolean isZh = language.equals("zh");
        return isZh ? cContent : eContent;
    }

  public static class RefundExtend {
        @JsonProperty("supportRefund")
        public int supportRefund ;
    }
}
