/*
 * Holds one tutorial entry as mapped from JSON: a name, an icon, title and content in eleven
 * variants each, keywords and an "only" filter string. getTitleByLanguage and getContentByLanguage
 * read LanguageUtils.getLanguageId and pick the matching suffixed field, giving the base field to
 * StringDefaults.orDefault as the default. onlyImage and onlyVideo test the filter string.
 * downloadState and the two filter constants carry @JsonIgnore, so the mapping leaves them out.
 */
package com.calvinia.muscle.editor.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvinia.muscle.editor.utils.download.DownloadState;
import com.calvinia.muscle.editor.util.LanguageUtils;
import com.calvinia.muscle.editor.util.StringDefaults;

import java.util.ArrayList;
import java.util.List;

public class TutorialBean {
    private boolean noDisplay;  //不展示项
    /**
     * onlyImage compares this against "image" and onlyVideo against "video"; null or any other
     * value makes both return false.
     */
    private String only;
    //标记
    private String tag;

    /**
     * getName returns it on its own, and getNameByLanguage pairs it with nameCn.
     */
    private String name;//英文名
    private String nameCn;//中文名
    private String icon;
    private String title;//英文
    private String titleCN;
    private String titleJP;
    private String titleFR;
    private String titleES;
    private String titlePT;
    private String titleDE;
    private String titleHK;
    private String titleIT;
    private String titleKO;
    private String titleRU;
    private String content;//英文
    private String contentCN;
    private String contentJP;
    private String contentFR;
    private String contentES;
    private String contentPT;
    private String contentDE;
    private String contentHK;
    private String contentIT;
    private String contentKO;
    private String contentRU;
    //关键字
    private List<String> keywords = new ArrayList<>();


    @JsonIgnore
    private final String ONLY_IMAGE = "image";
    @JsonIgnore
    private final String ONLY_VIDEO = "video";

    /**
     * Every new instance starts as FAIL; the value is never read from or written to JSON.
     */
    @JsonIgnore
    public DownloadState downloadState = DownloadState.FAIL;

    public String getContent() {
        return content;
    }

