package com.calvinia.muscle.editor.gl.filter.blur;

import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.render.filter.GlFilter;

/**
 * Blur passes: a 9-tap Gaussian along a step (apply(texture, dx, dy), two of them for a full blur), and the
 * mix of an image with its blurred copy through a mask (draw/blur(source, blurred, mask, strength, invert)).
 */
public class BlurFilter extends GlFilter {
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform sampler2D inputImageTexture3;\n"
            + "uniform vec2 stepSize;\n"
            + "uniform int mixMode;\n"
            + "uniform float strength;\n"
            + "uniform float invert;\n"
            + "void main() {\n"
            + "    vec2 uv = textureCoordinate;\n"
            + "    if (mixMode == 1) {\n"
            + "        vec4 src = texture2D(inputImageTexture, uv);\n"
            + "        vec4 blurred = texture2D(inputImageTexture2, uv);\n"
            + "        float m = texture2D(inputImageTexture3, uv).a;\n"
            + "        m = abs(invert - m);\n"
            + "        gl_FragColor = mix(src, blurred, clamp(m * strength, 0.0, 1.0));\n"
            + "        return;\n"
            + "    }\n"
            + "    vec4 sum = texture2D(inputImageTexture, uv) * 0.227027;\n"
            + "    sum += texture2D(inputImageTexture, uv + stepSize * 1.3846) * 0.3162162;\n"
            + "    sum += texture2D(inputImageTexture, uv - stepSize * 1.3846) * 0.3162162;\n"
            + "    sum += texture2D(inputImageTexture, uv + stepSize * 3.2308) * 0.0702703;\n"
            + "    sum += texture2D(inputImageTexture, uv - stepSize * 3.2308) * 0.0702703;\n"
            + "    gl_FragColor = sum;\n"
            + "}";

    /**
     * This must be set through setPipeline before the GLTexture form of apply is used, which calls
     * it directly.
     */
    private RenderPipeline pipeline;

    public BlurFilter() {
        super(FRAGMENT);
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    /** One blur pass along (dx, dy) (texture units) into the bound framebuffer. */
    public void apply(int texture, float dx, float dy) {
        // mixMode is reset on each pass because the same program also serves the mask mix in draw.
        setUniform("mixMode", "1i", 0);
        setUniform("stepSize", "2f", dx, dy);
        drawTexture(texture);
    }

    /** Full blur (vertical then horizontal, dx/dy in pixels) into a new texture of the pipeline. */
    public GLTexture apply(GLTexture input, int width, int height, float dx, float dy) {
        GLTexture vertical = pipeline.createTexture(width, height);
        pipeline.bindTarget(vertical);
        // Pixels are converted to texture units. For example, dy 2 on an image 1000 high gives a
        // step of 0.002.
        apply(input.getTextureId(), 0f, dy / height);
        pipeline.unbindFramebuffer();
        GLTexture output = pipeline.createTexture(width, height);
        pipeline.bindTarget(output);
        apply(vertical.getTextureId(), dx / width, 0f);
        pipeline.unbindFramebuffer();
        // Only the intermediate texture is released. The caller owns the returned texture.
        vertical.release();
        return output;
    }

    /** source mixed toward blurred where mask is set (or not set, with invert), by strength. */
    public void draw(int source, int blurred, int mask, float strength, boolean invert) {
        setUniform("mixMode", "1i", 1);
        setUniform("strength", "1f", strength);
        setUniform("invert", "1f", invert ? 1f : 0f);
        setTextureUniform("inputImageTexture2", blurred, 1);
        // Blurred and mask take units 1 and 2, leaving unit 0 for the source.
        setTextureUniform("inputImageTexture3", mask, 2);
        drawTexture(source);
    }

    public void apply(int source, int blurred, int mask, float strength, boolean invert) {
        draw(source, blurred, mask, strength, invert);
    }

    public void blur(int source, int blurred, int mask, float strength, boolean invert) {
        draw(source, blurred, mask, strength, invert);
    }
}
