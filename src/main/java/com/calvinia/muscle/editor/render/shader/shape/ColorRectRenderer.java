/*
 * A fragment pass that puts a solid colour behind the image inside a rect given in texture
 * coordinates (0..1) and passes pixels outside it through unchanged; render uploads the colour and
 * the rect as vec4 uniforms before drawing.
 */
package com.calvinia.muscle.editor.render.shader.shape;

import android.graphics.RectF;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Draws an image over a solid colour inside a rect (0..1 units); outside the rect the image is drawn as is. */
public class ColorRectRenderer extends GlFilter {
    /**
     * Inside the rect, rgb = mix(color, c, c.a): a fully transparent pixel shows the colour and an
     * opaque one keeps its own; alpha takes the larger of the two, so an opaque colour makes the
     * whole area opaque.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec4 color;\n"
            + "uniform vec4 rect;\n"
            + "void main() {\n"
            + "    vec2 uv = textureCoordinate;\n"
            + "    vec4 c = texture2D(inputImageTexture, uv);\n"
            + "    bool inside = uv.x >= rect.x && uv.x <= rect.z && uv.y >= rect.y && uv.y <= rect.w;\n"
            + "    gl_FragColor = inside ? vec4(mix(color.rgb, c.rgb, c.a), max(color.a, c.a)) : c;\n"
            + "}";

    private float[] color = {0f, 0f, 0f, 1f};
    private final RectF rect = new RectF(0f, 0f, 1f, 1f);

    public ColorRectRenderer() {
        super(FRAGMENT);
    }

    /**
     * The array is stored by reference, so later changes to it show in the next render; it must
     * hold four values.
     */
    public void setColor(float[] color) {
        this.color = color;
    }

    public void setRect(RectF rect) {
        this.rect.set(rect);
    }

    public void render(int texture) {
        setUniform("color", "4f", color);
        // The order left, top, right, bottom matches rect.x, y, z, w in the shader; the bounds
        // test there is inclusive.
        setUniform("rect", "4f", rect.left, rect.top, rect.right, rect.bottom);
        drawTexture(texture);
    }
}
