/*
 * Merges two blurred textures and a depth texture with a two-value weight from its shader asset.
 * BokehProcessor uses it as the last step of the second kernel. The caller must call setWeights
 * before the first draw, because beforeDraw reads weights[0] and weights[1] on every draw. Size,
 * focus depth and radius are set like in the single-pass filters.
 */
package com.calvinia.muscle.editor.effect;

import android.opengl.GLES20;

public class ComplexBokehFilter extends GlFilter {

    private int width;
    private int height;
    private float[] weights;
    private float focusDepth;
    private float maxRadius;
    private int totalLocation;


    public ComplexBokehFilter() {
        initWithFragmentShader(loadTmpResource("4b75181023519f27ef3cb0c01d1521cc"));
    }

    @Override
    public void bindLocations() {
        super.bindLocations();
        // Three units in draw order: the first blurred texture to realTex, the second to imagTex,
        // then the depth texture.
        textureLocs = new int[3];
        textureLocs[0] = GLES20.glGetUniformLocation(program, "realTex");
        textureLocs[1] = GLES20.glGetUniformLocation(program, "imagTex");
        textureLocs[2] = GLES20.glGetUniformLocation(program, "depthTexture");
        totalLocation = GLES20.glGetUniformLocation(program, "total");
    }

    @Override
    public void beforeDraw() {
        super.beforeDraw();
        setFloat2("size", width, height);
        // Throws NullPointerException if setWeights was never called, and
        // ArrayIndexOutOfBoundsException if the array has fewer than two entries.
        setFloat2("weight", weights[0], weights[1]);
        setFloat("focusDepth", focusDepth);
        setFloat("maxRadius", maxRadius);
        GLES20.glUniform1fv(totalLocation, BokehProcessor.kernelWeights.length, BokehProcessor.kernelWeights, 0);
    }

    public void setFocusDepth(float focusDepth) {
        this.focusDepth = focusDepth;
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Keeps the caller's array reference, so changes the caller makes to that array later show up
     * at the next draw.
     */
    public void setWeights(float[] weights) {
        this.weights = weights;
    }
}
