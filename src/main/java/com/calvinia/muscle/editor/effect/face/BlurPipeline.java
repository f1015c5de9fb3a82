/*
 * Softens a face region on the GPU by running a source texture through a chain of two-step
 * separable passes, then blending the softened result back over a sharper copy. process drives the
 * chain. It sizes the work from the face box and strength, runs blurHorizontal at full size, then
 * blurDiagonal and blurVertical at a possibly reduced size, and finishes with composite. Every
 * step renders through the shared RenderPipeline target, so setTarget must be called before
 * process. Each intermediate texture is recycled as soon as the next step has consumed it.
 */
package com.calvinia.muscle.editor.effect.face;

import android.graphics.RectF;

import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

public class BlurPipeline {
    private final MeanBlurFilter verticalPass;
    private final GuidedBlurFilter diagonalPass;
    private final BoxBlurFilter horizontalPass;
    private final GaussianBlurFilter sharpenPass;
    private final SmoothBlendFilter compositePass;
    private RenderPipeline target;
    /**
     * strength and aspectScale start at zero until set; process lifts such values to 1 through its
     * Math.max guards.
     */
    private float strength;
    private float sharpness;
    private float intensity;
    private float aspectScale;

    public BlurPipeline() {
        this.sharpness = 0.3f;
        this.intensity = 1.0f;

        verticalPass = new MeanBlurFilter();
        diagonalPass = new GuidedBlurFilter();
        horizontalPass = new BoxBlurFilter();
        sharpenPass = new GaussianBlurFilter();
        compositePass = new SmoothBlendFilter();
    }

    /**
     * Draws horizontalPass twice: first into temp with a vertical step of radius/height, then from
     * temp into output with a horizontal step of radius/width. For example, radius 1 at 360x640
     * gives steps of 1/640 and 1/360. The caller must recycle the returned output.
     */
    private GLTexture blurVertical(GLTexture src, int width, int height, float radius) {
        GLTexture temp = target.createTexture(width, height);
        GLTexture output = target.createTexture(width, height);

        target.bindTarget(temp);
        horizontalPass.draw(src.getTextureId(), 0.0f, radius / height);
        target.unbindFramebuffer();

        target.bindTarget(output);
        horizontalPass.draw(temp.getTextureId(), radius / width, 0.0f);
        target.unbindFramebuffer();

        target.recycleTexture(temp);
        return output;
    }

    private GLTexture blurDiagonal(GLTexture src, int width, int height, float radius) {
        GLTexture temp = target.createTexture(width, height);
        GLTexture output = target.createTexture(width, height);

        target.bindTarget(temp);
        verticalPass.draw(src.getTextureId(), 0.0f, radius / height);
        target.unbindFramebuffer();

        target.bindTarget(output);
        // diagonalPass reads both src and the first-pass result in temp, so src must stay alive
        // until this draw finishes.
        diagonalPass.draw(src.getTextureId(), temp.getTextureId(), radius / width, 0.0f);
        target.unbindFramebuffer();

        target.recycleTexture(temp);
        return output;
    }

    private GLTexture blurHorizontal(GLTexture src, int width, int height, float radius) {
        GLTexture temp = target.createTexture(width, height);
        GLTexture output = target.createTexture(width, height);

        target.bindTarget(temp);
        sharpenPass.drawGaussian(src.getTextureId(), 0.0f, radius / height);
        target.unbindFramebuffer();

        target.bindTarget(output);
        sharpenPass.drawGaussian(temp.getTextureId(), radius / width, 0.0f);
        target.unbindFramebuffer();

        target.recycleTexture(temp);
        return output;
    }

    /**
     * Offsets are divided by the full-size width and height, so compScale 1 at a width of 1080
     * gives a horizontal step of 1/1080.
     */
    private GLTexture composite(GLTexture original, GLTexture blurred, int width, int height, float strength) {
        GLTexture output = target.createTexture(width, height);
        target.bindTarget(output);

        compositePass.setSharpness(sharpness);
        compositePass.setIntensity(intensity);
        compositePass.draw(original.getTextureId(), blurred.getTextureId(), strength / width, strength / height);

        target.unbindFramebuffer();
        return output;
    }

    public GLTexture process(GLTexture src, int width, int height, RectF faceBox) {
        // Each face-box side is scaled by the frame's other axis and the smaller result is kept.
        // For example, a 1080x1920 frame with a 540x960 box gives min(960, 540) = 540.
        float regionScale = Math.min(
                faceBox.width() / width * height,
                faceBox.height() / height * width
        );
        // With strength 6 and regionScale 540, blurScale = max(1, 6*540/1080) = 3. With
        // aspectScale 0.3, compScale = max(1, 1.8*540/1080 = 0.9) = 1.
        float blurScale = Math.max(1.0f, Math.max(1.0f, strength) * regionScale / 1080.0f);
        float compScale = Math.max(1.0f, Math.max(1.0f, strength * aspectScale) * regionScale / 1080.0f);

        int blurWidth = width;
        int blurHeight = height;

        // Large faces are blurred at a reduced resolution
        if (blurScale > 1.01f) {
            // At blurScale 3, a 1080x1920 frame is blurred at 360x640; the 1.01 margin keeps
            // scales just above 1 at full size.
            blurWidth = (int) (width / blurScale);
            blurHeight = (int) (height / blurScale);
        }

        // sharpened stays at full size because composite blends against it, and it is recycled
        // only after composite returns.
        GLTexture sharpened = blurHorizontal(src, width, height, 1.0f);
        GLTexture diagonal = blurDiagonal(sharpened, blurWidth, blurHeight, 1.0f);
        GLTexture blurred = blurVertical(diagonal, blurWidth, blurHeight, 1.0f);

        // diagonal is no longer needed once blurVertical has produced blurred.
        target.recycleTexture(diagonal);

        GLTexture result = composite(sharpened, blurred, width, height, compScale);

        target.recycleTexture(sharpened);
        target.recycleTexture(blurred);

        // The returned texture belongs to the caller, who must recycle it through the same target.
        return result;
    }

    public void release() {
        verticalPass.release();
        diagonalPass.release();
        horizontalPass.release();
        sharpenPass.release();
        compositePass.release();
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public void setAspectScale(float aspectScale) {
        this.aspectScale = aspectScale;
    }

    public void setTarget(RenderPipeline target) {
        this.target = target;
    }

    /**
     * All five filters receive the same matrix and vertex arrays, so every pass draws with one
     * geometry.
     */
    public void updateMatrix(float[] matrix, float[] vertices) {
        verticalPass.setMatrices(matrix, vertices);
        diagonalPass.setMatrices(matrix, vertices);
        horizontalPass.setMatrices(matrix, vertices);
        sharpenPass.setMatrices(matrix, vertices);
        compositePass.setMatrices(matrix, vertices);
    }
}
