/*
 * Applies a gamma value to two input textures in one shader pass. BokehProcessor sets the gamma to
 * 5 and uses this pass to join the two kernel results.
 */
package com.calvinia.muscle.editor.effect;

import android.opengl.GLES20;

/**
 * 将 Gamma 应用到两个输入纹理。
 */
public class DualGammaFilter extends GlFilter {

    /**
     * Stays 0 until setGamma runs, and is sent as the "gamma" uniform on every draw.
     */
    private float gamma;


    public DualGammaFilter() {
        initWithFragmentShader(loadTmpResource("e12bb81c840331afa2c5c505772037b3"));
    }

    @Override
    public void bindLocations() {
        super.bindLocations();
        // The first texture in the draw array goes to c1Tex and the second to c2Tex.
        textureLocs = new int[2];
        textureLocs[0] = GLES20.glGetUniformLocation(program, "c1Tex");
        textureLocs[1] = GLES20.glGetUniformLocation(program, "c2Tex");
    }

    @Override
    public void beforeDraw() {
        super.beforeDraw();
        setFloat("gamma", gamma);
    }

    /**
     * 设置 Gamma。
     */
    public void setGamma(float gamma) {
        this.gamma = gamma;
    }
}
