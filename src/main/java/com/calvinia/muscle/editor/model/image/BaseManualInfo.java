/*
 * Base for manual edit data. Subclasses return their own copy from instanceCopy.
 */
package com.calvinia.muscle.editor.model.image;

/**
 * 手动编辑数据的基类
 */
public abstract class BaseManualInfo {

    public abstract <T> T instanceCopy();
}
