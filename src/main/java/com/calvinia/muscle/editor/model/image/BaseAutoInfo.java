/*
 * Base for per-person data identified by targetIndex and copied via instanceCopy.
 */
package com.calvinia.muscle.editor.model.image;

/**
 * 单人数据的基类
 */
public abstract class BaseAutoInfo {
    public int targetIndex;// 区分对象的序号

    public abstract <T> T instanceCopy();
}
