/*
 * Pairs a rectangle with a mask texture; the constructor and setters store the references as
 * given, so outside changes to the RectF show here, and this class never releases the texture.
 */
package com.calvinia.muscle.editor.bean;

import android.graphics.RectF;

import com.calvinia.muscle.editor.gpu.GLTexture;

public class MoleInfoBean {
    private RectF rectF;
    private GLTexture maskTexture;

    public MoleInfoBean(RectF rectF, GLTexture maskTexture) {
        this.rectF = rectF;
        this.maskTexture = maskTexture;
    }

    public GLTexture getMaskTexture() {
        return maskTexture;
    }

    public RectF getRectF() {
        return rectF;
    }

    public void setMaskTexture(GLTexture maskTexture) {
        this.maskTexture = maskTexture;
    }

    public void setRectF(RectF rectF) {
        this.rectF = rectF;
    }
}
