/*
 * Draws one texture through a shader that uses a gamma uniform. BokehProcessor sets the gamma to 5
 * and uses this pass to scale the input down before blurring.
 */
package com.calvinia.muscle.editor.effect;

import android.opengl.GLES20;

/**
 * 将 Gamma 应用到输入纹理。
 */
public class GammaFilter extends GlFilter {

    /**
     * Defaults to 0 until setGamma is called. beforeDraw uploads it on every draw.
     */
    private float gamma;


    public GammaFilter() {
        initWithFragmentShader(loadTmpResource("294c7ada93e056fec862d5aff9628f07"));
    }

    @Override
    public void bindLocations() {
        super.bindLocations();
        // One slot only, so draw must receive exactly one texture.
        textureLocs = new int[1];
        textureLocs[0] = GLES20.glGetUniformLocation(program, "inputImageTexture");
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
