/*
 * Holds the settings of a skin tone pass and renders it in one draw. apply creates an output
 * texture in the pipeline, binds it, sends mode, level, colour and mask as uniforms, draws the
 * input and unbinds. The settings are read at each apply, so setters may change between calls; the
 * pipeline must be set first.
 */
package com.calvinia.muscle.editor.effect.face;

import android.graphics.Color;

import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.render.filter.GlFilter;

/**
 * Skin tone pass: MODE_SKIN_WB whitens (level above 0.5) or darkens (below) the skin, MODE_SKIN_COLOR tints the
 * skin toward a colour, both inside the skin mask texture (the whole image when no mask is set); MODE_WB shifts
 * the white balance of the whole image.
 */
public class SkinSmoothRenderer extends GlFilter {
    /**
     * The ordinal is sent as the shader's mode, so the order must stay COLOR 0, SKIN_WB 1, WB 2.
     */
    public enum SkinMode {
        MODE_SKIN_COLOR, MODE_SKIN_WB, MODE_WB
    }

    /**
     * k maps level 0..1 to −1..1. The tint scales the colour to the pixel's luminance and mixes it
     * in by level × 0.5. Whitening mixes toward the screen curve 1 − (1 − c)² by k, and darkening
     * scales by 1 + k/2, down to half at level 0. White balance adds 0.1 × k to red and subtracts
     * it from blue.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform int mode;\n"
            + "uniform float useMask;\n"
            + "uniform float level;\n"
            + "uniform vec3 color;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float m = useMask > 0.5 ? texture2D(maskTexture, textureCoordinate).r : 1.0;\n"
            + "    vec3 r = c.rgb;\n"
            + "    float k = (level - 0.5) * 2.0;\n"
            + "    if (mode == 0) {\n"
            + "        float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "        r = mix(c.rgb, clamp(color * (l / max(dot(color, vec3(0.299, 0.587, 0.114)), 0.01)), 0.0, 1.0), level * 0.5);\n"
            + "    } else if (mode == 1) {\n"
            + "        r = k > 0.0 ? mix(c.rgb, 1.0 - (1.0 - c.rgb) * (1.0 - c.rgb), k) : c.rgb * (1.0 + k * 0.5);\n"
            + "    } else {\n"
            + "        r = c.rgb + vec3(k, 0.0, -k) * 0.1;\n"
            + "    }\n"
            + "    gl_FragColor = vec4(mix(c.rgb, clamp(r, 0.0, 1.0), m), c.a);\n"
            + "}";

    private SkinMode mode = SkinMode.MODE_SKIN_WB;
    /**
     * 0.5 gives k = 0, which leaves the image unchanged in the two balance modes.
     */
    private float level = 0.5f;
    /**
     * Tint colour as RGB in 0..1; it stays black until setColor is called.
     */
    private final float[] color = new float[3];
    /**
     * −1 and 0 both mean no mask: only a positive id turns useMask on.
     */
    private int maskTexture = -1;
    private RenderPipeline pipeline;

    public SkinSmoothRenderer() {
        super(FRAGMENT);
    }

    public void setMode(SkinMode mode) {
        this.mode = mode;
    }

    /** option: the caller's variant number of the mode, kept with the call. */
    public void setMode(SkinMode mode, int option) {
        this.mode = mode;
    }

    /** The modes the caller switches between (all are built into the one program). */
    public void setModes(SkinMode first, SkinMode second) {
        mode = first;
    }

    public void setOption(int option) {
    }

    public void setPassCount(int count) {
    }

    public void setIntensity(float level) {
        this.level = level;
    }

    public void setStrength(float level) {
        this.level = level;
    }

    public void setColor(int argb) {
        // Channels scale to 0..1 and alpha is dropped: 0xFFFF8000 gives (1, 0.502, 0).
        color[0] = Color.red(argb) / 255f;
        color[1] = Color.green(argb) / 255f;
        color[2] = Color.blue(argb) / 255f;
    }

    public void setMaskTexture(int texture) {
        maskTexture = texture;
    }

    public void setSkinTexture(int texture) {
        maskTexture = texture;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setFramebufferPool(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setTexturePool(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    /** Renders input with the skin adjustment into a new texture of the pipeline. */
    public GLTexture apply(GLTexture input, int width, int height) {
        GLTexture output = pipeline.createTexture(width, height);
        pipeline.bindTarget(output);
        setUniform("mode", "1i", mode.ordinal());
        setUniform("level", "1f", level);
        setUniform("color", "3f", color);
        // useMask switches the shader between the mask's red channel and a weight of 1 for every
        // pixel.
        setUniform("useMask", "1f", maskTexture > 0 ? 1f : 0f);
        if (maskTexture > 0) {
            setTextureUniform("maskTexture", maskTexture, 1);
        }
        drawTexture(input.getTextureId());
        pipeline.unbindFramebuffer();
        return output;
    }

    public GLTexture process(GLTexture input, int width, int height) {
        return apply(input, width, height);
    }

    public GLTexture applySkinSmooth(GLTexture input, int width, int height) {
        return apply(input, width, height);
    }
}
