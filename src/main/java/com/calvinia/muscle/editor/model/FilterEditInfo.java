/*
 * Pairs a FilterBean with an int progress, and both the setter and instanceCopy store
 * FilterBean.instanceCopy results.
 */
package com.calvinia.muscle.editor.model;

import com.calvinia.muscle.editor.bean.FilterBean;

public class FilterEditInfo extends BaseEditInfo {

    /**
     * 滤镜模板
     */
    private FilterBean filterBean;

    /**
     * 强度
     */
    private int progress;

    /**
     * Returns the held bean itself, not a copy.
     */
    public FilterBean getFilterBean() {
        return filterBean;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Keeps the instanceCopy result instead of the caller's object; null clears the filter.
     */
    public void setFilterBean(FilterBean filterBean) {
        if (filterBean == null) {
            this.filterBean = null;
        } else {
            this.filterBean = filterBean.instanceCopy();
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public FilterEditInfo instanceCopy() {
        FilterEditInfo filterEditInfo = new FilterEditInfo();
        filterEditInfo.targetIndex = this.targetIndex;
        filterEditInfo.filterBean = this.filterBean == null ? null : this.filterBean.instanceCopy();
        filterEditInfo.progress = this.progress;
        return filterEditInfo;
    }
}
