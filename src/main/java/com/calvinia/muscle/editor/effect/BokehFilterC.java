/*
 * Draws one blur pass over an image and its depth texture from a dedicated shader asset. Its
 * result becomes the first input ("realTex") of ComplexBokehFilterB when BokehProcessor runs the
 * first kernel.
 */
package com.calvinia.muscle.editor.effect;

import android.opengl.GLES20;

public class BokehFilterC extends GlFilter {

    private int width;
    private int height;
    private float focusDepth;
    private float maxRadius;
    private int totalLocation;


    public BokehFilterC() {
        initWithFragmentShader(loadTmpResource("783437e31a4461de080457fa0867bfc4"));
    }

    @Override
    public void bindLocations() {
        super.bindLocations();
        // draw binds textures to units in array order, so the image must come first and the depth
        // map second to match these two slots.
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
        // Every call re-sends the same shared table under "total", along with size, focus depth
        // and radius read from the setter fields.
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
}
