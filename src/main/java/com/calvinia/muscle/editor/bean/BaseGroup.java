/*
 * Named resource group with a type, a display name for each supported language and a flag marking
 * new packs; it holds fields only, no logic.
 */
package com.calvinia.muscle.editor.bean;

public class BaseGroup {
    //名称，区分资源
    public String name;
    public String type;
    // 英文显示，跟随语言包
    public String displayName;
    public String displayNameDe;
    public String displayNameRu;
    public String displayNameFr;
    public String displayNameEs;
    public String displayNamePt;
    public String displayNameIt;

    public String displayNameCn;
    public String displayNameTc;
    public String displayNameJp;
    public String displayNameKo;

    // 是否新资源
    public boolean newPack;

}
