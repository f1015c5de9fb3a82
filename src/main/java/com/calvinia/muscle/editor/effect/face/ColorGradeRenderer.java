/*
 * Grades a texture through three chained passes: shadowPass, then highlightPass, then colorPass.
 * Each pass draws the previous result into a fresh texture from the shared render target.
 * compositionAlpha drives all three: the first pass weakens as alpha rises toward 0.5, and the
 * other two only change above 0.5. setRenderTarget must be called before applyColorGrade.
 */
package com.calvinia.muscle.editor.effect.face;

import com.calvinia.muscle.editor.render.effect.tone.BrightnessFilter;
import com.calvinia.muscle.editor.render.effect.tone.ChestTone;
import com.calvinia.muscle.editor.render.effect.tone.ContrastFilter;
import com.calvinia.muscle.editor.bezier.PointMath;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

public class ColorGradeRenderer {
    private final ContrastFilter highlightPass;
    private final BrightnessFilter shadowPass;
    private final ChestTone colorPass;
    private RenderPipeline renderTarget;

    public ColorGradeRenderer() {
        highlightPass = new ContrastFilter();
        shadowPass = new BrightnessFilter();
        colorPass = new ChestTone();
    }

    public GLTexture applyColorGrade(GLTexture sourceTex, int width, int height, float compositionAlpha) {
        GLTexture shadowTarget = renderTarget.createTexture(width, height);
        renderTarget.bindTarget(shadowTarget);

        // Alpha 0 gives 0.5, alpha 0.3 gives 0.2, and any alpha of 0.5 or more gives 0.
        float toneStrength = 0.5f - PointMath.clamp(compositionAlpha, 0.0f, 0.5f);
        shadowPass.setParams(toneStrength, 1.0f, 0.81f, 1.28f);
        shadowPass.draw(sourceTex.getTextureId());
        renderTarget.unbindFramebuffer();

        GLTexture highlightTarget = renderTarget.createTexture(width, height);
        renderTarget.bindTarget(highlightTarget);

        // Values below 0.5 are raised to 0.5, so alpha 0.3 gives 0.5 and alpha 0.8 gives 0.8.
        float clarityStrength = PointMath.clamp(compositionAlpha, 0.5f, 1.0f);
        highlightPass.setParams(clarityStrength, 0.0f, 2.0f);
        highlightPass.draw(shadowTarget.getTextureId());
        renderTarget.unbindFramebuffer();

        // Each input is recycled only after the pass that reads it has drawn.
        renderTarget.recycleTexture(shadowTarget);

        GLTexture colorTarget = renderTarget.createTexture(width, height);
        renderTarget.bindTarget(colorTarget);

        float colorStrength = PointMath.clamp(compositionAlpha, 0.5f, 1.0f);
        colorPass.setParams(colorStrength, -0.64f, 0.64f);
        colorPass.draw(highlightTarget.getTextureId());
        renderTarget.unbindFramebuffer();

        renderTarget.recycleTexture(highlightTarget);

        // The caller owns colorTarget and must recycle it through the same render target.
        return colorTarget;
    }

    public void release() {
        highlightPass.destroy();
        shadowPass.destroy();
        colorPass.destroy();
    }

    public void setRenderTarget(RenderPipeline rt) {
        this.renderTarget = rt;
    }
}
