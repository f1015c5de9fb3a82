/*
 * Process-wide singleton holding the name and index of the currently selected face. An empty name
 * and index -1 mean nothing is selected, which is also the state after reset. The instance is
 * created lazily with a check inside a lock on the class.
 */
package com.calvinia.muscle.editor.agreement;

public class SelectedFaceCache {

    private static SelectedFaceCache instance;

    private String name = "";
    private int index = -1;

    public static SelectedFaceCache getInstance() {
        if (instance == null) {
            synchronized (SelectedFaceCache.class) {
                if (instance == null) {
                    instance = new SelectedFaceCache();
                }
            }
        }
        return instance;
    }

    public void reset() {
        this.index = -1;
        this.name = "";
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }
}
