/*
 * Groups a list of StickerBean under a thumbnail and a color string, on top of the fields
 * inherited from BaseGroup.
 */
package com.calvinia.muscle.editor.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvinia.muscle.editor.util.LanguageUtils;
import com.calvinia.muscle.editor.util.StringDefaults;

import java.util.List;

public class StickerGroup extends BaseGroup {
    public String thumbnail;
    public String color;

    public List<StickerBean> stickers;

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // Ids 2, 3 and 8 all use displayNameCn, with displayName as the StringDefaults.orDefault
        // default; any other id returns displayName.
        switch (LanguageUtils.getLanguageId()) {
            case 2:
            case 3:
            case 8:
                return StringDefaults.orDefault(displayNameCn, displayName);
            default:
                return displayName;
        }
    }

    public List<StickerBean> getStickers() {
        return stickers;
    }
}
