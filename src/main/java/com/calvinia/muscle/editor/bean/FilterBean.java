/*
 * Holds one filter's settings: localized display and cover names, LUT image name, pro flag, blend
 * mode, image name and max. It also holds runtime state such as download state, current intensity,
 * favorite and last-edit data. Fields marked @JsonIgnore are skipped by Jackson, so only the
 * unmarked fields go to or come from JSON.
 */
package com.calvinia.muscle.editor.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvinia.muscle.editor.utils.download.DownloadState;
import com.calvinia.muscle.editor.util.LanguageUtils;
import com.calvinia.muscle.editor.util.StringDefaults;

/**
 * 滤镜参数
 */
public class FilterBean {
    // 默认进度 80
    public static final int DEFAULT_PROGRESS = 80;
    /**
     * 1 marks a pro filter as tested by proBean(); any other value makes proBean() false.
     */
    public int pro;
    public String name;
    public String displayName;
    public String displayNameCn;
    public String displayNameTc;

    public String lutName;  // 滤镜图片名称
    public String coverName;
    public String coverNameCn;
    @JsonIgnore
    public String groupName;
    @JsonIgnore
    public DownloadState downloadState = DownloadState.FAIL;
    // 当前的强度
    @JsonIgnore
    public int intensityPro = DEFAULT_PROGRESS;

    @JsonIgnore
    public boolean collected; // 是否收藏
    @JsonIgnore
    public boolean lastEdit; // 是否是上次编辑的滤镜
    public int blendMode;    // 滤镜混合模式
    public String imageName;
    public float max;

    @JsonIgnore
    public String colorStr = "#FFFFFF";

    @JsonIgnore
    public LastEditBean lastEditBean;

    /**
     * Ids 2, 3 and 8 all use coverNameCn, with coverName passed to StringDefaults.orDefault as the
     * default; unlike the display name, ids 3 and 8 have no separate cover field.
     */
    @JsonIgnore
    public String getCoverNameByLanguage() {
        switch (LanguageUtils.getLanguageId()) {
            case 2:
            case 3:
            case 8:
                return StringDefaults.orDefault(coverNameCn, coverName);
            default:
                return coverName;
        }
    }

    @JsonIgnore
    public String getDisplayNameByLanguage() {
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

    /**
     * intensityPro is an int, so the tolerance only matters for exact values: 80 and 0 give false,
     * while 50 or 100 give true.
     */
    @JsonIgnore
    public boolean isAdjust() {
        // 误差，对于编辑过的进度有变化也就是 > 轻微
        return Math.abs(intensityPro - DEFAULT_PROGRESS) > 0.00001f && Math.abs(intensityPro - 0.0f) > 0.00001f;
    }

    @JsonIgnore
    public boolean proBean() {
        return pro == 1;
    }

    // 是否包含热门标签
    @JsonIgnore
    public boolean isHotPackageBean() {
        // Exact, case-sensitive match; a null groupName gives false because the literal is the
        // receiver.
        return "Hot".equals(groupName);
    }

    /**
     * colorStr is not assigned, so the copy keeps "#FFFFFF"; lastEditBean goes through its own
     * instanceCopy, and the other references are shared.
     */
    @JsonIgnore
    public FilterBean instanceCopy() {
        FilterBean bean = new FilterBean();
        bean.pro = pro;
        bean.name = name;
        bean.displayName = displayName;
        bean.displayNameCn = displayNameCn;
        bean.displayNameTc = displayNameTc;

        bean.lutName = lutName;
        bean.coverName = coverName;
        bean.coverNameCn = coverNameCn;
        bean.groupName = groupName;

        bean.downloadState = downloadState;
        bean.intensityPro = intensityPro;
        bean.collected = collected;

        bean.lastEdit = lastEdit;
        bean.blendMode = blendMode;
        bean.imageName = imageName;
        bean.max = max;

        bean.lastEditBean = lastEditBean == null ? null : lastEditBean.instanceCopy();

        return bean;
    }
}
