/*
 * Draws the incoming frame, vertically flipped, into the currently bound target over a view-sized
 * viewport, with the renderer's background color set to light gray. It then passes the same
 * texture on with one more reference. The quad is positioned by updateVertices, which runs again
 * on every size change after the superclass has handled it.
 */
package com.calvinia.muscle.editor.render.source;

import com.calvinia.muscle.editor.gl.GlUtils;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.beauty.PortraitEffect;
import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.q.render.PipelineContext;
import com.calvinia.muscle.editor.render.shader.BodyShaper;

public class SolidBackgroundFilter extends PortraitEffect {

    protected BodyShaper renderer;

    public SolidBackgroundFilter(PipelineContext pipeline) {
        super(pipeline);
        onInit();
    }

    @Override
    protected void onInit() {
        super.onInit();
        renderer = new BodyShaper();
        renderer.setBackgroundColor(0.95f, 0.95f, 0.95f, 1.0f);
    }

    @Override
    public GLTexture process(GLTexture texture, int textureWidth, int textureHeight) {
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        renderer.draw(texture.getTextureId(), GlUtils.FLIP_MATRIX, null);
        // Nothing new is allocated, so the reference added here travels with the returned input
        // texture.
        texture.retain();
        return texture;
    }

    @Override
    public void onSizeChanged(int viewWidth, int viewHeight, int frameWidth, int frameHeight) {
        super.onSizeChanged(viewWidth, viewHeight, frameWidth, frameHeight);
        updateVertices();
    }

    @Override
    public void release() {
        super.release();
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    // Centers the output area inside the view.
    protected void updateVertices() {
        int W = viewWidth;
        int H = viewHeight;
        // Example: with W 1000 and outWidth 800, left is 200/1000 - 1 = -0.8 and right is 1.6 -
        // 0.8 = 0.8, which is symmetric about the center; H 1000 with outHeight 500 gives top -0.5
        // and bottom 0.5.
        float left = (W - outWidth) * 1.0f / W - 1.0f;
        float top = (H - outHeight) * 1.0f / H - 1.0f;
        float right = 2.0f * outWidth / (float) W + left;
        float bottom = 2.0f * outHeight / (float) H + top;
        // Clamping keeps the quad within normalized device coordinates; an outWidth of 1200 in a
        // 1000 view gives -1.2 and 1.2, which clamp to -1 and 1.
        left = FloatUtils.clamp(left, -1, 1);
        top = FloatUtils.clamp(top, -1, 1);
        right = FloatUtils.clamp(right, -1, 1);
        bottom = FloatUtils.clamp(bottom, -1, 1);
        // renderer is null after release, so a resize after that only computes the values.
        if (renderer != null) {
            renderer.setVertexCoords(new float[]{
                    left, bottom,
                    right, bottom,
                    left, top,
                    right, top,
            });
        }
    }

}
