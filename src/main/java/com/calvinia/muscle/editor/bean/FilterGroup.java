/*
 * Groups a list of filters under an inherited name with a thumbnail and color, and picks the
 * group's display name for the current language id.
 */
package com.calvinia.muscle.editor.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvinia.muscle.editor.util.LanguageUtils;
import com.calvinia.muscle.editor.util.StringDefaults;

import java.util.List;

public class FilterGroup extends BaseGroup {

    public String thumbnail;
    public String color;

    public List<FilterBean> filters;

    /**
     * This is the same "Hot" literal that FilterBean.isHotPackageBean compares with a filter's
     * groupName; here it is tested against the group's own name.
     */
    @JsonIgnore
    public boolean isHotPackage() {
        return "Hot".equals(name);
    }

    /**
     * Each listed id passes its own per-language field to StringDefaults.orDefault with
     * displayName as the default; ids 3 and 8 share displayNameTc, and any id not listed returns
     * displayName directly.
     */
    @JsonIgnore
    public String getDisplayNameByLanguage() {
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringDefaults.orDefault(displayNameCn, displayName);
            case 3:
            case 8:
                return StringDefaults.orDefault(displayNameTc, displayName);
            case 4:
                return StringDefaults.orDefault(displayNameDe, displayName);
            case 6:
                return StringDefaults.orDefault(displayNameEs, displayName);
            case 9:
                return StringDefaults.orDefault(displayNameFr, displayName);
            case 11:
                return StringDefaults.orDefault(displayNameIt, displayName);
            case 12:
                return StringDefaults.orDefault(displayNameJp, displayName);
            case 7:
                return StringDefaults.orDefault(displayNameKo, displayName);
            case 5:
                return StringDefaults.orDefault(displayNamePt, displayName);
            case 10:
                return StringDefaults.orDefault(displayNameRu, displayName);
            default:
                return displayName;
        }
    }
}
