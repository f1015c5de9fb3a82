/*
 * Runs one fragment shader that applies every tone adjustment in a fixed order. Each subclass only
 * changes its protected parameters, and apply uploads all of them on each draw, so parameters left
 * at their defaults stay neutral. An optional second texture serves as the reference for the
 * detail boost; when none is set, the input itself is bound there. Callers set the size first,
 * since the texel size and the pipeline output come from it. They then set parameters and call an
 * apply overload with a framebuffer bound, or the pipeline overload, which binds its own target.
 */
package com.calvinia.muscle.editor.render.effect.tone;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;
import com.calvinia.muscle.editor.render.filter.GlFilter;

import java.nio.FloatBuffer;

/**
 * Colour/tone adjustment pass shared by the tone filters: each filter sets the parameters of its own adjustment
 * (neutral values leave the image unchanged). Progress values run 0..1 with 0.5 as neutral unless said otherwise.
 */
public class ToneFilter extends GlFilter {
    /**
     * Order: neighbour blur and sharpen, detail, exposure, brightness, contrast around 0.5,
     * saturation, temperature and tint, shadows and highlights, vignette, grain, then clamp. Luma
     * is taken once after contrast and reused for the shadow and highlight weights. Example:
     * contrast 1.5 turns 0.7 into 0.8, and luma 0.25 gives a shadow weight of 0.5, so shadows 1
     * adds 0.125.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform vec2 texelSize;\n"
            + "uniform float exposure;\n"
            + "uniform float brightness;\n"
            + "uniform float contrast;\n"
            + "uniform float saturation;\n"
            + "uniform float temperature;\n"
            + "uniform float tint;\n"
            + "uniform float highlights;\n"
            + "uniform float shadows;\n"
            + "uniform float vignette;\n"
            + "uniform float grain;\n"
            + "uniform float sharpen;\n"
            + "uniform float blur;\n"
            + "uniform float detail;\n"
            + "float rand(vec2 co) { return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453); }\n"
            + "void main() {\n"
            + "    vec2 uv = textureCoordinate;\n"
            + "    vec4 src = texture2D(inputImageTexture, uv);\n"
            + "    vec3 c = src.rgb;\n"
            + "    if (sharpen != 0.0 || blur != 0.0) {\n"
            + "        vec3 n = texture2D(inputImageTexture, uv + vec2(texelSize.x, 0.0)).rgb\n"
            + "            + texture2D(inputImageTexture, uv - vec2(texelSize.x, 0.0)).rgb\n"
            + "            + texture2D(inputImageTexture, uv + vec2(0.0, texelSize.y)).rgb\n"
            + "            + texture2D(inputImageTexture, uv - vec2(0.0, texelSize.y)).rgb;\n"
            + "        c = mix(c, n * 0.25, blur);\n"
            + "        c = c + (c - n * 0.25) * sharpen * 4.0;\n"
            + "    }\n"
            + "    if (detail != 0.0) {\n"
            + "        vec3 b = texture2D(inputImageTexture2, uv).rgb;\n"
            + "        c = c + (c - b) * detail;\n"
            + "    }\n"
            + "    c = c * pow(2.0, exposure);\n"
            + "    c = c + brightness;\n"
            + "    c = (c - 0.5) * contrast + 0.5;\n"
            + "    float l = dot(c, vec3(0.2125, 0.7154, 0.0721));\n"
            + "    c = mix(vec3(l), c, saturation);\n"
            + "    c = c + vec3(temperature, 0.0, -temperature) * 0.1 + vec3(0.0, tint, 0.0) * 0.1;\n"
            + "    float sh = clamp(1.0 - l * 2.0, 0.0, 1.0);\n"
            + "    float hi = clamp(l * 2.0 - 1.0, 0.0, 1.0);\n"
            + "    c = c + shadows * sh * 0.25 + highlights * hi * 0.25;\n"
            + "    if (vignette != 0.0) {\n"
            + "        float d = distance(uv, vec2(0.5));\n"
            + "        c = c * (1.0 - vignette * smoothstep(0.3, 0.75, d));\n"
            + "    }\n"
            + "    if (grain != 0.0) {\n"
            + "        c = c + (rand(uv / max(texelSize, vec2(1e-6)) * 0.001 + uv) - 0.5) * grain * 0.2;\n"
            + "    }\n"
            + "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), src.a);\n"
            + "}";

    /**
     * Every adjustment here is neutral at 0 except contrast and saturation, which are neutral at
     * 1. Exposure is in stops, because the shader multiplies by 2^exposure.
     */
    protected float exposure;
    protected float brightness;
    protected float contrast = 1f;
    protected float saturation = 1f;
    protected float temperature;
    protected float tint;
    protected float highlights;
    protected float shadows;
    protected float vignette;
    protected float grain;
    protected float sharpen;
    protected float blur;
    protected float detail;
    /**
     * setSize keeps these at least 1, so texelSize (1 / size) stays finite.
     */
    protected int width = 1;
    protected int height = 1;
    /**
     * Reference texture for a single apply call; 0 means none.
     */
    private int secondTexture;

