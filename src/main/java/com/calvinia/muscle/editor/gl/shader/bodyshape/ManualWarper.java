package com.calvinia.muscle.editor.gl.shader.bodyshape;

import com.calvinia.muscle.editor.bodyshape.LocalWarpFilter;

/** Manual hip warp: enlarges/shrinks the content of a turned ellipse (pixels); the two sides' strengths are averaged. */
public class ManualWarper {
    public float centerX;
    public float centerY;
    public float width;
    public float height;
    public float radian;
    public float leftIntensity;
    public float rightIntensity;
    private final LocalWarpFilter warp = new LocalWarpFilter(LocalWarpFilter.MODE_BULGE);

    public void draw(int texture, int viewWidth, int viewHeight) {
        warp.setSize(viewWidth, viewHeight);
        warp.setEllipse(centerX, centerY, width / 2f, height / 2f, radian);
        warp.setIntensity((leftIntensity + rightIntensity) / 2f);
        warp.draw(texture);
    }

    public void release() {
        warp.release();
    }
}
