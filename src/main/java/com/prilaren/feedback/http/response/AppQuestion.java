/*
 * Question offered to the user, decoded from JSON and stored by LitePal. Its Chinese and English
 * texts are chosen by locale. A raw extend string is parsed on demand into a Jackson tree, so
 * single keys can be looked up without the caller parsing it.
 */
package com.prilaren.feedback.http.response;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Locale;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class AppQuestion extends DataSupport {
    @JsonProperty("qid")
    public Long qid;
    @JsonProperty("appId")
    public Long appId;
    @JsonProperty("cQues")
    public String cQues;
    @JsonProperty("eQues")
    public String eQues;
    @JsonProperty("inviteFlag")
    public boolean inviteFlag;
    @JsonProperty("hasReply")
    private Integer hasReply;

    @JsonProperty("extend")
    private String extend;
    /**
     * Parsed form of extend. It is neither stored by LitePal nor written to JSON, so it exists
     * only in memory and is rebuilt lazily by getDataFromExtend.
     */
    @JsonIgnore
    private @Column(ignore = true) JsonNode extendJsonNode;

    public Long getAppId() {
        return appId;
    }

    /**
     * Returns cQues when the default locale's language is "zh" (e.g. zh_TW) and eQues for any
     * other language.
     */
    @JsonIgnore
    public String getContent() {
        String language = Locale.getDefault().getLanguage();
        boolean isZh = language.equals("zh");
        return isZh ? cQues : eQues;
    }

    /**
     * Parses extend once and caches the tree. On a parse failure the cache stays null, so a later
     * call tries again. Returns null when extend is null or empty, cannot be parsed, or lacks the
     * key; e.g. extend {"a":1} with key "b" gives null.
     */
    public JsonNode getDataFromExtend(String key) {
        if (extendJsonNode == null && !TextUtils.isEmpty(extend)) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                extendJsonNode = objectMapper.readTree(extend);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        if (extendJsonNode != null) {
            return extendJsonNode.get(key);
        } else {
            return null;
        }
    }

    public Long getQid() {
        return qid;
    }

    public String getcQues() {
        return cQues;
    }

    public String geteQues() {
        return eQues;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public void setQid(Long qid) {
        this.qid = qid;
    }

    public void setcQues(String cQues) {
        this.cQues = cQues;
    }

    public void seteQues(String eQues) {
        this.eQues = eQues;
    }
}
