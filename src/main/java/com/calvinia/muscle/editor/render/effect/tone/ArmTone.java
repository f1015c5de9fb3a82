package com.calvinia.muscle.editor.render.effect.tone;

import java.nio.FloatBuffer;

/** Detail boost against a blurred reference image (tone 1603, AI muscle adjust): out = image + (image - blurred) * k. */
public class ArmTone extends ToneFilter {
    @Override
    public void setProgress(float progress) {
        // 0.5 turns it off. 1 gives 2, and 0 gives -2, which pulls towards the blurred image.
        detail = (progress - 0.5f) * 4f;
    }

    public void renderWithMask(int texture, int blurred, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // blurred is bound as the reference for this draw only.
        apply(texture, blurred, vertexBuffer, textureBuffer);
    }
}
