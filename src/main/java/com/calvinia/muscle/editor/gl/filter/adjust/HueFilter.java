/*
 * Shifts the hue of an image and warms or cools it in one pass. setValue maps a 0..1 slider value
 * to a shader offset, and render sends both offsets as uniforms before drawing. Both offsets start
 * at 0, which leaves the image unchanged.
 */
package com.calvinia.muscle.editor.gl.filter.adjust;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Hue shift (channel 0) and colour temperature (channel 1) of an image; 0.5 leaves a channel unchanged. */
public class HueFilter extends GlFilter {
    /**
     * Hue wraps around with fract. Temperature adds 0.2 * temperature to red and subtracts the
     * same from blue, and the resulting colour is multiplied by the pixel's alpha.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float hue;\n"
            + "uniform float temperature;\n"
            + "vec3 rgb2hsv(vec3 c) {\n"
            + "    vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);\n"
            + "    vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));\n"
            + "    vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));\n"
            + "    float d = q.x - min(q.w, q.y);\n"
            + "    return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1e-10)), d / (q.x + 1e-10), q.x);\n"
            + "}\n"
            + "vec3 hsv2rgb(vec3 c) {\n"
            + "    vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);\n"
            + "    return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);\n"
            + "}\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 hsv = rgb2hsv(c.rgb);\n"
            + "    hsv.x = fract(hsv.x + hue);\n"
            + "    vec3 rgb = hsv2rgb(hsv) + vec3(temperature, 0.0, -temperature) * 0.2;\n"
            + "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0) * c.a, c.a);\n"
            + "}";

    private float hue;
    private float temperature;

    public HueFilter() {
        super(FRAGMENT);
    }

    public void setValue(int channel, float value) {
        if (channel == 0) {
            // A value of 0.75 gives 0.25, a quarter turn of the hue circle.
            hue = value - 0.5f;
        } else {
            // Any channel other than 0 lands here. Values 0..1 map to -1..1, so 1.0 adds 0.2 to
            // red and takes 0.2 from blue.
            temperature = (value - 0.5f) * 2f;
        }
    }

    public void render(int texture) {
        setUniform("hue", "1f", hue);
        setUniform("temperature", "1f", temperature);
        drawTexture(texture);
    }
}
