/*
 * Blends three textures in one pass with a shader from an asset. BokehProcessor uses it as the
 * final full-size step, passing the reduced-size blur, the original image and the depth texture.
 */
package com.calvinia.muscle.editor.effect;

import android.opengl.GLES20;

public class MultiTextureFilter extends GlFilter {

    public MultiTextureFilter() {
        initWithFragmentShader(loadTmpResource("e4315b7396d0bbd031d703d750394d28"));
    }

    @Override
    public void bindLocations() {
        super.bindLocations();
        // Slots 0, 1 and 2 receive the draw array's first, second and third textures, so callers
        // must pass exactly three in that order.
        textureLocs = new int[3];
        textureLocs[0] = GLES20.glGetUniformLocation(program, "inputImageTexture");
        textureLocs[1] = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        textureLocs[2] = GLES20.glGetUniformLocation(program, "inputImageTexture3");
    }
}
