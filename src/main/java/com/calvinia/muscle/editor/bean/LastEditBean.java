/*
 * Stores a version, a name and a float parameter array for a previously applied adjustment or
 * filter.
 */
package com.calvinia.muscle.editor.bean;

/**
 * 记录上次编辑的调节或者滤镜
 */
public class LastEditBean {

    protected int version;
    private String name;        // tab type or filter name
    private float[] params;

    public String getName() {
        return name;
    }

    public float[] getParams() {
        return params;
    }

    public int getVersion() {
        return version;
    }

    /**
     * params is assigned, not cloned, so the copy and the original share one array, and writes to
     * its elements show in both.
     */
    public LastEditBean instanceCopy() {
        LastEditBean bean = new LastEditBean();
        bean.version = version;
        bean.name = name;
        bean.params = params;
        return bean;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParams(float[] params) {
        this.params = params;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
