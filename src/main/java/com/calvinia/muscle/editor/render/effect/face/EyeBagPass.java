/*
 * Draws one of two eye-area passes with a single shader chosen by type. Type 1 blends each pixel
 * half-way with the second texture, sampled at coordinates moved by the eye transform. Any other
 * type softens two elliptical regions next to the eye positions with a four-tap average. Callers
 * set the size, textures, transform and layout, then call draw, which uploads all of them and
 * draws the quad through the base class.
 */
package com.calvinia.muscle.editor.render.effect.face;

import com.calvinia.muscle.editor.gl.GlUtils;
import com.calvinia.muscle.editor.render.filter.GlFilter;

/**
 * Eye bag passes. Type 1 (composite): the image softened toward its blurred copy, the blur taken through the
 * eye transform. Type 2 (layout): smoothing of the areas under the two eyes (pixel positions and radii).
 */
public class EyeBagPass extends GlFilter {
    /**
     * The layout branch works in pixels (uv * size). Each ellipse is offset by its radius along +y
     * from the eye, is 1.5 radius wide and radius tall, and has weight 1 up to 0.4 of that
     * normalised distance and 0 beyond 1. For radius 20, a point 24 px sideways from the centre
     * has distance 0.8 and weight about 0.26. The blur samples sit 2 pixels away on each axis.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform int type;\n"
            + "uniform vec2 size;\n"
            + "uniform mat4 eyeTransform;\n"
            + "uniform vec2 leftEye;\n"
            + "uniform vec2 rightEye;\n"
            + "uniform vec2 radius;\n"
            + "void main() {\n"
            + "    vec2 uv = textureCoordinate;\n"
            + "    vec4 c = texture2D(inputImageTexture, uv);\n"
            + "    if (type == 1) {\n"
            + "        vec2 bu = (eyeTransform * vec4(uv, 0.0, 1.0)).xy;\n"
            + "        gl_FragColor = vec4(mix(c.rgb, texture2D(inputImageTexture2, bu).rgb, 0.5), c.a);\n"
            + "        return;\n"
            + "    }\n"
            + "    vec2 p = uv * size;\n"
            + "    float w1 = 1.0 - smoothstep(0.4, 1.0, length((p - leftEye - vec2(0.0, radius.x)) / vec2(radius.x * 1.5, radius.x)));\n"
            + "    float w2 = 1.0 - smoothstep(0.4, 1.0, length((p - rightEye - vec2(0.0, radius.y)) / vec2(radius.y * 1.5, radius.y)));\n"
            + "    vec2 t = 2.0 / size;\n"
            + "    vec3 b = (texture2D(inputImageTexture, uv + vec2(t.x, 0.0)).rgb + texture2D(inputImageTexture, uv - vec2(t.x, 0.0)).rgb\n"
            + "        + texture2D(inputImageTexture, uv + vec2(0.0, t.y)).rgb + texture2D(inputImageTexture, uv - vec2(0.0, t.y)).rgb) * 0.25;\n"
            + "    gl_FragColor = vec4(mix(c.rgb, b, max(w1, w2)), c.a);\n"
            + "}";

    /**
     * Set once; the shader compares it only with 1.
     */
    private final int type;
    /**
     * setSize keeps these at least 1, so the shader's 2.0 / size stays finite.
     */
    private int width = 1;
    private int height = 1;
    private int source;
    private int blurredSource;
    private float[] eyeTransform = GlUtils.IDENTITY_MATRIX;
    /**
     * Eye centres in pixels; radius holds the left eye's radius in x and the right eye's in y.
     */
    private float[] leftEye = new float[2];
    private float[] rightEye = new float[2];
    private float[] radius = new float[2];

    public EyeBagPass(int type) {
        super(FRAGMENT);
        this.type = type;
    }

    public void setSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public void setSource(int texture) {
        source = texture;
    }

    public void setBlurredSource(int texture) {
        blurredSource = texture;
    }

    public void setEyeTransform(float[] matrix) {
        eyeTransform = matrix == null ? GlUtils.IDENTITY_MATRIX : matrix;
    }

    public void setEyeLayout(float[] leftEye, float[] rightEye, float[] radius) {
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        this.radius = radius;
    }

    public void draw() {
        setUniform("type", "1i", type);
        setUniform("size", "2f", width, height);
        setUniform("eyeTransform", "mat4", eyeTransform);
        // A null from setEyeLayout skips these uploads, so the program keeps the values it last
        // held.
        if (leftEye != null && rightEye != null && radius != null) {
            setUniform("leftEye", "2f", leftEye);
            setUniform("rightEye", "2f", rightEye);
            setUniform("radius", "2f", radius);
        }
        setTextureUniform("inputImageTexture", source, 0);
        // With no blurred texture set (0), the source itself is sampled at the transformed
        // coordinates.
        setTextureUniform("inputImageTexture2", blurredSource == 0 ? source : blurredSource, 1);
        super.draw();
    }
}
