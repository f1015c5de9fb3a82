/*
 * Process-wide int id counter; genId increments and then returns, so after reset(0) genId yields 1
 * and currentId then returns 1.
 */
package com.calvinia.muscle.editor.model;

/**
 * 返回自增值 id
 */
public class IdGenerator {
    private static int id;

    public static synchronized int currentId() {
        return id;
    }

    public static synchronized int genId() {
        id++;
        return id;
    }

    public static void reset() {
        reset(0);
    }

    public static void reset(int startId) {
        id = startId;
    }
}
