/*
 * Holds an image path together with a face rectangle, exposed through plain getters and setters
 * with no checks on either value.
 */
package com.calvinia.muscle.editor.bean;

import android.graphics.RectF;

public class AcneInfo {
    private String path;
    private RectF faceRect;

    public AcneInfo(String path, RectF faceRect) {
        this.path = path;
        this.faceRect = faceRect;
    }

    public RectF getFaceRect() {
        return faceRect;
    }

    public String getPath() {
        return path;
    }

    public void setFaceRect(RectF faceRect) {
        this.faceRect = faceRect;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
