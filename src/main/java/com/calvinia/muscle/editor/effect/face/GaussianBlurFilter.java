/*
 * Runs a one-direction Gaussian blur per draw, with a normalized symmetric kernel computed once at
 * construction. drawGaussian binds the texture to unit 0, uploads the step vector, the radius and
 * all 17 weight slots, then draws; a vertical and a horizontal pass together give a 2D blur.
 */
package com.calvinia.muscle.editor.effect.face;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.render.filter.GlFilter;

public class GaussianBlurFilter extends GlFilter {

    private int blurRadius = 1;
    private float sigma = 2.0f;
    private final float[] weights = new float[17];

    public GaussianBlurFilter() {
        super(
                "precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                decrypt("0d6df224297bce0889fa13c026a7c888"),
                true);
        computeWeights();
    }

    public void drawGaussian(int texture, float oneStepH, float oneStepV){
        GLES20.glUseProgram(programId);

        setTextureUniform("inputImageTexture",texture,0);

        // 高斯核
        GLES20.glUniform2f(GLES20.glGetUniformLocation(programId, "oneStep"), oneStepH, oneStepV);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "blurRadius"), blurRadius);
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(programId, "weights"), 17, weights, 0);

        super.draw();
    }

    /**
     * Normalizes so the center tap counts once and every other tap twice: with blurRadius 1 and
     * sigma 2, raw 0.1995 and 0.1761 sum to 0.1995 + 2 * 0.1761 = 0.5517, giving 0.3616 and
     * 0.3192; the other 15 slots stay 0.
     */
    private void computeWeights() {
        float sum = 0.0f;
        for (int i = 0; i < (blurRadius + 1); i++) {
            float tmp = (float) ((1.0f / Math.sqrt(2.0f * Math.PI * Math.pow(sigma, 2))) * Math.exp(-Math.pow(i, 2) / (2.0f * Math.pow(sigma, 2))));
            weights[i] = tmp;
            if (i == 0) {
                sum += tmp;
            } else {
                sum = (float) (sum + tmp * 2.0f);
            }
        }
        for (int i2 = 0; i2 < (blurRadius + 1); i2++) {
            weights[i2] = weights[i2] / sum;
        }
    }
}