    public ToneFilter() {
        super(FRAGMENT);
    }

    public void setSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    /** Progress 0..1 of the filter's adjustment. */
    public void setProgress(float progress) {
    }

    /**
     * Unboxes, so a null Float throws NullPointerException.
     */
    public void setProgress(Float progress) {
        setProgress(progress.floatValue());
    }

    public void setIntensity(float intensity) {
        setProgress(intensity);
    }

    public void setIntensity(Float intensity) {
        setProgress(intensity.floatValue());
    }

    /**
     * Linear blend: t = 0 gives min, t = 1 gives max, and t outside 0..1 extrapolates.
     */
    protected static float lerp(float min, float max, float t) {
        return min + (max - min) * t;
    }

    /** Draws the adjusted texture into the bound framebuffer. */
    public void apply(int texture) {
        GLES20.glUseProgram(programId);
        setUniform("exposure", "1f", exposure);
        setUniform("brightness", "1f", brightness);
        setUniform("contrast", "1f", contrast);
        setUniform("saturation", "1f", saturation);
        setUniform("temperature", "1f", temperature);
        setUniform("tint", "1f", tint);
        setUniform("highlights", "1f", highlights);
        setUniform("shadows", "1f", shadows);
        setUniform("vignette", "1f", vignette);
        setUniform("grain", "1f", grain);
        setUniform("sharpen", "1f", sharpen);
        setUniform("blur", "1f", blur);
        setUniform("detail", "1f", detail);
        setUniform("texelSize", "2f", 1f / width, 1f / height);
        // With no reference set, the input is bound as the reference, so the detail term only
        // matters where blur or sharpen already changed the colour.
        setTextureUniform("inputImageTexture2", secondTexture == 0 ? texture : secondTexture, 1);
        drawTexture(texture);
    }

    /**
     * render, draw and setInputTexture all draw at once; setInputTexture does not just store the
     * texture.
     */
    public void render(int texture) {
        apply(texture);
    }

    public void draw(int texture) {
        apply(texture);
    }

    public void setInputTexture(int texture) {
        apply(texture);
    }

    /** Draws texture with second (a blurred copy or mask) as the reference image. */
    public void apply(int texture, int second, float[] vertexCoords, float[] textureCoords) {
        // Converts the arrays to buffers through GlUtils on every call.
        setVertexBuffer(GlUtils.createFloatBuffer(vertexCoords));
        setTextureBuffer(GlUtils.createFloatBuffer(textureCoords));
        apply(texture, second);
    }

    public void apply(int texture, int second, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        setVertexBuffer(vertexBuffer);
        setTextureBuffer(textureBuffer);
        apply(texture, second);
    }

    private void apply(int texture, int second) {
        // Cleared after the draw, so a later single-texture apply falls back to the input as
        // reference.
        secondTexture = second;
        apply(texture);
        secondTexture = 0;
    }

    /** Renders into a new texture of pipeline (size from setSize). */
    public GLTexture apply(RenderPipeline pipeline, int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // Allocated at the size from setSize, 1 by 1 if it was never set. The framebuffer is
        // unbound afterwards, and the caller receives the texture.
        GLTexture output = pipeline.createTexture(width, height);
        pipeline.bindTarget(output);
        setVertexBuffer(vertexBuffer);
        setTextureBuffer(textureBuffer);
        apply(texture);
        pipeline.unbindFramebuffer();
        return output;
    }

    public GLTexture apply(RenderPipeline pipeline, int texture, float[] vertexCoords, float[] textureCoords) {
        return apply(pipeline, texture, GlUtils.createFloatBuffer(vertexCoords), GlUtils.createFloatBuffer(textureCoords));
    }
}
