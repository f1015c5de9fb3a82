/*
 * Runs one depth-aware blur pass over an image texture and a depth texture, drawn as a full-screen
 * quad by GlFilter. The caller sets size, radius and focus depth, and beforeDraw sends them to the
 * shader with the shared kernelWeights table on every draw.
 */
package com.calvinia.muscle.editor.effect;

import android.opengl.GLES20;

/**
 * 散景滤镜。
 */
public class BokehFilter extends GlFilter {

    private int width;
    private int height;
    private float focusDepth;
    private float maxRadius;
    private int totalLocation;


    public BokehFilter() {
        initWithFragmentShader(loadTmpResource("c0dca34c51439e8b855a10791daaf5b8"));
    }

    @Override
    public void bindLocations() {
        super.bindLocations();
        // Replaces the base array with two slots, because GlFilter.draw binds textures[i] to
        // textureLocs[i]: callers must pass the image first and the depth texture second.
        textureLocs = new int[2];
        textureLocs[0] = GLES20.glGetUniformLocation(program, "inputImageTexture");
        textureLocs[1] = GLES20.glGetUniformLocation(program, "depthTexture");
        totalLocation = GLES20.glGetUniformLocation(program, "total");
    }

    @Override
    public void beforeDraw() {
        super.beforeDraw();
        setFloat2("size", width, height);
        setFloat("focusDepth", focusDepth);
        setFloat("maxRadius", maxRadius);
        // The whole shared table goes into the "total" uniform array on every draw, so any edit to
        // BokehProcessor.kernelWeights changes every bokeh pass at once.
        GLES20.glUniform1fv(totalLocation, BokehProcessor.kernelWeights.length, BokehProcessor.kernelWeights, 0);
    }

    /**
     * 设置焦距。
     */
    public void setFocusDepth(float focusDepth) {
        this.focusDepth = focusDepth;
    }

    /**
     * 设置模糊半径。
     */
    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

}