    @JsonIgnore
    public String getContentByLanguage() {
        // Ids map to fields as 2 CN, 3 and 8 HK, 4 DE, 5 PT, 6 ES, 7 KO, 9 FR, 10 RU, 11 IT and 12
        // JP, and each case passes getContent() as the StringDefaults.orDefault default.
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringDefaults.orDefault(getContentCN(), getContent());
            case 3:
            case 8:
                return StringDefaults.orDefault(getContentHK(), getContent());
            case 12:
                return StringDefaults.orDefault(getContentJP(), getContent());
            case 7:
                return StringDefaults.orDefault(getContentKO(), getContent());
            case 9:
                return StringDefaults.orDefault(getContentFR(), getContent());
            case 10:
                return StringDefaults.orDefault(getContentRU(), getContent());
            case 6:
                return StringDefaults.orDefault(getContentES(), getContent());
            case 5:
                return StringDefaults.orDefault(getContentPT(), getContent());
            case 4:
                return StringDefaults.orDefault(getContentDE(), getContent());
            case 11:
                return StringDefaults.orDefault(getContentIT(), getContent());
        }
        // Ids with no case, such as 1 or 13, end up here and get the base content directly.
        return getContent();
    }

    public String getContentCN() {
        return contentCN;
    }

    public String getContentDE() {
        return contentDE;
    }

    public String getContentES() {
        return contentES;
    }

    public String getContentFR() {
        return contentFR;
    }

    public String getContentHK() {
        return contentHK;
    }

    public String getContentIT() {
        return contentIT;
    }

    public String getContentJP() {
        return contentJP;
    }

    public String getContentKO() {
        return contentKO;
    }

    public String getContentPT() {
        return contentPT;
    }

    public String getContentRU() {
        return contentRU;
    }

    public String getIcon() {
        return icon;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public String getName() {
        return name;
    }

    public String getNameByLanguage() {
        // Does not read the language id: for every language it passes nameCn first and name as the
        // default to StringDefaults.orDefault.
        return StringDefaults.orDefault(getNameCn(), getName());
    }

    public String getNameCn() {
        return nameCn;
    }

    public String getOnly() {
        return only;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    @JsonIgnore
    public String getTitleByLanguage() {
        // Uses the same id-to-suffix mapping as getContentByLanguage, with getTitle() as the
        // default; keep the two switches matching when a language id is added.
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringDefaults.orDefault(getTitleCN(), getTitle());
            case 3:
            case 8:
                return StringDefaults.orDefault(getTitleHK(), getTitle());
            case 12:
                return StringDefaults.orDefault(getTitleJP(), getTitle());
            case 7:
                return StringDefaults.orDefault(getTitleKO(), getTitle());
            case 9:
                return StringDefaults.orDefault(getTitleFR(), getTitle());
            case 10:
                return StringDefaults.orDefault(getTitleRU(), getTitle());
            case 6:
                return StringDefaults.orDefault(getTitleES(), getTitle());
            case 5:
                return StringDefaults.orDefault(getTitlePT(), getTitle());
            case 4:
                return StringDefaults.orDefault(getTitleDE(), getTitle());
            case 11:
                return StringDefaults.orDefault(getTitleIT(), getTitle());
        }
        // Ids with no case, such as 1 or 13, end up here and get the base title directly.
        return getTitle();
    }

    public String getTitleCN() {
        return titleCN;
    }

    public String getTitleDE() {
        return titleDE;
    }

    public String getTitleES() {
        return titleES;
    }

    public String getTitleFR() {
        return titleFR;
    }

    public String getTitleHK() {
        return titleHK;
    }

    public String getTitleIT() {
        return titleIT;
    }

    public String getTitleJP() {
        return titleJP;
    }

    public String getTitleKO() {
        return titleKO;
    }

    public String getTitlePT() {
        return titlePT;
    }

    public String getTitleRU() {
        return titleRU;
    }

    public boolean isNoDisplay() {
        return noDisplay;
    }

    @JsonIgnore
    public boolean onlyImage() {
        // Calling equals on the constant means a null filter returns false instead of throwing;
        // equals is case-sensitive, so "image" gives true and "Image" gives false.
        return (ONLY_IMAGE).equals(getOnly());
    }

    @JsonIgnore
    public boolean onlyVideo() {
        // Follows the same rule as onlyImage: null gives false, and only the exact lowercase
        // "video" gives true.
        return (ONLY_VIDEO).equals(getOnly());
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentCN(String contentCN) {
        this.contentCN = contentCN;
    }

    public void setContentDE(String contentDE) {
        this.contentDE = contentDE;
    }

    public void setContentES(String contentES) {
        this.contentES = contentES;
    }

    public void setContentFR(String contentFR) {
        this.contentFR = contentFR;
    }

    public void setContentHK(String contentHK) {
        this.contentHK = contentHK;
    }

    public void setContentIT(String contentIT) {
        this.contentIT = contentIT;
    }

    public void setContentJP(String contentJP) {
        this.contentJP = contentJP;
    }

    public void setContentKO(String contentKO) {
        this.contentKO = contentKO;
    }

    public void setContentPT(String contentPT) {
        this.contentPT = contentPT;
    }

    public void setContentRU(String contentRU) {
        this.contentRU = contentRU;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Stores the list reference as given; passing null replaces the empty-list default, and
     * getKeywords then returns null.
     */
    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameCn(String nameCn) {
        this.nameCn = nameCn;
    }

    public void setNoDisplay(boolean noDisplay) {
        this.noDisplay = noDisplay;
    }

    public void setOnly(String only) {
        this.only = only;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleCN(String titleCN) {
        this.titleCN = titleCN;
    }

    public void setTitleDE(String titleDE) {
        this.titleDE = titleDE;
    }

    public void setTitleES(String titleES) {
        this.titleES = titleES;
    }

    public void setTitleFR(String titleFR) {
        this.titleFR = titleFR;
    }

    public void setTitleHK(String titleHK) {
        this.titleHK = titleHK;
    }

    public void setTitleIT(String titleIT) {
        this.titleIT = titleIT;
    }

    public void setTitleJP(String titleJP) {
        this.titleJP = titleJP;
    }

    public void setTitleKO(String titleKO) {
        this.titleKO = titleKO;
    }

    public void setTitlePT(String titlePT) {
        this.titlePT = titlePT;
    }

    public void setTitleRU(String titleRU) {
        this.titleRU = titleRU;
    }
}
