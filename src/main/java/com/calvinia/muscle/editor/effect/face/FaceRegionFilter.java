/*
 * Shared GPU pass for the face retouch filters. One fragment program picks an adjustment by mode,
 * computes it per pixel and blends it back over the source with a weight. The weight comes from an
 * ellipse fitted to a rectangle (the mesh bounds narrowed by part), or from a mask texture in the
 * mask modes. Subclasses call run, which needs the pipeline set first; mesh is optional and falls
 * back to the whole image.
 */
package com.calvinia.muscle.editor.effect.face;

import android.graphics.RectF;

import com.calvinia.muscle.editor.gl.filter.effect.FaceWarpParams;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.render.filter.GlFilter;

/**
 * Base of the face retouch passes: the pass's adjustment applied inside an ellipse over the face mesh bounds
 * (or where a mask texture is set), rendered into a new texture of the pipeline.
 */
public class FaceRegionFilter extends GlFilter {
    /**
     * These values must match the shader's branches: 0 smooth, 1 lips, 2 matte, 3 masked smooth, 4
     * blur outside the mask; 5 and any other value take the final brighten branch.
     */
    protected static final int MODE_SMOOTH = 0;
    protected static final int MODE_LIPS = 1;
    protected static final int MODE_MATTE = 2;
    protected static final int MODE_MASK_SMOOTH = 3;
    protected static final int MODE_BACKGROUND_BLUR = 4;
    protected static final int MODE_BRIGHTEN = 5;

    /**
     * The ellipse weight is 1 up to 0.7 of the radius and fades to 0 at the edge. blur averages a
     * 5×5 grid spaced two texels apart, so it reaches four texels out. Mode 2 lowers bright pixels
     * (luminance from 0.6 up) by 0.15 × intensity and raises them by 0.15 × intensity2.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform int mode;\n"
            + "uniform vec4 region;\n"
            + "uniform vec2 texel;\n"
            + "uniform float intensity;\n"
            + "uniform float intensity2;\n"
            + "vec3 blur(vec2 uv) {\n"
            + "    vec3 sum = vec3(0.0);\n"
            + "    for (int i = -2; i <= 2; i++) {\n"
            + "        for (int j = -2; j <= 2; j++) {\n"
            + "            sum += texture2D(inputImageTexture, uv + vec2(float(i), float(j)) * texel * 2.0).rgb;\n"
            + "        }\n"
            + "    }\n"
            + "    return sum / 25.0;\n"
            + "}\n"
            + "void main() {\n"
            + "    vec2 uv = textureCoordinate;\n"
            + "    vec4 c = texture2D(inputImageTexture, uv);\n"
            + "    vec2 center = (region.xy + region.zw) * 0.5;\n"
            + "    vec2 halfSize = max((region.zw - region.xy) * 0.5, vec2(1e-4));\n"
            + "    float w = 1.0 - smoothstep(0.7, 1.0, length((uv - center) / halfSize));\n"
            + "    vec3 r = c.rgb;\n"
            + "    float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "    if (mode == 0) {\n"
            + "        r = mix(c.rgb, blur(uv), intensity);\n"
            + "    } else if (mode == 1) {\n"
            + "        w *= smoothstep(0.55, 0.7, (uv.y - region.y) / max(region.w - region.y, 1e-4));\n"
            + "        r = mix(vec3(l), c.rgb, 1.0 + intensity * 0.3) * (1.0 + intensity * 0.15);\n"
            + "    } else if (mode == 2) {\n"
            + "        float hi = smoothstep(0.6, 1.0, l);\n"
            + "        r = c.rgb - hi * intensity * 0.15 + hi * intensity2 * 0.15;\n"
            + "    } else if (mode == 3) {\n"
            + "        w = texture2D(maskTexture, uv).r;\n"
            + "        r = mix(c.rgb, blur(uv), intensity);\n"
            + "    } else if (mode == 4) {\n"
            + "        w = 1.0 - texture2D(maskTexture, uv).r;\n"
            + "        r = mix(c.rgb, blur(uv), intensity);\n"
            + "    } else {\n"
            + "        r = c.rgb * (1.0 + intensity * 0.2);\n"
            + "    }\n"
            + "    gl_FragColor = vec4(mix(c.rgb, clamp(r, 0.0, 1.0), w), c.a);\n"
            + "}";

    protected FaceWarpParams mesh;
    protected RenderPipeline pipeline;
    /**
     * Texture id of the mask; 0 means none, and it is bound to unit 1 only when positive.
     */
    private int maskTexture;
    /** Part of the face bounds the adjustment covers (0..1 of the bounds). */
    protected final RectF part = new RectF(0f, 0f, 1f, 1f);

    public FaceRegionFilter() {
        super(FRAGMENT);
    }

    public void setCallback(FaceWarpParams mesh) {
        this.mesh = mesh;
    }

    public void setListener(FaceWarpParams mesh) {
        this.mesh = mesh;
    }

    public void setTexturePool(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setRenderTarget(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    protected void setMask(int texture) {
        maskTexture = texture;
    }

    /** Draws input with the adjustment of mode into the bound framebuffer. */
    protected void drawPass(int input, int width, int height, int mode, float intensity, float intensity2) {
        // Without a mesh the region is the whole image (0..1).
        RectF face = mesh != null ? mesh.getBounds() : new RectF(0f, 0f, 1f, 1f);
        setUniform("mode", "1i", mode);
        // part maps into the face bounds: bounds 0.3..0.8 down with part top 0.5 give a region top
        // of 0.3 + 0.5 × 0.5 = 0.55.
        setUniform("region", "4f", face.left + part.left * face.width(), face.top + part.top * face.height(),
                face.left + part.right * face.width(), face.top + part.bottom * face.height());
        // One-texel step for the blur; max(1, …) keeps a zero size from dividing by zero.
        setUniform("texel", "2f", 1f / Math.max(1, width), 1f / Math.max(1, height));
        setUniform("intensity", "1f", intensity);
        setUniform("intensity2", "1f", intensity2);
        if (maskTexture > 0) {
            setTextureUniform("maskTexture", maskTexture, 1);
        }
        drawTexture(input);
    }

    /** Renders input with the adjustment into a new texture of the pipeline. */
    protected GLTexture run(GLTexture input, int width, int height, int mode, float intensity, float intensity2) {
        // The new texture becomes the render target, so it holds the result after the draw and is
        // returned to the caller; unbinding afterwards keeps later drawing off it.
        GLTexture output = pipeline.createTexture(width, height);
        pipeline.bindTarget(output);
        drawPass(input.getTextureId(), width, height, mode, intensity, intensity2);
        pipeline.unbindFramebuffer();
        return output;
    }
}
