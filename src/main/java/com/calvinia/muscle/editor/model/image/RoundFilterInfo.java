/*
 * Stores one round's filter choice and strength. The bean is copied both when set and in
 * instanceCopy, and progress is kept on the bean's max scale rather than as a fraction.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.bean.FilterBean;

public class RoundFilterInfo extends RoundBaseInfo {
    // filter
    private FilterBean filterBean;
    /**
     * 在FilterBean.max范围内
     */
    public float progress;

    public RoundFilterInfo() {
    }

    public RoundFilterInfo(int roundId) {
        super(roundId);
    }

    /**
     * progressFactor is scaled by filterBean.max; for example 0.5 with a max of 100 gives 50, and
     * with a null bean the factor is stored unchanged.
     */
    public void updateFilterInfo(FilterBean filterBean, float progressFactor) {
        setFilterBean(filterBean);
        this.progress = progressFactor * (filterBean == null ? 1f : filterBean.max);
    }

    public FilterBean getFilterBean() {
        return filterBean;
    }

    public void setFilterBean(FilterBean filterBean) {
        if (filterBean == null) {
            this.filterBean = null;
            return;
        }
        // Keeps a private copy, so later edits to the caller's bean do not change this round.
        this.filterBean = filterBean.instanceCopy();
    }

    @Override
    public RoundFilterInfo instanceCopy() {
        RoundFilterInfo copy = new RoundFilterInfo(roundId);
        copy.filterBean = this.filterBean == null ? null : this.filterBean.instanceCopy();
        copy.progress = progress;
        return copy;
    }
}
