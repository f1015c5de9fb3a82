/*
 * Draws two GPU effects around landmark-derived eye points into textures taken from the shared
 * RenderPipeline. brightenEyes refreshes eyePoints and eyeRadii from landmarks, renders
 * EyeBlurFilter into a temporary target from those values, then runs this class's program with the
 * input, that blur, both centers, both radii and the brighten amount. applyEyeMask uses the same
 * program with a different uniform set, sampling a caller-given mask inside faceRect at a
 * strength. setTexturePool must precede either call and setFaceRect must precede applyEyeMask;
 * each returns a new texture the caller owns.
 */
package com.calvinia.muscle.editor.effect.face;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.geometry.GeometryUtil;
import com.calvinia.muscle.editor.render.effect.eye.EyeBlurFilter;
import com.calvinia.muscle.editor.render.filter.GlFilter;
import com.calvinia.muscle.editor.gpu.GLTexture;
import com.calvinia.muscle.editor.gpu.RenderPipeline;

public class EyeBrightenFilter extends GlFilter {
    private final float[] eyePoints = new float[4]; // x1,y1,x2,y2
    private final float[] eyeRadii = new float[2];   // r1, r2
    private final float[] eyeCenter1 = new float[2];
    private final float[] eyeCenter2 = new float[2];
    private final EyeBlurFilter blurFilter = new EyeBlurFilter();
    private RectF faceRect;
    private RenderPipeline texturePool;

    public EyeBrightenFilter(boolean flip) {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                decrypt("c5035fb76ee21a60d1d9fdd51fa57be3"), true);
    }

    @Override
    public void release() {
        super.release();
        blurFilter.release();
    }

    @Override
    public void setMatrices(float[] vertexMatrix, float[] textureTransformedMatrix) {
        super.setMatrices(vertexMatrix, textureTransformedMatrix);
        blurFilter.setMatrices(vertexMatrix, textureTransformedMatrix);
    }

    public GLTexture brightenEyes(GLTexture input, int width, int height, float brighten, float[] landmarks) {
        updateEyePoints(landmarks, false);
        GLTexture blurTarget = texturePool.createTexture(width, height);
        texturePool.bindTarget(blurTarget);
        blurFilter.apply(width, height, eyePoints, eyeRadii);
        texturePool.unbindFramebuffer();

        GLTexture target = texturePool.createTexture(width, height);
        texturePool.bindTarget(target);
        drawEyeBrighten(input.getTextureId(), blurTarget.getTextureId(), width, height, brighten);
        texturePool.unbindFramebuffer();

        texturePool.recycleTexture(blurTarget);
        return target;
    }

    public GLTexture applyEyeMask(GLTexture input, int maskTexture, int width, int height, float strength) {
        GLTexture target = texturePool.createTexture(width, height);
        texturePool.bindTarget(target);

        GLES20.glUseProgram(programId);
        setTextureUniform("sourceTexture", input.getTextureId(), 0);
        setTextureUniform("maskTexture", maskTexture, 1);
        // faceRect is packed as left, top, width, height exactly as stored, with no absolute value
        // taken.
        setUniform("maskRect", "4f", new float[]{faceRect.left, faceRect.top, faceRect.width(), faceRect.height()});
        setUniform("iResolution", "2f", new float[]{width, height});
        // Step grows with the longer side: at 1400x700, 1400 / 700.0 = 2.0, so texelSize is
        // (2/1400, 2/700), two pixels in each direction.
        float baseRadius = (float) (Math.max(width, height) / 700.0);
        setUniform("texelSize", "2f", new float[]{baseRadius / width, baseRadius / height});
        setUniform("strength", "1f", strength);
        super.draw();
        texturePool.unbindFramebuffer();
        return target;
    }

    private void drawEyeBrighten(int inputTexture, int blurTexture, float width, float height, float brighten) {
        GLES20.glUseProgram(programId);
        setTextureUniform("inputImageTexture", inputTexture, 0);
        setTextureUniform("inputImageTexture2", blurTexture, 1);
        setUniform("width", "1f", width);
        setUniform("height", "1f", height);
        setUniform("radius1", "1f", eyeRadii[0]);
        setUniform("radius2", "1f", eyeRadii[1]);
        setUniform("brighten", "1f", brighten);
        // Copied into separate two-float arrays because each center uniform is uploaded as a 2f
        // vector from its own array.
        eyeCenter1[0] = eyePoints[0];
        eyeCenter1[1] = eyePoints[1];
        eyeCenter2[0] = eyePoints[2];
        eyeCenter2[1] = eyePoints[3];
        setUniform("center1", "2f", eyeCenter1);
        setUniform("center2", "2f", eyeCenter2);
        super.draw();
    }

    /**
     * Centers come from landmarks 74 and 77; each radius is 0.9 of the normalized distance to
     * landmark 73 or 76 and stays in [0,1] units, e.g. 0.05 gives 0.045. flip mirrors y as 1 - y,
     * and brightenEyes passes false. Null landmarks keep the previous values, zeros before the
     * first update.
     */
    private void updateEyePoints(float[] landmarks, boolean flip) {
        if(landmarks != null){
            PointF p3 = getLandmarkPoint(landmarks, 74);
            eyePoints[0] = p3.x;
            eyePoints[1] = p3.y;
            if (flip) eyePoints[1] = 1f - eyePoints[1];

            p3 = getLandmarkPoint(landmarks, 77);
            eyePoints[2] = p3.x;
            eyePoints[3] = p3.y;
            if (flip) eyePoints[3] = 1f - eyePoints[3];

            float eyeDist1 = GeometryUtil.distance(
                    getLandmarkPoint(landmarks, 74),
                    getLandmarkPoint(landmarks, 73));
            float eyeDist2 = GeometryUtil.distance(
                    getLandmarkPoint(landmarks, 77),
                    getLandmarkPoint(landmarks, 76));

            eyeRadii[0] = eyeDist1 * 0.9f;
            eyeRadii[1] = eyeDist2 * 0.9f;
        }
    }

    public PointF getLandmarkPoint(float[] landmarks, int index) {
        float x = 0.5f + 0.5f * landmarks[index*2];
        float y = 0.5f + 0.5f * landmarks[index*2 + 1];
        return new PointF(x, y);
    }

    public void setTexturePool(RenderPipeline texturePool) {
        this.texturePool = texturePool;
    }

    public void setFaceRect(RectF faceRect) {
        this.faceRect = faceRect;
    }
}
