/*
 * Abstract base for auto-adjust data: a target index plus a typed self-copy method.
 */
package com.calvinia.muscle.editor.model;

public abstract class BaseAutoInfo {
    public int targetIndex;

    public abstract <T> T instanceCopy();
}
