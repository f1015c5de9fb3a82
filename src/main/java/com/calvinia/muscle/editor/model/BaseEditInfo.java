/*
 * Abstract base for per-target edit data, with each subclass supplying its own typed copy.
 */
package com.calvinia.muscle.editor.model;

public abstract class BaseEditInfo {
    public int targetIndex;

    public abstract <T> T instanceCopy();
}
