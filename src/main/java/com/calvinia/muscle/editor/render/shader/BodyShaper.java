/*
 * A thin subclass of FrameRenderer that forwards every call to it. shape draws with the two
 * matrices, and the four five-argument draw methods all reach the same clearing and blending draw.
 * The colour and vertex setters map to setClearColor and setVertexCoords. A protected constructor
 * passes a custom fragment shader up, so subclasses can reuse the quad drawing with a different
 * sampler.
 */
package com.calvinia.muscle.editor.render.shader;

/** The textured-quad drawer the passes share (copies, composites, on-screen display). */
public class BodyShaper extends FrameRenderer {

    public BodyShaper() {
        super();
    }

    /**
     * The shader source goes up through FrameRenderer to GlFilter's constructor.
     */
    protected BodyShaper(String fragmentShader) {
        super(fragmentShader);
    }

    public void shape(int texture, float[] vertexMatrix, float[] textureMatrix) {
        draw(texture, vertexMatrix, textureMatrix);
    }

    /**
     * drawBlend, drawWithFlags, drawComposite and drawWithOptions are identical: clearFirst clears
     * to transparent black, and blend turns on (ONE, ONE_MINUS_SRC_ALPHA) blending only for this
     * one draw.
     */
    public void drawBlend(int texture, float[] vertexMatrix, float[] textureMatrix, boolean clearFirst, boolean blend) {
        draw(texture, vertexMatrix, textureMatrix, clearFirst, blend);
    }

    public void drawWithFlags(int texture, float[] vertexMatrix, float[] textureMatrix, boolean clearFirst, boolean blend) {
        draw(texture, vertexMatrix, textureMatrix, clearFirst, blend);
    }

    public void drawComposite(int texture, float[] vertexMatrix, float[] textureMatrix, boolean clearFirst, boolean blend) {
        draw(texture, vertexMatrix, textureMatrix, clearFirst, blend);
    }

    public void drawWithOptions(int texture, float[] vertexMatrix, float[] textureMatrix, boolean clearFirst, boolean blend) {
        draw(texture, vertexMatrix, textureMatrix, clearFirst, blend);
    }

    /**
     * Once set, the clear colour stays on: FrameRenderer clears before every later draw, and
     * nothing here turns it off.
     */
    public void clearColor(float r, float g, float b, float a) {
        setClearColor(r, g, b, a);
    }

    public void setBackgroundColor(float r, float g, float b, float a) {
        setClearColor(r, g, b, a);
    }

    public void setQuad(float[] coords) {
        setVertexCoords(coords);
    }

    public void setPoints(float[] coords) {
        setVertexCoords(coords);
    }
}
