/*
 * Draws a texture shifted by a uniform offset, leaving fully transparent any pixel whose source
 * position falls outside the image.
 */
package com.calvinia.muscle.editor.gl.filter.blend;

import com.calvinia.muscle.editor.render.filter.GlFilter;

/** Draws an image moved by (dx, dy) in clip units (2 = the full width/height); uncovered parts stay clear. */
public class OffsetFilter extends GlFilter {
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 offset;\n"
            + "void main() {\n"
            + "    vec2 uv = textureCoordinate - offset * 0.5;\n"
            + "    gl_FragColor = (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) ? vec4(0.0) : texture2D(inputImageTexture, uv);\n"
            + "}";

    public OffsetFilter() {
        super(FRAGMENT);
    }

    /**
     * The shader samples at the coordinate minus half the offset. A dx of 1 therefore moves the
     * content half a width toward larger texture x and leaves the other half clear.
     */
    public void offset(int texture, float dx, float dy) {
        setUniform("offset", "2f", dx, dy);
        drawTexture(texture);
    }

    public void applyOffset(int texture, float dx, float dy) {
        offset(texture, dx, dy);
    }
}
