/*
 * Describes one sticker as mapped from JSON, plus runtime state the mapping skips through
 * @JsonIgnore: download state, intensity, tint color, favourite and saved-edit flags. Readers get
 * a label from getDisplayNameByLanguage, and instanceCopy gives a duplicate whose int arrays are
 * new copies, so later element changes to size or position do not reach the source.
 */
package com.calvinia.muscle.editor.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvinia.muscle.editor.utils.download.DownloadState;
import com.calvinia.muscle.editor.util.LanguageUtils;
import com.calvinia.muscle.editor.util.StringDefaults;

import java.util.Arrays;

public class StickerBean {
    public int pro;//0:非会员贴纸 1:会员贴纸
    public int blendMode;
    @JsonIgnore
    public String groupName;//组名
    public String name;
    public String imageName;//图片名字

    public String coverName;
    public int[] imageSize;

    public String displayName;
    public String displayNameCn;
    public String displayNameTc;

    @JsonIgnore
    public DownloadState downloadState = DownloadState.FAIL;
    /**
     * Every new instance starts at DEFAULT_PROGRESS (100), and instanceCopy carries the current
     * value over.
     */
    @JsonIgnore
    public int intensityPro = DEFAULT_PROGRESS;
    @JsonIgnore
    public LastEditBean lastEditBean;

    @JsonIgnore
    public String type;
    public int[] originPosition;//绘制位置

    /**
     * Keeps 11 when the JSON has no customType, because the field initializer runs before the
     * mapping fills properties.
     */
    public int customType = 11;
    //贴纸颜色
    @JsonIgnore
    public String colorStr = "#FFFFFF";
    // 收藏
    @JsonIgnore
    public boolean collected = false;
    // 存档
    @JsonIgnore
    public boolean lastEdit = false;

    public static final int DEFAULT_PROGRESS = 100;

    @JsonIgnore
    public boolean proBean() {
        // Only the exact value 1 counts as pro; 0, 2 or any other value reads as not pro.
        return pro == 1;
    }

    @JsonIgnore
    public String getDisplayNameByLanguage() {
        // Id 2 uses displayNameCn and ids 3 and 8 use displayNameTc, each handed to
        // StringDefaults.orDefault with displayName as the default; every other id returns
        // displayName directly, even when it is null.
        switch (LanguageUtils.getLanguageId()) {
            case 2:
                return StringDefaults.orDefault(displayNameCn, displayName);
            case 3:
            case 8:
                return StringDefaults.orDefault(displayNameTc, displayName);
            default:
                return displayName;
        }
    }

    @JsonIgnore
    public StickerBean instanceCopy() {
        // The copy leaves colorStr, collected, lastEdit and lastEditBean at their field defaults:
        // "#FFFFFF", false, false and null.
        StickerBean stickerBean = new StickerBean();
        stickerBean.pro = pro;
        stickerBean.name = name;
        stickerBean.displayName = displayName;
        stickerBean.displayNameCn = displayNameCn;
        stickerBean.displayNameTc = displayNameTc;
        stickerBean.imageName = imageName;
        stickerBean.coverName = coverName;
        stickerBean.groupName = groupName;
        stickerBean.downloadState = downloadState;
        stickerBean.intensityPro = intensityPro;
        stickerBean.blendMode = blendMode;
        stickerBean.type = type;
        stickerBean.customType = customType;

        // A null array stays null in the copy; otherwise Arrays.copyOf at full length gives a
        // separate array with the same values, so {200, 150} becomes a new {200, 150}.
        if (null != imageSize) {
            stickerBean.imageSize = Arrays.copyOf(this.imageSize, this.imageSize.length);
        }
        if (null != originPosition) {
            stickerBean.originPosition = Arrays.copyOf(this.originPosition, this.originPosition.length);
        }
        return stickerBean;
    }
}
